// Stand-in for the gun mod's Oculus compat: whether the shaders' shadow pass is rendering.
package com.tacz.guns.compat.oculus;

public final class OculusCompat {
    private static boolean renderShadow;

    private OculusCompat() {
    }

    public static boolean isRenderShadow() {
        return renderShadow;
    }

    /** Set by the host around its shadow pass. */
    public static void setRenderShadow(boolean shadow) {
        renderShadow = shadow;
    }
}
