/*
 * Adapts the charm and gun collision data to CompoundCollision. The box-list overload first turns
 * each usable gun box into an oriented BoxConvexShape inside one compound. Both overloads return
 * an empty list when either side is null or empty; otherwise they run the narrow phase with this
 * class's part and contact caps.
 */
package com.NorveLix.taczcharms.client.physics;

import com.NorveLix.taczcharms.client.physics.convex.BoxConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.CompoundCollision;
import com.NorveLix.taczcharms.client.physics.convex.CompoundConvexShape;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Runtime-facing wrapper around the reusable convex compound collision core.
 */
public final class CharmConvexContacts {
    /**
     * At most this many gun parts, nearest first, are tested against each charm part, and at most
     * four contacts come back.
     */
    private static final int MAX_STATIC_PARTS = 96;
    private static final int MAX_CONTACTS = 4;

    private CharmConvexContacts() {
    }

    public static List<CompoundCollision.Contact> contacts(
            CompoundConvexShape charmShape,
            List<CharmCollisionBox> gunBoxes
    ) {
        if (charmShape == null || charmShape.isEmpty() || gunBoxes == null || gunBoxes.isEmpty()) {
            return List.of();
        }
        return contacts(charmShape, gunCompound(gunBoxes));
    }

    public static List<CompoundCollision.Contact> contacts(CompoundConvexShape charmShape, CompoundConvexShape gunShape) {
        if (charmShape == null || charmShape.isEmpty() || gunShape == null || gunShape.isEmpty()) {
            return List.of();
        }
        return CompoundCollision.contacts(charmShape, gunShape, MAX_STATIC_PARTS, MAX_CONTACTS);
    }

    private static CompoundConvexShape gunCompound(List<CharmCollisionBox> boxes) {
        CompoundConvexShape.Builder builder = new CompoundConvexShape.Builder();
        int index = 0;
        for (CharmCollisionBox box : boxes) {
            if (box == null || !box.finite()) {
                continue;
            }
            builder.add("gun_box_" + index, boxShape(box), 1.0F);
            // The index advances only for kept boxes, so [A, null, B] yields gun_box_0 and
            // gun_box_1.
            index++;
        }
        return builder.build();
    }

    private static BoxConvexShape boxShape(CharmCollisionBox box) {
        Vector3f min = box.min();
        Vector3f max = box.max();
        // For example, min (0,0,0) and max (2,4,-2) give center (1,2,-1) and half extents (1,2,1).
        // The center is applied after the box's own transform, so it is measured in box space.
        Vector3f center = new Vector3f(min).add(max).mul(0.5F);
        Vector3f half = new Vector3f(max).sub(min).absolute().mul(0.5F);
        Matrix4f localToWorld = box.localToWorldMatrix();
        localToWorld.translate(center);
        return new BoxConvexShape(half, localToWorld);
    }
}
