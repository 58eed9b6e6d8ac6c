/*
 * Holds a charm's collision parts in body-local space and places them in the world as a
 * CompoundConvexShape each time at is called. The constructor drops null parts and parts without a
 * shape, and stores copies in an unmodifiable list. at wraps every part's shape in a
 * TransformedVertexConvexShape built with one matrix taken from the mass position and rotation,
 * keeping each part's id and weight.
 */
package com.NorveLix.taczcharms.client.physics;

import com.NorveLix.taczcharms.client.physics.convex.CompoundConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.TransformedVertexConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.VertexConvexShape;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public record CharmCollisionCompound(List<CharmCollisionCompound.Part> parts) {
    public CharmCollisionCompound {
        parts = parts == null ? List.of() : parts.stream()
                .filter(part -> part != null && part.shape() != null)
                .map(Part::copy)
                .toList();
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public CompoundConvexShape at(Vector3f massPosition, Quaternionf rotation) {
        CompoundConvexShape.Builder builder = new CompoundConvexShape.Builder();
        // JOML post-multiplies, so a local point is rotated first and then moved to massPosition.
        // A null or non-finite input becomes zero translation or the identity rotation.
        Matrix4f transform = new Matrix4f().translate(safe(massPosition)).rotate(safe(rotation));
        for (Part part : parts) {
            builder.add(part.id(), new TransformedVertexConvexShape(part.shape(), transform), part.weight());
        }
        return builder.build();
    }

    public record Part(String id, VertexConvexShape shape, float weight) {
        public Part {
            // A blank or null id becomes "part". A weight that is zero, negative, NaN or infinite
            // becomes 1, so -2 gives 1.
            id = id == null || id.isBlank() ? "part" : id;
            weight = Float.isFinite(weight) && weight > 0.0F ? weight : 1.0F;
        }

        private Part copy() {
            return new Part(id, shape, weight);
        }
    }

    private static Vector3f safe(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z)
                ? new Vector3f(value) : new Vector3f();
    }

    private static Quaternionf safe(Quaternionf value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z)
                && Float.isFinite(value.w)
                ? new Quaternionf(value) : new Quaternionf();
    }
}
