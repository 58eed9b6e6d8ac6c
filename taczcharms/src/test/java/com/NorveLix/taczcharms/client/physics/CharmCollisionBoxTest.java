/*
 * Checks CharmCollisionBox, a box given by two corners plus a part-to-anchor matrix. The tests
 * cover how transformed orders the corners and copies its inputs, and how points and directions
 * map between the two spaces. They also cover inclusive containment, squared distance in anchor
 * space, and finite() turning down flat or NaN input.
 */
package com.NorveLix.taczcharms.client.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class CharmCollisionBoxTest {
    private static void near(Vector3f expected, Vector3f actual) {
        // The 1e-5 tolerance absorbs rounding, since the cosine of a float 90 degrees is not
        // exactly zero.
        assertTrue(expected.distance(actual) < 1.0e-5F, expected + " vs " + actual);
    }

    @Test
    void transformsMapBetweenPartAndAnchorSpaceAndTheInputsAreCopied() {
        // Part space: scaled by 2, turned 90 degrees about y, moved by (10, 0, 0).
        Matrix4f matrix = new Matrix4f().translate(10, 0, 0).rotateY((float) Math.toRadians(90)).scale(2);
        Vector3f min = new Vector3f(1, 0, 0);
        Vector3f max = new Vector3f(0, 1, 1);
        CharmCollisionBox box = CharmCollisionBox.transformed(min, max, matrix, 7);
        // Resetting the caller's matrix and min after the call must not move the box, so
        // transformed keeps its own copies.
        matrix.identity();
        min.set(5);

        assertTrue(box.finite());
        assertEquals(7, box.contactId());
        // min and max come back sorted per axis: (1,0,0) and (0,1,1) give (0,0,0) and (1,1,1).
        near(new Vector3f(0, 0, 0), box.min());
        near(new Vector3f(1, 1, 1), box.max());
        near(new Vector3f(10, 0, 0), box.corner(0));
        near(new Vector3f(10, 0, -2), box.corner(1)); // bit 0: max x, which the turn sends to -z
        // Corner 7 is local (1,1,1): scaled to (2,2,2), turned to (2,2,-2), then moved to
        // (12,2,-2).
        near(new Vector3f(12, 2, -2), box.corner(7));
        near(new Vector3f(0.5F, 0.5F, 0.5F), box.localPosition(box.worldPosition(new Vector3f(0.5F, 0.5F, 0.5F))));
        // Directions skip the translation: (1,0,0) is scaled to (2,0,0) and turned to (0,0,-2),
        // with no +10 added.
        near(new Vector3f(0, 0, -2), box.worldDirection(new Vector3f(1, 0, 0)));
        // The inverse turns (0,0,-1) back to (1,0,0) and then halves it.
        near(new Vector3f(0.5F, 0, 0), box.localDirection(new Vector3f(0, 0, -1)));
        // localToWorldMatrix hands out a copy, so clearing it leaves corner 0 at (10,0,0).
        box.localToWorldMatrix().identity();
        near(new Vector3f(10, 0, 0), box.corner(0));
    }

    @Test
    void containmentIsInclusiveAndDistanceIsMeasuredInAnchorSpace() {
        CharmCollisionBox box = CharmCollisionBox.transformed(new Vector3f(0), new Vector3f(1), new Matrix4f().scale(2), 0);
        assertTrue(box.containsLocal(new Vector3f(1, 0, 0.5F)));
        assertFalse(box.containsLocal(new Vector3f(1.001F, 0.5F, 0.5F)));
        assertEquals(0.0F, box.distanceSquaredTo(new Vector3f(1, 1, 1)));
        // The box spans 0..2 in anchor space, so (5,1,1) lies 3 past the x face and gives 9, where
        // local space would give a smaller number.
        assertEquals(9.0F, box.distanceSquaredTo(new Vector3f(5, 1, 1)), 1.0e-4F);
        // (-1,-1,1) is 1 off in both x and y, so the squared distance is 1 + 1 = 2.
        assertEquals(2.0F, box.distanceSquaredTo(new Vector3f(-1, -1, 1)), 1.0e-4F);
    }

    @Test
    void aSingularOrNonFiniteBoxIsNotFinite() {
        // A zero y scale makes the matrix singular.
        assertFalse(CharmCollisionBox.transformed(new Vector3f(0), new Vector3f(1), new Matrix4f().scale(1, 0, 1), 0).finite());
        assertFalse(CharmCollisionBox.transformed(new Vector3f(0), new Vector3f(1), new Matrix4f().translate(Float.NaN, 0, 0), 0).finite());
        assertFalse(CharmCollisionBox.transformed(new Vector3f(Float.NaN), new Vector3f(1), new Matrix4f(), 0).finite());
    }
}
