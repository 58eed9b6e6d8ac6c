/*
 * Collects convex parts into one body with a combined bounding box and a per-part bounds query.
 * The constructor drops null parts and parts with a null shape, stores copies in an unmodifiable
 * list, and unions their bounds. CompoundCollision then asks broadphase for the parts near each
 * moving part. Builder gathers parts and wraps them in a new shape on build.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Vector3f;

/**
 * A rigid collision body made from convex parts with a shared broadphase.
 */
public final class CompoundConvexShape {
    private final List<Part> parts;
    private final ConvexBounds bounds;

    public CompoundConvexShape(List<Part> parts) {
        this.parts = parts == null ? List.of() : parts.stream()
                .filter(part -> part != null && part.shape() != null)
                .map(Part::copy)
                .toList();
        this.bounds = unionBounds(this.parts);
    }

    public static CompoundConvexShape single(VertexConvexShape shape) {
        return new CompoundConvexShape(List.of(new Part("shape", shape, 1.0F)));
    }

    public List<Part> parts() {
        return parts;
    }

    public ConvexBounds bounds() {
        return bounds;
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public List<Part> broadphase(ConvexBounds queryBounds, int maxParts) {
        // A null query, an empty body or a non-positive limit yields no candidates.
        if (queryBounds == null || parts.isEmpty() || maxParts <= 0) {
            return List.of();
        }
        Vector3f queryCenter = queryBounds.center();
        // Keeps parts whose bounds overlap the query, nearest center first by squared distance,
        // and returns at most maxParts of them.
        return parts.stream()
                .filter(part -> part.bounds().intersects(queryBounds))
                .sorted(Comparator.comparingDouble(part -> part.bounds().center().distanceSquared(queryCenter)))
                .limit(maxParts)
                .toList();
    }

    private static ConvexBounds unionBounds(List<Part> parts) {
        if (parts == null || parts.isEmpty()) {
            // An empty body gets a zero-size box at the origin instead of the infinite starting
            // corners below.
            return new ConvexBounds(new Vector3f(), new Vector3f());
        }
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (Part part : parts) {
            min.min(part.bounds().min());
            max.max(part.bounds().max());
        }
        return new ConvexBounds(min, max);
    }

    public record Part(String id, VertexConvexShape shape, ConvexBounds bounds, float weight) {
        public Part(String id, VertexConvexShape shape, float weight) {
            this(id, shape, ConvexBounds.of(shape), weight);
        }

        public Part {
            id = id == null || id.isBlank() ? "part" : id;
            // Bounds are computed from the shape only when none are given, so copy reuses the
            // stored bounds. A weight that is not a positive finite number becomes 1.
            bounds = bounds == null ? ConvexBounds.of(shape) : bounds;
            weight = Float.isFinite(weight) && weight > 0.0F ? weight : 1.0F;
        }

        private Part copy() {
            return new Part(id, shape, bounds, weight);
        }
    }

    public static final class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder add(String id, VertexConvexShape shape, float weight) {
            // Null shapes are skipped silently; Part fills in the ids and weights.
            if (shape != null) {
                parts.add(new Part(id, shape, weight));
            }
            return this;
        }

        public CompoundConvexShape build() {
            return new CompoundConvexShape(parts);
        }
    }
}
