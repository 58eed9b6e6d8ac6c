/*
 * Declares the support-map query that the collision tests build on, with a default center derived
 * from that query alone.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

/**
 * Minimal convex support-map contract.
 */
public interface ConvexShape {
    Vector3f support(Vector3f direction, Vector3f destination);

    /**
     * Midpoint of the extreme points along x, y and z from six support calls. For a box from
     * (0,0,0) to (2,4,6) it gives (1,2,3).
     */
    default Vector3f center(Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        Vector3f x = support(new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f());
        Vector3f nx = support(new Vector3f(-1.0F, 0.0F, 0.0F), new Vector3f());
        Vector3f y = support(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f());
        Vector3f ny = support(new Vector3f(0.0F, -1.0F, 0.0F), new Vector3f());
        Vector3f z = support(new Vector3f(0.0F, 0.0F, 1.0F), new Vector3f());
        Vector3f nz = support(new Vector3f(0.0F, 0.0F, -1.0F), new Vector3f());
        return out.set(
                (x.x + nx.x) * 0.5F,
                (y.y + ny.y) * 0.5F,
                (z.z + nz.z) * 0.5F
        );
    }
}
