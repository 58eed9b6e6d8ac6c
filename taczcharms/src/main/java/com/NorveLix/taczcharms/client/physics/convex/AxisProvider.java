/*
 * Exposes a counted set of axes, each written into a caller-supplied vector.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

public interface AxisProvider {
    int axisCount();

    Vector3f axis(int index, Vector3f destination);
}
