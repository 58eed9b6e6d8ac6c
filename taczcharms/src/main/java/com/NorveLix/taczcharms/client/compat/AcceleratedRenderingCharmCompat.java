/*
 * Hands charm meshes to Accelerated Rendering's entity pipeline. The pipeline is used only when
 * the current render pass and vertex consumer allow it. On the first draw for a given mesh and
 * accelerated consumer, the mesh is emitted once, untransformed and in white, into a mesh
 * collector. It is then built into an IMesh and kept in CACHES. Later draws replay that cached
 * mesh under the current pose, with the call's color and light. Caches are dropped only through
 * clearCaches.
 */
package com.NorveLix.taczcharms.client.compat;

import com.NorveLix.taczcharms.client.render.CharmBakedMesh;
import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.VertexConsumerExtension;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers.IAcceleratedRenderer;
import com.github.argon4w.acceleratedrendering.core.meshes.IMesh;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;
import com.github.argon4w.acceleratedrendering.features.entities.AcceleratedEntityRenderingFeature;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.FastColor;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class AcceleratedRenderingCharmCompat {
    /**
     * A single stateless renderer instance is shared by every draw.
     */
    private static final Renderer RENDERER = new Renderer();
    /**
     * Keyed first by charm mesh, then by the accelerated consumer the mesh was built for.
     */
    private static final AcceleratedRenderingMeshCache<CharmBakedMesh, IMesh> CACHES = new AcceleratedRenderingMeshCache<>();

    private AcceleratedRenderingCharmCompat() {
    }

    static boolean renderBakedMesh(CharmBakedMesh mesh, PoseStack.Pose pose, VertexConsumer vertexConsumer,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (!shouldAccelerate(vertexConsumer)) {
            return false;
        }
        IAcceleratedVertexConsumer accelerated = VertexConsumerExtension.getAccelerated(vertexConsumer);
        // Each channel is scaled to 0 to 255 by toColor, then packed into one ARGB int in alpha,
        // red, green, blue order.
        int color = FastColor.ARGB32.m_13660_(toColor(alpha), toColor(red), toColor(green), toColor(blue));
        // Gives the consumer RENDERER, the mesh, both matrices from the pose, light, overlay and
        // the packed color, so it can draw the mesh through Renderer.
        accelerated.doRender(RENDERER, mesh, pose.m_252922_(), pose.m_252943_(), packedLight, packedOverlay, color);
        return true;
    }

    static void clearCaches() {
        CACHES.clear();
    }

    private static boolean shouldAccelerate(VertexConsumer vertexConsumer) {
        if (vertexConsumer == null || !AcceleratedEntityRenderingFeature.isEnabled()
                || !AcceleratedEntityRenderingFeature.shouldUseAcceleratedPipeline()) {
            return false;
        }
        // && binds tighter than ||, so level and hand passes always qualify, while the GUI pass
        // also needs the feature's GUI setting.
        boolean supportedPass = CoreFeature.isRenderingLevel()
                || CoreFeature.isRenderingHand()
                || CoreFeature.isRenderingGui() && AcceleratedEntityRenderingFeature.shouldAccelerateInGui();
        return supportedPass && VertexConsumerExtension.getAccelerated(vertexConsumer).isAccelerated();
    }

    /**
     * Scales a 0 to 1 float to a byte and clamps it. For example, 0.5 gives 127.5, which rounds to
     * 128; 1.2 gives 306, which clamps to 255.
     */
    private static int toColor(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    private static final class Renderer implements IAcceleratedRenderer<CharmBakedMesh> {
        @Override
        public void render(VertexConsumer vertexConsumer, CharmBakedMesh mesh, Matrix4f pose, Matrix3f normal,
                int packedLight, int packedOverlay, int color) {
            if (mesh == null || mesh.isEmpty()) {
                return;
            }

            IAcceleratedVertexConsumer accelerated = VertexConsumerExtension.getAccelerated(vertexConsumer);
            // The transform is ended in finally, so a failing write does not leave it active on
            // the consumer.
            accelerated.beginTransform(pose, normal);
            try {
                cachedMesh(mesh, accelerated, packedOverlay).write(accelerated, color, packedLight, packedOverlay);
            } finally {
                accelerated.endTransform();
            }
        }

        /**
         * The mesh is baked with light 0 and white color because write applies the real color and
         * light on each draw.
         */
        private static IMesh cachedMesh(CharmBakedMesh mesh, IAcceleratedVertexConsumer accelerated, int packedOverlay) {
            IMesh cached = CACHES.get(mesh, accelerated);
            if (cached != null) {
                return cached;
            }

            IMeshCollector collector = CoreFeature.createMeshCollector(accelerated);
            VertexConsumer decorated = accelerated.decorate(collector);
            mesh.emitUntransformed(decorated, 0, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
            // Flushed before building, so every emitted vertex is in the collector when the
            // builder reads it.
            collector.flush();
            IMesh built = AcceleratedEntityRenderingFeature.getMeshType().getBuilder().build(collector);
            CACHES.put(mesh, accelerated, built);
            return built;
        }
    }
}
