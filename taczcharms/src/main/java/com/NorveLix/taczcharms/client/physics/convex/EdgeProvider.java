/*
 * Exposes a count of edge axes, each fetched by index.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

public interface EdgeProvider {
    int edgeAxisCount();

    Vector3f edgeAxis(int index, Vector3f destination);
}
