package com.NorveLix.taczcharms.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure placement math for partial charm layers.
 *
 * <p>Defines the local hang point and the rotation that aligns a local axis to the local surface
 * normal. Pixel coordinates and normals are in gun-model local space, before the 0.0625
 * pixel-to-block conversion.</p>
 */
public final class CharmAnchorPlacement {
    /**
     * Default distance, in pixels, between the model surface and the connector.
     */
    private static final float SURFACE_CLEARANCE_PIXELS = 0.32f;

    /**
     * Fixed downward drop included in older stored offsets; such offsets are still recognized and
     * replaced by the current surface-contact offset.
     */
    private static final float LEGACY_ROPE_DROP_PIXELS = 2.88f;
    /**
     * Sixteen pixels per block. For example, the default 0.32 px clearance becomes 0.02 blocks.
     */
    private static final float PIXELS_TO_BLOCKS = 0.0625f;
    /**
     * Tolerance in pixels, compared squared, for recognizing a stored offset as one of the two
     * generated forms.
     */
    private static final float LEGACY_OFFSET_EPSILON = 0.001f;

    private CharmAnchorPlacement() {
    }

    /**
     * Offset that keeps the connector from intersecting the model surface.
     */
    public static Vector3f bindingOffsetPixels(Vector3f localNormal) {
        // A zero or non-finite normal gives no offset, because normalizing a zero vector would
        // produce non-finite components.
        if (!finite(localNormal) || localNormal.lengthSquared() < 1.0E-6f) return new Vector3f();
        return defaultClearanceOffsetPixels(localNormal);
    }

    /**
     * Solves the first local hook position in blocks.
     *
     * <p>A valid stored vector matching either the plain surface offset or the surface offset
     * plus the legacy fixed drop is replaced by the current surface-contact offset; any other
     * stored vector is used as is.</p>
     */
    public static Vector3f initialPosition(Vector3f anchorBlocks, Vector3f storedLocalOffsetPixels,
                                           Vector3f localNormal) {
        return initialPosition(anchorBlocks, storedLocalOffsetPixels, localNormal, SURFACE_CLEARANCE_PIXELS);
    }

    /**
     * Solves the first local hook position with an explicit surface clearance.
     */
    public static Vector3f initialPosition(Vector3f anchorBlocks, Vector3f storedLocalOffsetPixels,
                                           Vector3f localNormal, float surfaceClearancePixels) {
        // A non-finite anchor yields the origin, so NaN never reaches the caller's position.
        if (!finite(anchorBlocks)) return new Vector3f();
        // A zero-length stored offset counts as unset and falls through to the normal-based
        // clearance.
        if (finite(storedLocalOffsetPixels) && storedLocalOffsetPixels.lengthSquared() > 1.0E-6f) {
            return new Vector3f(anchorBlocks)
                    .add(normalizeStoredOffsetPixels(storedLocalOffsetPixels, localNormal,
                            surfaceClearancePixels)
                            .mul(PIXELS_TO_BLOCKS));
        }
        // Without a usable normal, the hook sits exactly on the anchor.
        if (!finite(localNormal) || localNormal.lengthSquared() < 1.0E-6f) return new Vector3f(anchorBlocks);
        return new Vector3f(anchorBlocks)
                .add(clearanceOffsetPixels(localNormal, surfaceClearancePixels).mul(PIXELS_TO_BLOCKS));
    }

    private static Vector3f normalizeStoredOffsetPixels(Vector3f storedLocalOffsetPixels,
                                                        Vector3f localNormal,
                                                        float surfaceClearancePixels) {
        if (!finite(localNormal) || localNormal.lengthSquared() < 1.0E-6f) {
            return new Vector3f(storedLocalOffsetPixels);
        }
        // Recognition always compares against the default 0.32 px clearance; only the replacement
        // uses the explicit clearance.
        Vector3f surfaceOffset = defaultClearanceOffsetPixels(localNormal);
        Vector3f configuredOffset = clearanceOffsetPixels(localNormal, surfaceClearancePixels);
        if (new Vector3f(storedLocalOffsetPixels).sub(surfaceOffset).lengthSquared()
                <= LEGACY_OFFSET_EPSILON * LEGACY_OFFSET_EPSILON) {
            return configuredOffset;
        }
        // For the normal (0,1,0), the plain form is (0,0.32,0) and the legacy form is (0,-2.56,0);
        // both map to the configured offset.
        Vector3f legacyOffset = new Vector3f(surfaceOffset).add(0.0f, -LEGACY_ROPE_DROP_PIXELS, 0.0f);
        if (new Vector3f(storedLocalOffsetPixels).sub(legacyOffset).lengthSquared()
                <= LEGACY_OFFSET_EPSILON * LEGACY_OFFSET_EPSILON) {
            return configuredOffset;
        }
        return new Vector3f(storedLocalOffsetPixels);
    }

    private static Vector3f defaultClearanceOffsetPixels(Vector3f localNormal) {
        return new Vector3f(localNormal).normalize().mul(SURFACE_CLEARANCE_PIXELS);
    }

    private static Vector3f clearanceOffsetPixels(Vector3f localNormal, float surfaceClearancePixels) {
        // A non-finite clearance falls back to the default. A negative one clamps to 0, which
        // gives a zero offset.
        float clearance = Float.isFinite(surfaceClearancePixels)
                ? Math.max(0.0f, surfaceClearancePixels)
                : SURFACE_CLEARANCE_PIXELS;
        return new Vector3f(localNormal).normalize().mul(clearance);
    }

    /**
     * Horizontal compass direction (Minecraft yaw degrees) of a local surface normal.
     *
     * @return yaw when the normal has a horizontal component, or 0 for pure top/bottom normals
     */
    public static float horizontalFacingYawDegrees(Vector3f localNormal) {
        if (!finite(localNormal)) return 0.0f;
        float horizontalLengthSquared = localNormal.x * localNormal.x + localNormal.z * localNormal.z;
        if (horizontalLengthSquared < 1.0E-6f) return 0.0f;
        // atan2(x, z) maps +Z to 0 degrees and +X to 90 degrees, in the range (-180, 180].
        return (float) Math.toDegrees(Math.atan2(localNormal.x, localNormal.z));
    }

    /**
     * Rotation from local model +Z ({@code 0,0,1}) onto the direction of a local surface normal.
     */
    public static Quaternionf surfaceOrientation(Vector3f localNormal) {
        return surfaceOrientation(new Vector3f(0.0f, 0.0f, 1.0f), localNormal);
    }

    /**
     * Rotation from an explicit local source axis onto the direction of a local surface normal.
     */
    public static Quaternionf surfaceOrientation(Vector3f sourceAxis, Vector3f localNormal) {
        if (!finite(localNormal) || localNormal.lengthSquared() < 1.0E-6f) return new Quaternionf();
        Vector3f source = finite(sourceAxis) && sourceAxis.lengthSquared() >= 1.0E-6f
                ? new Vector3f(sourceAxis).normalize()
                : new Vector3f(0.0f, 0.0f, 1.0f);
        Vector3f target = new Vector3f(localNormal).normalize();
        // Nearly equal directions return identity. Opposite directions still go through
        // rotationTo.
        if (target.distanceSquared(source) < 1.0E-6f) return new Quaternionf();
        return new Quaternionf().rotationTo(source, target);
    }

    /**
     * Rotates {@code vector} by the rotation that takes {@code (0,0,1)} onto {@code localNormal}.
     */
    public static Vector3f orientVectorToSurface(Vector3f vector, Vector3f localNormal) {
        return orientVectorToSurface(vector, localNormal, new Vector3f(0.0f, 0.0f, 1.0f));
    }

    /**
     * Rotates {@code vector} by the rotation that takes {@code sourceAxis} onto {@code localNormal}.
     */
    public static Vector3f orientVectorToSurface(Vector3f vector, Vector3f localNormal,
                                                 Vector3f sourceAxis) {
        // A non-finite vector yields the zero vector instead of a rotated NaN.
        if (!finite(vector)) return new Vector3f();
        return new Vector3f(vector).rotate(surfaceOrientation(sourceAxis, localNormal));
    }

    private static boolean finite(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }
}
