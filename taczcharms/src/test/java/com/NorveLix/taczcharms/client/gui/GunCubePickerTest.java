/*
 * Checks ray casting against axis-aligned boxes. Rays are built from clip-space coordinates by
 * ClipSpaceRay, and the nearest hit is chosen among candidates. A ray that misses gives an empty
 * result, and a ray that cannot be built gives null.
 */
package com.NorveLix.taczcharms.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class GunCubePickerTest {
    private static final GunCubePicker.Box CUBE = new GunCubePicker.Box(-0.5F, -0.5F, -0.5F, 0.5F, 0.5F, 0.5F);

    @Test
    void aClipSpaceRayHitsTheNearFaceOfTheNearestBox() {
        // Identity clip matrix: the ray through NDC (0, 0) runs along +z from far behind.
        GunCubePicker.Ray ray = ClipSpaceRay.through(0, 0, new Matrix4f());
        // The far box spans z 2 to 3 and is listed first, so the pick must compare hit distances
        // rather than return the first candidate hit.
        GunCubePicker.Box far = new GunCubePicker.Box(-0.5F, -0.5F, 2F, 0.5F, 0.5F, 3F);
        GunCubePicker.Hit hit = GunCubePicker.nearest(List.of(
                new GunCubePicker.Candidate("far", 0, far), new GunCubePicker.Candidate("near", 1, CUBE)), ray).orElseThrow();
        assertEquals("near", hit.boneName());
        // The ray travels along +z, so it enters the cube through its z = -0.5 face, whose outward
        // normal is (0, 0, -1).
        assertEquals(-0.5F, hit.localHit().z, 1e-3F);
        assertEquals(new Vector3f(0, 0, -1), hit.localNormal());
    }

    @Test
    void raysThatMissOrCannotBeBuilt() {
        // With the identity matrix, NDC x 0.9 gives a ray at x 0.9, outside the cube's -0.5 to 0.5
        // range.
        assertTrue(GunCubePicker.intersect("b", 0, CUBE, ClipSpaceRay.through(0.9F, 0, new Matrix4f())).isEmpty(), "beside the box");
        GunCubePicker.Ray backwards = new GunCubePicker.Ray(new Vector3f(0, 0, 5), new Vector3f(0, 0, 1));
        // The origin is at z 5 and the ray moves toward +z, so the box lies only at negative
        // distances.
        assertTrue(GunCubePicker.intersect("b", 0, CUBE, backwards).isEmpty(), "box behind the origin");
        GunCubePicker.Ray parallel = new GunCubePicker.Ray(new Vector3f(0, 2, -5), new Vector3f(0, 0, 1));
        // At y 2 with no y component in its direction, the ray never enters the cube's -0.5 to 0.5
        // y slab.
        assertTrue(GunCubePicker.intersect("b", 0, CUBE, parallel).isEmpty(), "parallel outside a slab");
        // A zero matrix has no inverse, so no ray can be built and through returns null.
        assertNull(ClipSpaceRay.through(0, 0, new Matrix4f().zero()), "singular clip matrix");

        GunCubePicker.Ray inside = new GunCubePicker.Ray(new Vector3f(0, 0, 0), new Vector3f(1, 0, 0));
        GunCubePicker.Hit hit = GunCubePicker.intersect("b", 0, CUBE, inside).orElseThrow();
        assertEquals(0F, hit.distance());
        // An origin inside the box gives distance 0, and the normal is then (0, 1, 0) rather than
        // one taken from an entry face.
        assertEquals(new Vector3f(0, 1, 0), hit.localNormal(), "an origin inside the box gets the upward normal");
    }
}
