/*
 * Builds and caches model-space vertex and edge lists for a bedrock cube; bounds and convex shapes
 * are derived from these lists. Polygons are read reflectively from the box and per-face cube
 * types and scaled by 1/16. Corners within a small distance are merged into one shared vertex
 * list, and each polygon's perimeter is recorded as undirected edges. When no usable polygon
 * exists, an axis-aligned box from the cube's min and max fields is used instead. Results are
 * cached per cube instance until clearCache runs, and each Geometry computes its bounds, center
 * and radius when constructed.
 */
package com.NorveLix.taczcharms.client.render;

import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class BedrockCubeGeometry {
    /**
     * Converts pixel units to model units: 16 becomes 1.0, which matches the division by 16 in
     * BedrockPartTransforms.
     */
    private static final float PIXEL_TO_MODEL = 0.0625f;
    /**
     * Vertices closer than this are merged; it is squared before comparison, so the real test is a
     * squared distance of at most 1e-10.
     */
    private static final float DEDUPE_EPSILON = 1.0e-5f;
    /**
     * Minimum squared length of a fan triangle's cross product for a polygon to count as having
     * area; it is tested in raw pixel units, before scaling.
     */
    private static final float FACE_AREA_EPSILON = 1.0e-8f;
    /**
     * Resolved once when the class loads; if the field cannot be found it stays null, polygons
     * then returns null and the fallback box is used.
     */
    private static final Field BOX_POLYGONS = polygonField(BedrockCubeBox.class);
    private static final Field PER_FACE_POLYGONS = polygonField(BedrockCubePerFace.class);
    /**
     * Keyed by reference identity, so two distinct but equal cubes each get their own entry;
     * entries stay until clearCache is called.
     */
    private static final Map<BedrockCube, Geometry> CACHE = new IdentityHashMap<>();

    private BedrockCubeGeometry() {
    }

    /**
     * A null cube returns EMPTY without caching. Every built result, EMPTY from the fallback
     * included, is cached, so the same cube is never rebuilt until the cache is cleared.
     */
    static Geometry geometry(BedrockCube cube) {
        if (cube == null) {
            return Geometry.EMPTY;
        }
        Geometry cached = CACHE.get(cube);
        if (cached != null) {
            return cached;
        }
        Geometry geometry = buildGeometry(cube);
        CACHE.put(cube, geometry);
        return geometry;
    }

    static void clearCache() {
        CACHE.clear();
    }

    private static Geometry buildGeometry(BedrockCube cube) {
        BedrockPolygon[] polygons = polygons(cube);
        if (polygons == null || polygons.length == 0) {
            return fallbackGeometry(cube);
        }
        List<Vector3f> vertices = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        for (BedrockPolygon polygon : polygons) {
            // Skips polygons with fewer than three vertices and those whose points are coincident
            // or collinear, so flat slivers contribute no vertices or edges.
            if (polygon == null || polygon.vertices == null || polygon.vertices.length < 3 || degenerate(polygon.vertices)) {
                continue;
            }
            int[] face = new int[polygon.vertices.length];
            for (int i = 0; i < polygon.vertices.length; i++) {
                BedrockVertex vertex = polygon.vertices[i];
                if (vertex == null || vertex.pos == null) {
                    // -1 marks a missing corner; the edge loop below skips any edge that touches
                    // it.
                    face[i] = -1;
                    continue;
                }
                // The position is copied before scaling so the polygon's own vector is untouched;
                // vertexIndex returns the existing index for a corner already seen, so adjacent
                // faces share vertex indices.
                face[i] = vertexIndex(vertices, new Vector3f(vertex.pos).mul(PIXEL_TO_MODEL));
            }
            for (int i = 0; i < face.length; i++) {
                int a = face[i];
                // The modulo closes the loop: for face indices [0, 1, 2, 3] the last pair is (3,
                // 0).
                int b = face[(i + 1) % face.length];
                // a == b happens when two corners of one polygon merged into the same vertex,
                // which would give a zero-length edge.
                if (a < 0 || b < 0 || a == b) {
                    continue;
                }
                addEdge(edges, a, b);
            }
        }
        // Every polygon was skipped, so fall back to the cube's box.
        if (vertices.isEmpty()) {
            return fallbackGeometry(cube);
        }
        return new Geometry(List.copyOf(vertices), List.copyOf(edges));
    }

    static Bounds bounds(BedrockCube cube) {
        return geometry(cube).bounds();
    }

    // The polygon arrays are not exposed by the cube classes, so they are read reflectively.
    static BedrockPolygon[] polygons(BedrockCube cube) {
        try {
            // Only the box and per-face cube types have a polygon field here; any other cube type
            // yields null and therefore the fallback path.
            Field field = cube instanceof BedrockCubeBox
                ? BOX_POLYGONS
                : cube instanceof BedrockCubePerFace ? PER_FACE_POLYGONS : null;
            Object value = field == null ? null : field.get(cube);
            // The pattern match also rejects a null field value.
            return value instanceof BedrockPolygon[] polygons ? polygons : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    private static Field polygonField(Class<?> type) {
        try {
            Field field = type.getDeclaredField("polygons");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Uses the first available position as the origin and fans triangles from it over consecutive
     * vertex pairs starting at index 1, returning false at the first triangle with enough area.
     * For the square (0,0,0), (1,0,0), (1,1,0), (0,1,0), the first pair gives a = (1,0,0) and b =
     * (1,1,0); their cross product is (0,0,1) with squared length 1, so the polygon is not
     * degenerate.
     */
    private static boolean degenerate(BedrockVertex[] vertices) {
        Vector3f origin = null;
        for (BedrockVertex vertex : vertices) {
            if (vertex != null && vertex.pos != null) {
                origin = vertex.pos;
                break;
            }
        }
        // Every position is missing, so the polygon has no usable shape.
        if (origin == null) {
            return true;
        }
        for (int i = 1; i + 1 < vertices.length; i++) {
            if (vertices[i] == null || vertices[i].pos == null || vertices[i + 1] == null || vertices[i + 1].pos == null) {
                continue;
            }
            Vector3f a = new Vector3f(vertices[i].pos).sub(origin);
            Vector3f b = new Vector3f(vertices[i + 1].pos).sub(origin);
            if (a.cross(b).lengthSquared() > FACE_AREA_EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan that returns the first stored vertex within the merge distance; otherwise it
     * appends the candidate and returns the new last index.
     */
    private static int vertexIndex(List<Vector3f> vertices, Vector3f candidate) {
        for (int i = 0; i < vertices.size(); i++) {
            if (vertices.get(i).distanceSquared(candidate) <= DEDUPE_EPSILON * DEDUPE_EPSILON) {
                return i;
            }
        }
        vertices.add(candidate);
        return vertices.size() - 1;
    }

    /**
     * Stores each edge with the smaller index first, so (3, 0) and (0, 3) count as one edge and
     * only the first is kept.
     */
    private static void addEdge(List<Edge> edges, int a, int b) {
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        for (Edge edge : edges) {
            if (edge.a() == min && edge.b() == max) {
                return;
            }
        }
        edges.add(new Edge(min, max));
    }

    private static Geometry fallbackGeometry(BedrockCube cube) {
        Bounds bounds = fallbackBounds(cube);
        if (bounds == null || !bounds.valid()) {
            return Geometry.EMPTY;
        }
        // The corner index encodes which bounds are used: bit 0 picks max x, bit 1 max y, bit 2
        // max z. For example, index 5 (binary 101) is (max.x, min.y, max.z).
        List<Vector3f> vertices = List.of(
            new Vector3f(bounds.min().x, bounds.min().y, bounds.min().z),
            new Vector3f(bounds.max().x, bounds.min().y, bounds.min().z),
            new Vector3f(bounds.min().x, bounds.max().y, bounds.min().z),
            new Vector3f(bounds.max().x, bounds.max().y, bounds.min().z),
            new Vector3f(bounds.min().x, bounds.min().y, bounds.max().z),
            new Vector3f(bounds.max().x, bounds.min().y, bounds.max().z),
            new Vector3f(bounds.min().x, bounds.max().y, bounds.max().z),
            new Vector3f(bounds.max().x, bounds.max().y, bounds.max().z));
        // Each pair joins corners whose indices differ in exactly one bit, which gives the 12
        // edges of the box.
        List<Edge> edges = List.of(
            new Edge(0, 1), new Edge(0, 2), new Edge(0, 4), new Edge(1, 3),
            new Edge(1, 5), new Edge(2, 3), new Edge(2, 6), new Edge(3, 7),
            new Edge(4, 5), new Edge(4, 6), new Edge(5, 7), new Edge(6, 7));
        return new Geometry(vertices, edges);
    }

    /**
     * The cube's min and max fields are in pixel units and are scaled like polygon positions;
     * other cube types return null, which leads to EMPTY.
     */
    private static Bounds fallbackBounds(BedrockCube cube) {
        if (cube instanceof BedrockCubeBox box) {
            return new Bounds(
                new Vector3f(box.minX, box.minY, box.minZ).mul(PIXEL_TO_MODEL),
                new Vector3f(box.maxX, box.maxY, box.maxZ).mul(PIXEL_TO_MODEL));
        }
        if (cube instanceof BedrockCubePerFace box) {
            return new Bounds(
                new Vector3f(box.minX, box.minY, box.minZ).mul(PIXEL_TO_MODEL),
                new Vector3f(box.maxX, box.maxY, box.maxZ).mul(PIXEL_TO_MODEL));
        }
        return null;
    }

    record Bounds(Vector3f min, Vector3f max) {
        /**
         * Copies both vectors so later changes to the caller's vectors do not reach the record; a
         * null corner becomes the origin.
         */
        Bounds {
            min = min == null ? new Vector3f() : new Vector3f(min);
            max = max == null ? new Vector3f() : new Vector3f(max);
        }

        /**
         * Fails on non-finite or inverted corners; a zero-size box where min equals max still
         * passes.
         */
        boolean valid() {
            return BedrockCubeGeometry.finite(min)
                && BedrockCubeGeometry.finite(max)
                && min.x <= max.x
                && min.y <= max.y
                && min.z <= max.z;
        }

        Vector3f size() {
            return new Vector3f(max).sub(min);
        }
    }

    record Edge(int a, int b) {
    }

    record Geometry(List<Vector3f> vertices, List<Edge> edges, Bounds bounds, Vector3f center, float radius) {
        static final Geometry EMPTY = new Geometry(List.of(), List.of());

        Geometry(List<Vector3f> vertices, List<Edge> edges) {
            // Derives bounds, center and radius from the incoming list, then hands them to the
            // canonical constructor, which copies the vertices.
            this(vertices, edges, precomputed(vertices));
        }

        private Geometry(List<Vector3f> vertices, List<Edge> edges, Precomputed precomputed) {
            this(vertices, edges, precomputed.bounds(), precomputed.center(), precomputed.radius());
        }

        Geometry {
            // Each vector is copied into a new unmodifiable list, so the record holds no vectors
            // that the caller passed in.
            vertices = vertices == null ? List.of() : vertices.stream().map(Vector3f::new).toList();
            edges = edges == null ? List.of() : List.copyOf(edges);
            // Bounds stay null for empty geometry because bounds(List) returns null for no
            // vertices.
            bounds = bounds == null ? null : new Bounds(bounds.min(), bounds.max());
            center = center == null ? new Vector3f() : new Vector3f(center);
        }

        boolean valid() {
            return !vertices.isEmpty();
        }

        /**
         * Transforms each vertex as a point and keeps the edge list, since vertex order and
         * indices are unchanged. The two-argument constructor then recomputes bounds, center and
         * radius from the moved vertices. A null transform or empty geometry returns this
         * unchanged.
         */
        Geometry transformed(Matrix4f transform) {
            if (transform == null || vertices.isEmpty()) {
                return this;
            }
            return new Geometry(vertices.stream()
                .map(vertex -> BedrockPartTransforms.transformPosition(transform, vertex))
                .toList(), edges);
        }

        private static Bounds bounds(List<Vector3f> vertices) {
            if (vertices.isEmpty()) {
                return null;
            }
            // Starting from opposite infinities lets the first vertex set both corners.
            Vector3f min = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
            Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (Vector3f vertex : vertices) {
                min.min(vertex);
                max.max(vertex);
            }
            return new Bounds(min, max);
        }

        private static Vector3f center(Bounds bounds) {
            return bounds == null || !bounds.valid()
                ? new Vector3f()
                : new Vector3f(bounds.min()).add(bounds.max()).mul(0.5f);
        }

        /**
         * Half the box diagonal gives the radius of a sphere around the center that encloses the
         * box: bounds (0,0,0) to (2,2,1) have diagonal 3, so the radius is 1.5.
         */
        private static float radius(Bounds bounds) {
            return bounds == null || !bounds.valid()
                ? 0.0f
                : Math.max(0.0f, new Vector3f(bounds.max()).sub(bounds.min()).length() * 0.5f);
        }

        private static Precomputed precomputed(List<Vector3f> vertices) {
            Bounds bounds = bounds(vertices);
            return new Precomputed(bounds, center(bounds), radius(bounds));
        }
    }

    /**
     * Carries the three derived values through the private constructor so the canonical
     * constructor receives them in one call.
     */
    private record Precomputed(Bounds bounds, Vector3f center, float radius) {
    }

    private static boolean finite(Vector3f value) {
        return value != null
            && Float.isFinite(value.x)
            && Float.isFinite(value.y)
            && Float.isFinite(value.z);
    }
}
