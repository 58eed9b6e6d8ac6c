// Stand-in for the host's buffer source: records the vertices each render type is given and
// describes them as DESIGN.md's mesh lines. Its buffers are also Accelerated Rendering's accelerated
// consumers, accelerated while that mod is loaded.
package net.minecraft.client.renderer;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers.IAcceleratedRenderer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.MeshCollector;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class RecordingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return recorders.computeIfAbsent(renderType, type -> new Recorder());
    }

    /** A new frame: the recorded vertices are dropped and the buffers kept, as the host reuses its buffers. */
    public void clear() {
        recorders.values().forEach(Recorder::clear);
    }

    /** `mesh <render type> <texture> <vertex count> min(x y z) max(x y z)` per render type that got vertices. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        recorders.forEach((type, recorder) -> {
            if (recorder.count > 0) {
                lines.add(String.format(Locale.ROOT, "mesh %s %s %d min(%.3f %.3f %.3f) max(%.3f %.3f %.3f)%s",
                        type.name(), type.texture() == null ? "-" : type.texture(), recorder.count,
                        recorder.min.x, recorder.min.y, recorder.min.z, recorder.max.x, recorder.max.y, recorder.max.z,
                        recorder.accelerated > 0 ? " accelerated " + recorder.accelerated : ""));
            }
        });
        return lines;
    }

    private static final class Recorder implements VertexConsumer, IAcceleratedVertexConsumer {
        private final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        private final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        private int count;
        /** Vertices written between beginTransform and endTransform, and that transform. */
        private int accelerated;
        private Matrix4f transform;

        private void clear() {
            min.set(Float.POSITIVE_INFINITY);
            max.set(Float.NEGATIVE_INFINITY);
            count = 0;
            accelerated = 0;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            Vector3f position = new Vector3f((float) x, (float) y, (float) z);
            if (transform != null) {
                transform.transformPosition(position);
                accelerated++;
            }
            min.min(position);
            max.max(position);
            count++;
            return this;
        }

        @Override
        public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public boolean isAccelerated() {
            return ModList.get().isLoaded("acceleratedrendering");
        }

        @Override
        public <T> void doRender(IAcceleratedRenderer<T> renderer, T context, Matrix4f pose, Matrix3f normal,
                int light, int overlay, int color) {
            renderer.render(this, context, pose, normal, light, overlay, color);
        }

        /** Normals are not recorded, so only the pose is kept. */
        @Override
        public void beginTransform(Matrix4f pose, Matrix3f normal) {
            transform = new Matrix4f(pose);
        }

        @Override
        public void endTransform() {
            transform = null;
        }

        @Override
        public VertexConsumer decorate(IMeshCollector collector) {
            return (MeshCollector) collector;
        }
    }
}
