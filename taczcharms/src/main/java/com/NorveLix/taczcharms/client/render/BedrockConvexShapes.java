/*
 * Turns cube geometry into a convex polytope shape for collision-style queries. Edge directions
 * come from the two end vertices of each edge. Candidate face normals come from crossing those
 * directions pairwise. Both lists go to ConvexPolytopeShape together with the vertex list. A
 * direction and its opposite are treated as the same axis, so each survives only once in its list.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.client.physics.convex.ConvexPolytopeShape;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

final class BedrockConvexShapes {
    private BedrockConvexShapes() {
    }

    static ConvexPolytopeShape fromGeometry(BedrockCubeGeometry.Geometry geometry) {
        // Null geometry or geometry without vertices yields null rather than a shape, so callers
        // must check the result before using it.
        if (geometry == null || !geometry.valid()) {
            return null;
        }
        List<Vector3f> faceAxes = faceAxes(geometry);
        List<Vector3f> edgeAxes = edgeAxes(geometry);
        // With fewer than two non-parallel edge directions no normal survives, for example
        // geometry with no edges or a single segment, and null is returned.
        if (faceAxes.isEmpty()) {
            return null;
        }
        return new ConvexPolytopeShape(geometry.vertices(), faceAxes, edgeAxes);
    }

    // Face normals are derived from the cross products of every pair of distinct edge directions.
    private static List<Vector3f> faceAxes(BedrockCubeGeometry.Geometry geometry) {
        List<Vector3f> axes = new ArrayList<>();
        List<Vector3f> edgeAxes = edgeAxes(geometry);
        for (Vector3f edgeA : edgeAxes) {
            for (Vector3f edgeB : edgeAxes) {
                Vector3f normal = new Vector3f(edgeA).cross(edgeB);
                // Rejects pairs whose cross product is near zero, which covers every direction
                // crossed with itself and any parallel or anti-parallel pair.
                if (normal.lengthSquared() > 1.0e-7f) {
                    addUniqueAxis(axes, normal.normalize());
                }
            }
        }
        return axes;
    }

    private static List<Vector3f> edgeAxes(BedrockCubeGeometry.Geometry geometry) {
        List<Vector3f> axes = new ArrayList<>();
        List<Vector3f> vertices = geometry.vertices();
        for (BedrockCubeGeometry.Edge edge : geometry.edges()) {
            // Edges whose indices fall outside the vertex list are skipped instead of throwing an
            // index exception.
            if (edge.a() < 0 || edge.b() < 0 || edge.a() >= vertices.size() || edge.b() >= vertices.size()) {
                continue;
            }
            Vector3f axis = new Vector3f(vertices.get(edge.b())).sub(vertices.get(edge.a()));
            if (axis.lengthSquared() > 1.0e-8f) {
                addUniqueAxis(axes, axis.normalize());
            }
        }
        return axes;
    }

    // Skips axes that are parallel or anti-parallel to one already collected.
    private static void addUniqueAxis(List<Vector3f> axes, Vector3f axis) {
        if (axes == null || !finite(axis) || axis.lengthSquared() <= 1.0e-8f) {
            return;
        }
        Vector3f normalized = new Vector3f(axis).normalize();
        for (Vector3f existing : axes) {
            // A threshold of 0.995 on the absolute dot product treats axes within about 5.7
            // degrees of each other, or of each other's opposite, as the same axis.
            if (Math.abs(existing.dot(normalized)) > 0.995f) {
                return;
            }
        }
        axes.add(normalized);
    }

    private static boolean finite(Vector3f value) {
        return value != null
            && Float.isFinite(value.x)
            && Float.isFinite(value.y)
            && Float.isFinite(value.z);
    }
}
