// Stand-in for the host's buffer source: records the vertices each render type is given and
// describes them as DESIGN.md's mesh lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

public class RecordingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return recorders.computeIfAbsent(renderType, type -> new Recorder());
    }

    /** `mesh <render type> <texture> <vertex count> min(x y z) max(x y z)` per render type that got vertices. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        recorders.forEach((type, recorder) -> {
            if (recorder.count > 0) {
                lines.add(String.format(Locale.ROOT, "mesh %s %s %d min(%.3f %.3f %.3f) max(%.3f %.3f %.3f)",
                        type.name(), type.texture() == null ? "-" : type.texture(), recorder.count,
                        recorder.min.x, recorder.min.y, recorder.min.z, recorder.max.x, recorder.max.y, recorder.max.z));
            }
        });
        return lines;
    }

    private static final class Recorder implements VertexConsumer {
        private final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        private final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        private int count;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            Vector3f position = new Vector3f((float) x, (float) y, (float) z);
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
    }
}
