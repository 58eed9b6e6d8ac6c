// Stand-in for Mojang's Axis: rotations about a signed unit axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** XP. */
    Axis f_252529_ = degrees -> new Quaternionf().rotationX((float) Math.toRadians(degrees));
    /** YN. */
    Axis f_252392_ = degrees -> new Quaternionf().rotationY((float) -Math.toRadians(degrees));
    /** YP. */
    Axis f_252436_ = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));
    /** ZP. */
    Axis f_252403_ = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));

    /** rotationDegrees. */
    Quaternionf m_252977_(float degrees);
}
