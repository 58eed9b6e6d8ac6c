/*
 * A convex shape that exposes its vertices by count and index.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

public interface VertexConvexShape extends ConvexShape {
    int vertexCount();

    Vector3f vertex(int index, Vector3f destination);
}
