/*
 * Tests the convex shapes and collision routines that the charm physics builds on, using small
 * hand-checked setups. Cubes from the cube helper have half-size 1, so two of them overlap on each
 * axis by 2 minus the distance between their centres. Most expected penetrations below come from
 * that rule. Shape tests compare vertices and support points with a brute-force search, and the
 * SAT and GJK tests check overlap, separation and normal direction. The compound tests check
 * contact order, the contact limit and how CharmConvexContacts names gun boxes, and one test steps
 * CharmRigidPhysicsState against a gun compound.
 */
package com.NorveLix.taczcharms.client.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.NorveLix.taczcharms.client.physics.convex.BoxConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.CompoundCollision;
import com.NorveLix.taczcharms.client.physics.convex.CompoundConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.ConvexHullShape;
import com.NorveLix.taczcharms.client.physics.convex.GjkCollision;
import com.NorveLix.taczcharms.client.physics.convex.SatCollision;
import com.NorveLix.taczcharms.client.physics.convex.TransformedVertexConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.VertexConvexShape;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * BoxConvexShape, TransformedVertexConvexShape, SatCollision, GjkCollision, CompoundCollision, the
 * gun boxes CharmConvexContacts builds and the rigid state's contacts against a gun compound.
 */
class ConvexContactsTest {
    /**
     * A box of half-size 1 centred at (x, y, z). Two such cubes 1.5 apart on x overlap by 0.5.
     */
    private static BoxConvexShape cube(float x, float y, float z) {
        return new BoxConvexShape(new Vector3f(1), new Matrix4f().translate(x, y, z));
    }

    private static void near(Vector3f expected, Vector3f actual) {
        assertTrue(expected.distance(actual) < 1.0e-5F, expected + " vs " + actual);
    }

    @Test
    void boxVerticesAndSupportFollowTheTransform() {
        // The corners are given swapped, yet vertex 0 still comes out at the smaller corner.
        BoxConvexShape box = BoxConvexShape.fromMinMax(new Vector3f(2, 2, 2), new Vector3f(0, 0, 0),
                new Matrix4f().rotateY((float) Math.toRadians(90)));
        near(new Vector3f(0, 0, 0), box.vertex(0, null));
        near(new Vector3f(0, 0, -2), box.vertex(1, null)); // bit 0: +x, which the turn sends to -z
        near(new Vector3f(2, 2, -2), box.vertex(7, null));
        // World x is local z and world z is minus local x, so (1,1,0) wants local z = 2 and local
        // y = 2. Local x has no pull, and the tie takes its + face, 2, which lands at world z =
        // -2.
        near(new Vector3f(2, 2, -2), box.support(new Vector3f(1, 1, 0), null)); // a zero component picks the + face
        // A singular transform still gives a finite support point.
        Vector3f flat = new BoxConvexShape(new Vector3f(1), new Matrix4f().scale(0)).support(new Vector3f(1, 0, 0), null);
        assertTrue(flat.isFinite());
    }

    @Test
    void satFindsTheShallowestAxisOrientedFromAToB() {
        // The overlaps are 0.5 on x, 1.8 on y and 2 on z, so x is the shallowest axis and the
        // normal points from A to B.
        SatCollision.Result hit = SatCollision.intersects(cube(0, 0, 0), cube(1.5F, 0.2F, 0));
        assertTrue(hit.intersects());
        assertEquals(0.5F, hit.penetration(), 1.0e-5F);
        near(new Vector3f(1, 0, 0), hit.normal());
        // Swapping the arguments flips the normal.
        assertEquals(-1.0F, SatCollision.intersects(cube(1.5F, 0.2F, 0), cube(0, 0, 0)).normal().x, 1.0e-5F);

        // The cubes are 2.5 apart on y, more than the 2 that their two half-sizes cover.
        SatCollision.Result apart = SatCollision.intersects(cube(0, 0, 0), cube(0, 2.5F, 0));
        assertFalse(apart.intersects());
        assertEquals(0.0F, apart.penetration());
        // Turned 45 degrees, a box reaches sqrt(2) along x: 2.3 apart still touches, 2.5 does not.
        BoxConvexShape turned = new BoxConvexShape(new Vector3f(1), new Matrix4f().translate(2.3F, 0, 0).rotateY((float) Math.toRadians(45)));
        assertTrue(SatCollision.intersects(cube(0, 0, 0), turned).intersects());
        turned = new BoxConvexShape(new Vector3f(1), new Matrix4f().translate(2.5F, 0, 0).rotateY((float) Math.toRadians(45)));
        assertFalse(SatCollision.intersects(cube(0, 0, 0), turned).intersects());
        // A null shape gives a non-intersecting result rather than throwing.
        assertFalse(SatCollision.intersects(null, cube(0, 0, 0)).intersects());
    }

    @Test
    void supportPointsStayFarthestUnderATurnWithNonUniformScale() {
        // Scaled after the turn, so the inverse sends (1, 1, 0) to another corner than the transpose.
        Matrix4f transform = new Matrix4f().scale(4, 1, 1).rotateZ((float) Math.toRadians(45));
        Vector3f direction = new Vector3f(1, 1, 0);
        VertexConvexShape wrapped = new TransformedVertexConvexShape(
                new BoxConvexShape(new Vector3f(1), null), transform);
        // The wrapper and the box that applies the transform itself must both agree with the
        // brute-force maximum.
        for (VertexConvexShape shape : List.of(wrapped, new BoxConvexShape(new Vector3f(1), transform))) {
            float farthest = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < shape.vertexCount(); i++) {
                farthest = Math.max(farthest, shape.vertex(i, null).dot(direction));
            }
            // Only dot products are compared, because a tie can make several vertices equally far.
            assertEquals(farthest, shape.support(direction, null).dot(direction), 1.0e-5F);
        }
    }

    @Test
    void satTestsTheFacesAndEdgesOfAHullThatProvidesNoAxes() {
        // Only the triangle's own normal (1, 1, 1) parts it from the box.
        ConvexHullShape triangle = new ConvexHullShape(new Vector3f(3.2F, 0, 0), new Vector3f(0, 3.2F, 0), new Vector3f(0, 0, 3.2F));
        // SAT must find the triangle's face axis in either argument order.
        assertFalse(SatCollision.intersects(cube(0, 0, 0), triangle).intersects());
        assertFalse(SatCollision.intersects(triangle, cube(0, 0, 0)).intersects());
        // Only the box's z edge crossed with the segment, (1, 1, 0), parts these two.
        ConvexHullShape segment = new ConvexHullShape(new Vector3f(2.2F, 0.2F, 0), new Vector3f(0.2F, 2.2F, 0));
        assertFalse(SatCollision.intersects(cube(0, 0, 0), segment).intersects());
    }

    @Test
    void gjkFindsOverlapsWhoseTriangleHasTheOriginBesideEdgeAc() {
        // The cubes overlap by 1.5 on x and on y.
        assertTrue(GjkCollision.intersects(cube(0, 0, 0), cube(-0.5F, -0.5F, 0)).intersects());
        assertFalse(GjkCollision.intersects(cube(0, 0, 0), cube(0, 2.5F, 0)).intersects());
    }

    @Test
    void aRigidStepAgainstAGunCompoundWithoutGunBoxesStillPushesTheCharmOut() {
        CharmRigidPhysicsState state = new CharmRigidPhysicsState();
        // A charm made of one part, a box of half-size 0.02 named body.
        CharmCollisionCompound charm = new CharmCollisionCompound(List.of(
                new CharmCollisionCompound.Part("body", new BoxConvexShape(new Vector3f(0.02F), null), 1)));
        // The gun's top face is at y = -0.1, just above where gravity takes the charm.
        CompoundConvexShape gun = CompoundConvexShape.single(new BoxConvexShape(new Vector3f(1), new Matrix4f().translate(0, -1.1F, 0)));
        // Twenty steps of 0.05 under gravity 9.8. The null argument leaves no gun boxes, so only
        // the compound passed last can hold the charm up.
        for (int i = 0; i < 20; i++) {
            state.step(new Vector3f(), new Vector3f(0, -0.05F, 0), new Vector3f(0, -9.8F, 0), CharmPhysicsSettings.DEFAULT,
                    0.05F, List.of(CharmCollisionProbe.centered(0.02F)), null, charm, gun);
        }
        // A y above -0.1 means the charm stayed on or over the gun's top face.
        assertTrue(state.position().y > -0.1F, "sank into the gun: " + state.position());
    }

    @Test
    void compoundContactsComeDeepestFirstAndCollapseParallelNormalsWhenOverTheLimit() {
        CompoundConvexShape moving = new CompoundConvexShape.Builder().add("charm", cube(0, 0, 0), 1).build();
        // Against the cube at the origin, below_deep overlaps by 0.5 on y, below_shallow by 0.3 on
        // y, side by 0.1 on x, and far not at all.
        CompoundConvexShape statics = new CompoundConvexShape.Builder()
                .add("below_deep", cube(0, -1.5F, 0), 1)
                .add("below_shallow", cube(0.2F, -1.7F, 0.1F), 1)
                .add("side", cube(1.9F, 0, 0), 1)
                .add("far", cube(5, 0, 0), 1)
                .build();

        List<CompoundCollision.Contact> all = CompoundCollision.contacts(moving, statics, 8, 4);
        // far yields no contact, and the rest come deepest first: 0.5, then 0.3, then 0.1.
        assertEquals(List.of("below_deep", "below_shallow", "side"), all.stream().map(CompoundCollision.Contact::staticPartId).toList());
        near(new Vector3f(0, 1, 0), all.get(0).normal()); // from the static part toward the moving one
        assertEquals(0.5F, all.get(0).penetration(), 1.0e-5F);
        // Along the +y normal the moving cube's support sits at y = -1 and the static cube's at y
        // = -0.5, so the midpoint is -0.75. x and z are 1 because a zero component picks the +
        // face.
        near(new Vector3f(1, -0.75F, 1), all.get(0).point()); // midway between the two supports

        // With a limit of 2, the two parallel +y normals collapse into the deeper one, which
        // leaves room for side.
        List<CompoundCollision.Contact> two = CompoundCollision.contacts(moving, statics, 8, 2);
        assertEquals(List.of("below_deep", "side"), two.stream().map(CompoundCollision.Contact::staticPartId).toList());
    }

    @Test
    void gunBoxesThatAreNotFiniteAreSkippedWithoutGapsInTheirIds() {
        CompoundConvexShape charm = CompoundConvexShape.single(cube(0, 0, 0));
        List<CharmCollisionBox> boxes = List.of(
                CharmCollisionBox.transformed(new Vector3f(-1), new Vector3f(1), new Matrix4f().scale(0), 0),
                CharmCollisionBox.transformed(new Vector3f(-1), new Vector3f(1), new Matrix4f().translate(0, -1.5F, 0), 1));
        // The first box has scale 0 and is not finite, so only the second, with contactId 1,
        // yields a contact.
        List<CompoundCollision.Contact> contacts = CharmConvexContacts.contacts(charm, boxes);
        assertEquals(1, contacts.size());
        // It is named gun_box_0 rather than gun_box_1, because the numbering counts only the boxes
        // that are kept.
        assertEquals("gun_box_0", contacts.get(0).staticPartId());
        // The second box spans -2.5..-0.5 on y, so it overlaps the cube's -1..1 by 0.5.
        assertEquals(0.5F, contacts.get(0).penetration(), 1.0e-5F);
    }
}
