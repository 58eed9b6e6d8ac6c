/*
 * Simulates one charm point hanging from an anchor on a rope using Verlet integration, where the
 * velocity is the gap between position and previousPosition. Every step overload ends in
 * stepWithCollisionProbes. That method integrates damped motion and acceleration, runs
 * settings.solverIterations() passes of surface, box and rope solving, then applies a hard tether
 * clamp and one more surface and box pass. A ContactPlane is handed from solver to solver so the
 * rope and the clamp can refuse moves back through a surface, and the last active contact carries
 * into the next step. anchorInertialAcceleration keeps its own anchor history and turns successive
 * anchor positions into an inertial acceleration that callers can pass in.
 */
package com.NorveLix.taczcharms.client.physics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Vector3f;

/**
 * Owns the mutable state of one charm point. Each reset and step call changes it in place, and
 * position() hands out a copy, so callers cannot alter the simulation through the returned vector.
 */
public final class CharmPhysicsState {
    /**
     * clampedDelta bounds every step to the range [MIN_DELTA_SECONDS, MAX_DELTA_SECONDS]. A 200 ms
     * frame therefore advances only 50 ms of motion, and a zero or negative delta still advances 1
     * ms.
     */
    private static final float MAX_DELTA_SECONDS = 0.05F;
    private static final float MIN_DELTA_SECONDS = 0.001F;
    /**
     * Damping is expressed per 0.05 s. velocityRetention raises (1 - damping) to the power dt /
     * 0.05, so the decay per second does not depend on the frame rate.
     */
    private static final float DAMPING_REFERENCE_DELTA_SECONDS = 0.05F;
    /**
     * Caps the magnitude of the inertial acceleration returned by anchorInertialAcceleration, so a
     * teleporting anchor cannot fling the charm.
     */
    private static final float MAX_ANCHOR_INERTIA = 32F;
    /**
     * hardClamp pulls the point back once it is farther than ropeLength times this from the
     * anchor. With a 0.2 rope that is 0.7.
     */
    private static final float HARD_TETHER_MULTIPLIER = 3.5F;
    /**
     * Caps how far solveRope moves the point in one iteration while a contact exists, so the rope
     * cannot drag the point through a surface in one jump.
     */
    private static final float MAX_CONSTRAINT_CORRECTION_PER_ITERATION = 0.008F;
    /**
     * The first three box limits are per-iteration caps used by pushFromInsideBox. The two DEEP
     * values bound the correction lengths over which boxCollisionCorrectionLimit ramps from the
     * shallow cap to the deep cap.
     */
    private static final float SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION = 0.006F;
    private static final float OFFSET_BOX_COLLISION_CORRECTION_PER_ITERATION = 0.009F;
    private static final float DEEP_BOX_COLLISION_CORRECTION_PER_ITERATION = 0.014F;
    private static final float DEEP_BOX_COLLISION_START = 0.024F;
    private static final float DEEP_BOX_COLLISION_FULL = 0.085F;
    /**
     * The skin is the gap left outside a box face after a push. It equals min(radius * 0.12,
     * 0.006), so a 0.03 probe gets 0.0036.
     */
    private static final float MAX_BOX_CONTACT_SKIN = 0.006F;
    private static final float BOX_CONTACT_SKIN_MULTIPLIER = 0.12F;
    /**
     * contactFaceCorrection keeps using the face of the current contact only while that face is at
     * most this much deeper than the nearest face.
     */
    private static final float CONTACT_FACE_REUSE_MARGIN = 0.026F;
    /**
     * A probe that moved no more than this in box space during the step counts as trapped inside a
     * box.
     */
    private static final float TRAPPED_CONTACT_MOTION = 0.004F;
    private static final float MIN_SWING_RADIUS_MULTIPLIER = 0.25F;
    private static final float MAX_MIN_SWING_RADIUS = 0.02F;
    /**
     * Doubles as the skin for zero-radius probes and as the tolerance in blockedByContact.
     */
    private static final float CONTACT_EPSILON = 1.0E-4F;
    /**
     * A contact plane is kept only while side(position) lies between -0.06 (inside) and +0.015
     * (outside). The same window gates blockedByContact.
     */
    private static final float CONTACT_MEMORY_DISTANCE = 0.015F;
    private static final float CONTACT_PENETRATION_MEMORY_DISTANCE = 0.06F;
    /**
     * These three values shift box candidate scores toward the current contact normal. Normals
     * within about 44 degrees of it (dot >= 0.72) earn a bonus, and others pay a penalty of up to
     * 0.006.
     */
    private static final float CONTACT_NORMAL_REUSE_DOT = 0.72F;
    private static final float CONTACT_NORMAL_REUSE_BONUS = 0.018F;
    private static final float CONTACT_NORMAL_SWITCH_PENALTY = 0.006F;
    /**
     * The sphere radius used for near-box and swept tests is clamp(radius * 0.72, 0.006, 0.04).
     */
    private static final float SPHERE_CONTACT_RADIUS_MULTIPLIER = 0.72F;
    private static final float MIN_SPHERE_CONTACT_RADIUS = 0.006F;
    private static final float MAX_SPHERE_CONTACT_RADIUS = 0.04F;
    /**
     * Per-iteration cap for pushes out of the near-box sphere test.
     */
    private static final float SPHERE_COLLISION_CORRECTION_PER_ITERATION = 0.012F;
    /**
     * Swept hits place the probe this much beyond its sphere radius outside the face, leaving a
     * margin after a fast crossing.
     */
    private static final float SWEPT_COLLISION_EXTRA_CORRECTION = 0.004F;
    private static final float SWEEP_EPSILON = 1.0E-5F;

    /**
     * Together these two vectors encode the velocity. Any change to position alone changes the
     * implied velocity, while moving both by the same amount does not.
     */
    private final Vector3f position = new Vector3f();
    private final Vector3f previousPosition = new Vector3f();
    /**
     * Reused each step to hold the damped velocity without allocating.
     */
    private final Vector3f velocityScratch = new Vector3f();
    /**
     * History for anchorInertialAcceleration only; the step methods never read it.
     */
    private final Vector3f previousAnchor = new Vector3f();
    private final Vector3f previousAnchorVelocity = new Vector3f();
    /**
     * The contact plane kept between steps, stored as a normal and a plane offset. It is used only
     * while rememberedContact is true.
     */
    private final Vector3f rememberedContactNormal = new Vector3f();
    private float rememberedContactMinDot;
    private boolean initialized;
    private boolean anchorPositionInitialized;
    private boolean anchorVelocityInitialized;
    private boolean rememberedContact;
    /**
     * Copied from currentStepTrappedBoxContact at the end of each step. Fast box correction
     * therefore only happens in a step that follows a step where the probe was already trapped.
     */
    private boolean boxFastCorrectionArmed;
    private boolean currentStepTrappedBoxContact;

    /**
     * Returns a copy, so changing the result does not affect the simulation.
     */
    public Vector3f position() {
        return new Vector3f(position);
    }

    public boolean initialized() {
        return initialized;
    }

    /**
     * Places the point straight below the anchor at the default rope length, with zero velocity.
     */
    public void reset(Vector3f anchor) {
        reset(anchor, CharmPhysicsSettings.DEFAULT);
    }

    /**
     * Sets both positions to the same point, so the velocity starts at zero. The anchor argument
     * is unused here, and the anchor inertia history is left untouched. Only the
     * remembered-contact flag is cleared; the stored normal stays but is ignored.
     */
    public void reset(Vector3f anchor, Vector3f initialPosition) {
        position.set(initialPosition);
        previousPosition.set(initialPosition);
        rememberedContact = false;
        boxFastCorrectionArmed = false;
        currentStepTrappedBoxContact = false;
        initialized = true;
    }

    /**
     * Hangs the point ropeLength straight below the anchor, with zero velocity. hardClamp also
     * uses this as its recovery when values become non-finite.
     */
    public void reset(Vector3f anchor, CharmPhysicsSettings settings) {
        position.set(anchor).add(0.0F, -settings.ropeLength(), 0.0F);
        previousPosition.set(position);
        rememberedContact = false;
        boxFastCorrectionArmed = false;
        currentStepTrappedBoxContact = false;
        initialized = true;
    }

    /**
     * The straight-down hang position is used only if this call ends up resetting the state. An
     * already running simulation ignores it.
     */
    public void step(Vector3f anchor, Vector3f externalAcceleration, CharmPhysicsSettings settings, float deltaSeconds) {
        step(anchor, new Vector3f(anchor).add(0.0F, -settings.ropeLength(), 0.0F), externalAcceleration, settings,
                deltaSeconds);
    }

    public void step(Vector3f anchor,
                     Vector3f initialPosition,
                     Vector3f externalAcceleration,
                     CharmPhysicsSettings settings,
                     float deltaSeconds) {
        // Adds gravity as -9.81 * gravityScale on the y axis. A scale of 0 leaves only the
        // external acceleration.
        Vector3f totalAcceleration = new Vector3f(externalAcceleration)
                .add(0.0F, -9.81F * settings.gravityScale(), 0.0F);
        stepWithTotalAcceleration(anchor, initialPosition, totalAcceleration, settings, deltaSeconds);
    }

    public void stepWithTotalAcceleration(Vector3f anchor,
                                          Vector3f initialPosition,
                                          Vector3f totalAcceleration,
                                          CharmPhysicsSettings settings,
                                          float deltaSeconds) {
        // A null surface makes solveSurface return no contact for every probe, and radius 0 skips
        // surfaces entirely.
        stepWithSurfaceCollision(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, null, null, 0.0F);
    }

    public void stepWithSurfaceCollision(Vector3f anchor,
                                         Vector3f initialPosition,
                                         Vector3f totalAcceleration,
                                         CharmPhysicsSettings settings,
                                         float deltaSeconds,
                                         Vector3f surfacePoint,
                                         Vector3f surfaceNormal,
                                         float radius) {
        // No boxes, so solveBoxes returns at once.
        stepWithCollisionBoxes(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, surfacePoint,
                surfaceNormal, radius, List.of());
    }

    public void stepWithCollisionBoxes(Vector3f anchor,
                                       Vector3f initialPosition,
                                       Vector3f totalAcceleration,
                                       CharmPhysicsSettings settings,
                                       float deltaSeconds,
                                       Vector3f surfacePoint,
                                       Vector3f surfaceNormal,
                                       float radius,
                                       List<CharmCollisionBox> collisionBoxes) {
        // A zero offset puts the collision probe at the point itself.
        stepWithCollisionBoxes(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, surfacePoint,
                surfaceNormal, radius, new Vector3f(), collisionBoxes);
    }

    public void stepWithCollisionBoxes(Vector3f anchor,
                                       Vector3f initialPosition,
                                       Vector3f totalAcceleration,
                                       CharmPhysicsSettings settings,
                                       float deltaSeconds,
                                       Vector3f surfacePoint,
                                       Vector3f surfaceNormal,
                                       float radius,
                                       Vector3f collisionOffset,
                                       List<CharmCollisionBox> collisionBoxes) {
        // The surface radius is reused as the box probe radius.
        stepWithCollisionBoxes(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, surfacePoint,
                surfaceNormal, radius, radius, collisionOffset, collisionBoxes);
    }

    public void stepWithCollisionBoxes(Vector3f anchor,
                                       Vector3f initialPosition,
                                       Vector3f totalAcceleration,
                                       CharmPhysicsSettings settings,
                                       float deltaSeconds,
                                       Vector3f surfacePoint,
                                       Vector3f surfaceNormal,
                                       float surfaceRadius,
                                       float boxRadius,
                                       Vector3f collisionOffset,
                                       List<CharmCollisionBox> collisionBoxes) {
        // Wraps the offset and box radius into the single probe list used by the general solver.
        stepWithCollisionProbes(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, surfacePoint,
                surfaceNormal, surfaceRadius, List.of(new CharmCollisionProbe(collisionOffset, boxRadius)),
                collisionBoxes);
    }

    /**
     * Runs one full physics step, in this order: damped Verlet integration, then the iterated
     * surface/box/rope passes, then the hard clamp, then a final collision pass and contact
     * memory. The per-step trapped flag is cleared first so that only this step's box pushes can
     * set it.
     */
    public void stepWithCollisionProbes(Vector3f anchor,
                                        Vector3f initialPosition,
                                        Vector3f totalAcceleration,
                                        CharmPhysicsSettings settings,
                                        float deltaSeconds,
                                        Vector3f surfacePoint,
                                        Vector3f surfaceNormal,
                                        float surfaceRadius,
                                        List<CharmCollisionProbe> collisionProbes,
                                        List<CharmCollisionBox> collisionBoxes) {
        float dt = clampedDelta(deltaSeconds);
        currentStepTrappedBoxContact = false;

        // The first call, or a non-finite anchor or start point, only places the point at
        // initialPosition and returns without simulating. No motion is produced on that frame.
        if (!initialized || !finite(anchor) || !finite(initialPosition)) {
            reset(anchor, initialPosition);
            return;
        }

        // A null or empty list becomes one centred probe of radius 0. Probes with non-finite
        // offsets or negative radii are dropped, which can leave the list empty; in that case the
        // surface and box passes do nothing.
        List<CharmCollisionProbe> probes = safeCollisionProbes(collisionProbes);
        // Verlet integration: implicit velocity is the difference between current and previous position
        velocityScratch.set(position)
                .sub(previousPosition)
                .mul(velocityRetention(settings.damping(), dt));
        // previousPosition must be updated before position moves, otherwise the velocity is lost.
        // Example: position 0.10, previous 0.08 and retention 0.9 give a velocity of 0.018, so the
        // new position is 0.118.
        previousPosition.set(position);
        position.add(velocityScratch);
        // Acceleration adds a*dt². Gravity of -9.81 at dt 0.05 moves the point about 0.0245 down
        // in one step. A non-finite acceleration is skipped rather than poisoning the position.
        if (finite(totalAcceleration)) {
            position.add(new Vector3f(totalAcceleration).mul(dt * dt));
        }

        // contact is the plane handed to each solver; it starts from the previous step's
        // remembered plane. activeContact records only contacts produced in this step, and only it
        // is remembered at the end.
        ContactPlane contact = rememberedContactPlane();
        ContactPlane activeContact = null;
        // Each pass resolves collisions before the rope, so the rope sees the newest contact and
        // can refuse to pull the point back into it. More iterations converge further because
        // every correction is capped per call.
        for (int i = 0; i < settings.solverIterations(); i++) {
            ContactResult surfaceResult = solveSurfaces(surfacePoint, surfaceNormal, surfaceRadius, probes, contact);
            if (surfaceResult.contact() != null) {
                contact = surfaceResult.contact();
                activeContact = contact;
            }

            ContactResult boxResult = solveBoxes(collisionBoxes, probes, contact);
            if (boxResult.contact() != null) {
                contact = boxResult.contact();
                activeContact = contact;
            }

            // solveRope never creates a plane. It either returns none or a blocked result carrying
            // the same contact, so contactOr leaves contact unchanged.
            ContactResult ropeResult = solveRope(anchor, settings, contact);
            contact = ropeResult.contactOr(contact);
        }

        // The clamp runs once after the iterations, so a rope with low stiffness can still stretch
        // up to the tether limit.
        ContactResult clampResult = hardClamp(anchor, settings, contact);
        contact = clampResult.contactOr(contact);
        // This final collision pass stops the clamp from leaving the point inside a surface or
        // box.
        ContactResult surfaceResult = solveSurfaces(surfacePoint, surfaceNormal, surfaceRadius, probes, contact);
        if (surfaceResult.contact() != null) {
            contact = surfaceResult.contact();
            activeContact = contact;
        }

        // The final box result only updates activeContact, since no later solver reads contact.
        ContactResult boxResult = solveBoxes(collisionBoxes, probes, contact);
        if (boxResult.contact() != null) {
            activeContact = boxResult.contact();
        }

        // Arms fast correction for the next step only if a box push in this step found the probe
        // trapped.
        boxFastCorrectionArmed = currentStepTrappedBoxContact;
        // A plane that was only carried over and not produced again is forgotten here, because
        // activeContact started as null.
        rememberContact(activeContact);
    }

    /**
     * Estimates the anchor's acceleration by finite differences and returns it negated. The first
     * call stores the position, the second stores the velocity, and only the third call onward
     * returns a nonzero value. Example with dt 0.05: anchor x at 0, then 0.01, then 0.03 gives
     * velocities 0.2 and 0.4, an acceleration of 4, and a return of -4.
     */
    public Vector3f anchorInertialAcceleration(Vector3f anchor, float deltaSeconds) {
        // A non-finite anchor clears all history, so the three-call warm-up starts over.
        if (!finite(anchor)) {
            anchorPositionInitialized = false;
            anchorVelocityInitialized = false;
            previousAnchor.zero();
            previousAnchorVelocity.zero();
            return new Vector3f();
        }

        float dt = clampedDelta(deltaSeconds);
        if (!anchorPositionInitialized) {
            previousAnchor.set(anchor);
            previousAnchorVelocity.zero();
            anchorPositionInitialized = true;
            anchorVelocityInitialized = false;
            return new Vector3f();
        }

        // dt is clamped, so a zero frame time cannot divide by zero.
        Vector3f currentVelocity = new Vector3f(anchor).sub(previousAnchor).div(dt);
        previousAnchor.set(anchor);

        if (!anchorVelocityInitialized) {
            previousAnchorVelocity.set(currentVelocity);
            anchorVelocityInitialized = true;
            return new Vector3f();
        }

        // The charm feels the opposite of the anchor's acceleration
        Vector3f acceleration = new Vector3f(currentVelocity)
                .sub(previousAnchorVelocity)
                .div(dt)
                .negate();
        // The velocity history is updated before the finite check, so a bad sample affects at most
        // one result.
        previousAnchorVelocity.set(currentVelocity);

        if (!finite(acceleration)) {
            return new Vector3f();
        }

        // Keeps the direction and scales the length to the cap. A 64 result becomes 32.
        float length = acceleration.length();
        if (length > MAX_ANCHOR_INERTIA) {
            acceleration.mul(MAX_ANCHOR_INERTIA / length);
        }
        return acceleration;
    }

    /**
     * Treats the rope as a rod of ropeLength: it pushes the point back out when it is too close
     * and pulls it in when it is too far. A contact turns the inward push into a block. It returns
     * blocked (with the unchanged contact) or none, and never a new plane.
     */
    private ContactResult solveRope(Vector3f anchor, CharmPhysicsSettings settings, ContactPlane contact) {
        Vector3f delta = new Vector3f(position).sub(anchor);
        float distance = delta.length();
        float targetDistance = settings.ropeLength();
        Vector3f direction;
        // With the point on the anchor there is no direction to use, so swingLimitDirection
        // supplies one and the point is then placed a full rope length along it.
        if (distance < 1.0E-5F) {
            direction = swingLimitDirection(anchor, delta);
            distance = 0.0F;
        } else {
            direction = delta.normalize();
        }

        float correction = distance - targetDistance;
        // Already at length: only the velocity along the rope is cancelled, so the swing stays
        // tangential.
        if (Math.abs(correction) <= 1.0E-5F) {
            removeRopeRadialVelocity(anchor);
            return ContactResult.none();
        }

        // A stiffness clamped to zero switches the rope off for this iteration.
        float stiffness = ropeConstraintStiffness(settings.stiffness());
        if (stiffness <= 1.0E-5F) {
            return ContactResult.none();
        }

        // A point that is too close while resting on a contact is not pushed outward. Its motion
        // into the plane is removed instead, so the surface holds it rather than the rope shoving
        // it through.
        if (contact != null && contact.finite() && correction < 0.0F) {
            removeContactNormalVelocity(contact);
            return ContactResult.blocked(contact);
        }

        // direction is unit length, so next lies exactly ropeLength from the anchor.
        Vector3f next = new Vector3f(anchor).add(direction.mul(targetDistance));
        // Partial stiffness moves only part way. Example: stiffness 0.5 with a point 0.3 from the
        // anchor and a 0.2 rope gives a target at 0.25.
        if (stiffness < 1.0F) {
            next = new Vector3f(position).lerp(next, stiffness);
        }

        // A pull that would sink the point deeper into the current contact is refused.
        if (blockedByContact(contact, next)) {
            removeContactNormalVelocity(contact);
            return ContactResult.blocked(contact);
        }

        // The full correction is applied only with no contact. With a contact, each iteration
        // moves at most 0.008.
        applyRopeConstraintCorrection(next, anchor, contact == null);
        return ContactResult.none();
    }

    /**
     * Safety tether that recovers non-finite state by resetting, and pulls back a point that has
     * drifted more than HARD_TETHER_MULTIPLIER rope lengths from the anchor.
     */
    private ContactResult hardClamp(Vector3f anchor, CharmPhysicsSettings settings, ContactPlane contact) {
        if (!finite(position) || !finite(anchor)) {
            reset(anchor, settings);
            return ContactResult.none();
        }

        Vector3f delta = new Vector3f(position).sub(anchor);
        float distance = delta.length();
        float limit = settings.ropeLength() * HARD_TETHER_MULTIPLIER;
        if (distance <= limit) {
            return ContactResult.none();
        }

        Vector3f next;
        if (distance < 1.0E-5F) {
            next = new Vector3f(anchor);
        } else {
            next = new Vector3f(anchor).add(delta.normalize().mul(limit));
        }

        if (blockedByContact(contact, next)) {
            removeContactNormalVelocity(contact);
            return ContactResult.blocked(contact);
        }

        // Moves both positions, so the clamp does not add velocity.
        applyConstraintCorrection(next);
        return ContactResult.none();
    }

    private void applyConstraintCorrection(Vector3f next) {
        applyConstraintCorrection(next, Float.POSITIVE_INFINITY);
    }

    /**
     * Moves position and previousPosition together by the capped correction, so the implied
     * velocity is kept. Non-finite targets and moves under 1e-6 are ignored.
     */
    private void applyConstraintCorrection(Vector3f next, float maxLength) {
        if (!finite(next)) {
            return;
        }

        Vector3f correction = new Vector3f(next).sub(position);
        if (correction.lengthSquared() < 1.0E-12F) {
            return;
        }

        Vector3f limited = limitedCorrection(correction, maxLength);
        position.add(limited);
        previousPosition.add(limited);
    }

    /**
     * Moves only position, which changes the implied velocity. removeRopeRadialVelocity then
     * strips the radial part of that velocity, leaving only tangential swing.
     */
    private void applyRopeConstraintCorrection(Vector3f next, Vector3f anchor, boolean fullCorrection) {
        if (!finite(next)) {
            return;
        }

        Vector3f correction = new Vector3f(next).sub(position);
        if (correction.lengthSquared() < 1.0E-12F) {
            removeRopeRadialVelocity(anchor);
            return;
        }

        if (fullCorrection) {
            position.set(next);
        } else {
            position.add(limitedCorrection(correction, MAX_CONSTRAINT_CORRECTION_PER_ITERATION));
        }
        removeRopeRadialVelocity(anchor);
    }

    /**
     * Picks a direction for a degenerate rope, trying in order: the current offset, the last
     * motion, the previous offset from the anchor, and finally straight down.
     */
    private Vector3f swingLimitDirection(Vector3f anchor, Vector3f delta) {
        if (finite(delta) && delta.lengthSquared() > 1.0E-8F) {
            return new Vector3f(delta).normalize();
        }

        Vector3f motion = new Vector3f(position).sub(previousPosition);
        if (finite(motion) && motion.lengthSquared() > 1.0E-8F) {
            return motion.normalize();
        }

        Vector3f previousDelta = new Vector3f(previousPosition).sub(anchor);
        if (finite(previousDelta) && previousDelta.lengthSquared() > 1.0E-8F) {
            return previousDelta.normalize();
        }

        return new Vector3f(0.0F, -1.0F, 0.0F);
    }

    /**
     * Resolves one probe against an infinite plane through surfacePoint, keeping the probe at
     * least radius in front of it. minDot is chosen so that side(position) equals the probe's
     * distance minus radius. Example: point at the origin, normal +y, radius 0.02 and probe y 0.01
     * give an upward push of 0.01, with no cap.
     */
    private ContactResult solveSurface(Vector3f surfacePoint,
                                       Vector3f surfaceNormal,
                                       float radius,
                                       Vector3f collisionOffset) {
        if (!finite(position) || surfacePoint == null || surfaceNormal == null || !finite(surfacePoint)
                || !finite(surfaceNormal) || radius <= 0.0F || surfaceNormal.lengthSquared() < 1.0E-6F) {
            return ContactResult.none();
        }

        Vector3f probe = collisionProbe(collisionOffset);
        Vector3f normal = new Vector3f(surfaceNormal).normalize();
        float distance = new Vector3f(probe).sub(surfacePoint).dot(normal);
        if (distance >= radius) {
            return ContactResult.none();
        }

        Vector3f offset = safeCollisionOffset(collisionOffset);
        ContactPlane contact = new ContactPlane(normal, surfacePoint.dot(normal) + radius - offset.dot(normal));
        applyCollisionCorrection(normal.mul(radius - distance), contact);
        return ContactResult.contact(contact);
    }

    /**
     * Runs every probe against the plane, and the contact from the last probe that hit is the one
     * returned. Radius 0 or less disables surface collision.
     */
    private ContactResult solveSurfaces(Vector3f surfacePoint,
                                        Vector3f surfaceNormal,
                                        float surfaceRadius,
                                        List<CharmCollisionProbe> probes,
                                        ContactPlane contact) {
        if (surfaceRadius <= 0.0F) {
            return ContactResult.none();
        }

        ContactResult result = ContactResult.none();
        for (CharmCollisionProbe probe : probes) {
            ContactResult surfaceResult = solveSurface(surfacePoint, surfaceNormal, surfaceRadius, probe.offset());
            if (surfaceResult.contact() != null) {
                result = surfaceResult;
                contact = surfaceResult.contact();
            } else if (surfaceResult.blocked()) {
                result = surfaceResult;
            }
        }
        return result;
    }

    /**
     * Convenience form that wraps a bare offset and radius into a probe.
     */
    private ContactResult solveBoxes(List<CharmCollisionBox> boxes,
                                     float radius,
                                     Vector3f collisionOffset,
                                     ContactPlane contact) {
        return solveBoxes(boxes, new CharmCollisionProbe(collisionOffset, radius), contact);
    }

    /**
     * Resolves one probe against every box in list order. Each box sees the contact returned by
     * the previous hit, and the last hit is returned.
     */
    private ContactResult solveBoxes(List<CharmCollisionBox> boxes,
                                     CharmCollisionProbe probe,
                                     ContactPlane contact) {
        float radius = probe.radius();
        Vector3f collisionOffset = probe.offset();
        if (!finite(position) || boxes == null || boxes.isEmpty() || radius < 0.0F) {
            return ContactResult.none();
        }

        ContactResult result = ContactResult.none();
        float skin = boxContactSkin(radius);
        float sphereRadius = boxSphereContactRadius(radius);
        for (CharmCollisionBox box : boxes) {
            ContactResult boxResult = solveBox(box, skin, sphereRadius, collisionOffset, contact);
            if (boxResult.contact() != null) {
                result = boxResult;
                contact = boxResult.contact();
            }
        }
        return result;
    }

    /**
     * Falls back to a single centred zero-radius probe so the solvers always have a point to test.
     */
    private static List<CharmCollisionProbe> safeCollisionProbes(List<CharmCollisionProbe> probes) {
        if (probes == null || probes.isEmpty()) {
            return List.of(CharmCollisionProbe.centered(0.0F));
        }
        return probes.stream()
                .filter(probe -> probe != null
                        && finite(probe.offset())
                        && Float.isFinite(probe.radius())
                        && probe.radius() >= 0.0F)
                .toList();
    }

    /**
     * Scores every box/probe pair without moving anything, then resolves them from the lowest
     * score up. It stops at the first pair that produces a contact or a block, so each call moves
     * the point for at most one pair.
     */
    private ContactResult solveBoxes(List<CharmCollisionBox> boxes,
                                     List<CharmCollisionProbe> probes,
                                     ContactPlane contact) {
        if (!finite(position) || boxes == null || boxes.isEmpty() || probes == null || probes.isEmpty()) {
            return ContactResult.none();
        }

        // Only the best-scoring box/probe pair that produces a contact is resolved per pass
        List<BoxProbeCandidate> candidates = boxProbeCandidates(boxes, probes, contact);
        // solveBox re-runs the tests, since another probe may have moved the point since the pair
        // was scored.
        for (BoxProbeCandidate candidate : candidates) {
            ContactResult result = solveBox(
                    candidate.box(),
                    boxContactSkin(candidate.probe().radius()),
                    boxSphereContactRadius(candidate.probe().radius()),
                    candidate.probe().offset(),
                    contact);
            if (result.contact() != null || result.blocked()) {
                return result;
            }
        }
        return ContactResult.none();
    }

    /**
     * Builds all viable box/probe pairs and sorts them ascending, so the deepest penetration,
     * adjusted by agreement with the current contact, comes first. Non-finite scores are dropped.
     */
    private List<BoxProbeCandidate> boxProbeCandidates(List<CharmCollisionBox> boxes,
                                                      List<CharmCollisionProbe> probes,
                                                      ContactPlane contact) {
        List<BoxProbeCandidate> candidates = new ArrayList<>();
        for (CharmCollisionProbe probe : probes) {
            if (probe == null || !finite(probe.offset()) || probe.radius() < 0.0F) {
                continue;
            }

            float skin = boxContactSkin(probe.radius());
            float sphereRadius = boxSphereContactRadius(probe.radius());
            Vector3f offset = probe.offset();
            for (CharmCollisionBox box : boxes) {
                BoxProbeCandidate candidate = boxProbeContactCandidate(box, probe, skin, sphereRadius, offset, contact);
                if (candidate != null && Float.isFinite(candidate.score())) {
                    candidates.add(candidate);
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(BoxProbeCandidate::score));
        return candidates;
    }

    /**
     * Mirrors the three cases of solveBox without changing state. Swept crossings score
     * -sphereRadius - 0.004. A probe inside the box scores -(nearest face depth) - skin. A probe
     * within sphereRadius of the box and moving toward it scores distance - sphereRadius. All
     * other cases yield null.
     */
    private BoxProbeCandidate boxProbeContactCandidate(CharmCollisionBox box,
                                                       CharmCollisionProbe probeDefinition,
                                                       float skin,
                                                       float sphereRadius,
                                                       Vector3f offset,
                                                       ContactPlane contact) {
        if (box == null || !box.finite() || !finite(offset)) {
            return null;
        }

        Vector3f localProbe = box.localPosition(new Vector3f(position).add(offset));
        Vector3f previousProbe = box.localPosition(new Vector3f(previousPosition).add(offset));
        if (!finite(localProbe) || !finite(previousProbe)) {
            return null;
        }

        if (sphereRadius > 0.0F && sweptExpandedBoxFace(box, sphereRadius, previousProbe, localProbe) != null) {
            SweptFace face = sweptExpandedBoxFace(box, sphereRadius, previousProbe, localProbe);
            Vector3f normal = box.worldDirection(localFaceNormal(face.axis(), face.positive()));
            return new BoxProbeCandidate(box, probeDefinition,
                    adjustedContactScore(-sphereRadius - SWEPT_COLLISION_EXTRA_CORRECTION, normal, contact), normal);
        }

        if (box.containsLocal(localProbe)) {
            FaceAxis face = nearestFaceAxis(box, localProbe);
            Vector3f normal = box.worldDirection(localFaceNormal(face.axis(), face.positive()));
            return new BoxProbeCandidate(box, probeDefinition,
                    adjustedContactScore(-nearestFaceDepth(box, localProbe) - skin, normal, contact), normal);
        }

        if (sphereRadius <= 0.0F) {
            return null;
        }

        Vector3f closestLocal = new Vector3f(
                clamp(localProbe.x, box.min().x, box.max().x),
                clamp(localProbe.y, box.min().y, box.max().y),
                clamp(localProbe.z, box.min().z, box.max().z));
        Vector3f probe = new Vector3f(position).add(offset);
        Vector3f closestWorld = box.worldPosition(closestLocal);
        Vector3f delta = new Vector3f(probe).sub(closestWorld);
        float distance = delta.length();
        // Exact contact (distance under 1e-6) gives no normal, so that case is left to the
        // inside-box test.
        if (!Float.isFinite(distance) || distance >= sphereRadius || distance <= 1.0E-6F) {
            return null;
        }

        Vector3f normal = delta.mul(1.0F / distance);
        Vector3f velocity = new Vector3f(position).sub(previousPosition);
        // A probe that is not approaching the box is not scored, so resting or separating near
        // contacts add no candidates.
        if (velocity.dot(normal) >= -1.0E-6F) {
            return null;
        }

        return new BoxProbeCandidate(box, probeDefinition,
                adjustedContactScore(distance - sphereRadius, normal, contact), normal);
    }

    /**
     * Lower scores win. Example with score -0.01: a dot of 0.9 gives -0.028, a dot of 0.5 gives
     * -0.007, and any negative dot gives -0.004. Without a usable contact the score is unchanged.
     */
    private float adjustedContactScore(float score, Vector3f normal, ContactPlane contact) {
        if (contact == null || !contact.finite() || !finite(normal) || normal.lengthSquared() < 1.0E-8F) {
            return score;
        }
        // Prefer candidates whose normal agrees with the current contact
        Vector3f candidateNormal = new Vector3f(normal).normalize();
        float dot = candidateNormal.dot(contact.normal());
        if (dot >= CONTACT_NORMAL_REUSE_DOT) {
            return score - CONTACT_NORMAL_REUSE_BONUS;
        }
        if (dot >= 0.0F) {
            return score + CONTACT_NORMAL_SWITCH_PENALTY * (1.0F - dot);
        }
        return score + CONTACT_NORMAL_SWITCH_PENALTY;
    }

    /**
     * Tests one probe against one box in priority order: a swept crossing during this step, then
     * containment, then the near-box sphere. Only the first case that returns a contact is used.
     */
    private ContactResult solveBox(CharmCollisionBox box,
                                   float skin,
                                   float sphereRadius,
                                   Vector3f collisionOffset,
                                   ContactPlane contact) {
        if (box == null || !box.finite()) {
            return ContactResult.none();
        }

        Vector3f probe = collisionProbe(collisionOffset);
        Vector3f localProbe = box.localPosition(probe);
        Vector3f offset = safeCollisionOffset(collisionOffset);
        Vector3f previousProbe = box.localPosition(new Vector3f(previousPosition).add(offset));
        ContactResult sweptResult = solveSweptSphereBox(box, sphereRadius, offset, localProbe, previousProbe, contact);
        if (sweptResult.contact() != null) {
            return sweptResult;
        }

        if (box.containsLocal(localProbe)) {
            return pushFromInsideBox(box, skin, collisionOffset, localProbe, contact);
        }

        ContactResult sphereResult = solveSphereBox(box, sphereRadius, offset, localProbe, contact);
        if (sphereResult.contact() != null) {
            return sphereResult;
        }
        return ContactResult.none();
    }

    /**
     * Handles a probe that jumped across the box (grown by radius) within one step while both
     * endpoints stayed outside. It pushes the probe radius + 0.004 outside the face it crossed,
     * with no per-iteration cap.
     */
    private ContactResult solveSweptSphereBox(CharmCollisionBox box, float radius, Vector3f offset,
                                             Vector3f localProbe, Vector3f previousProbe, ContactPlane contact) {
        if (radius <= 0.0F || !finite(localProbe) || !finite(previousProbe)) {
            return ContactResult.none();
        }

        SweptFace face = sweptExpandedBoxFace(box, radius, previousProbe, localProbe);
        if (face == null) {
            return ContactResult.none();
        }

        // Passing radius plus margin as the skin makes faceCorrection place the probe that far
        // outside the face, on the side it came from.
        FaceCorrection correction = faceCorrection(box, radius + SWEPT_COLLISION_EXTRA_CORRECTION, offset,
                face.axis(), face.positive(), true);
        if (blockedByContact(contact, new Vector3f(position).add(correction.correction()))) {
            removeContactNormalVelocity(contact);
            return ContactResult.blocked(contact);
        }

        applyCollisionCorrection(correction.correction(), correction.contact(), Float.POSITIVE_INFINITY);
        return ContactResult.contact(correction.contact());
    }

    /**
     * Pushes a probe out of the sphere of given radius around the closest box point, but only when
     * the probe is moving toward the box. The plane makes side(position) zero once the gap equals
     * radius. Example: distance 0.01 with radius 0.03 wants 0.02 but moves 0.012 this iteration.
     */
    private ContactResult solveSphereBox(CharmCollisionBox box, float radius, Vector3f offset,
                                         Vector3f localProbe, ContactPlane contact) {
        if (radius <= 0.0F || !finite(localProbe)) {
            return ContactResult.none();
        }

        Vector3f closestLocal = new Vector3f(
                clamp(localProbe.x, box.min().x, box.max().x),
                clamp(localProbe.y, box.min().y, box.max().y),
                clamp(localProbe.z, box.min().z, box.max().z));
        Vector3f probe = new Vector3f(position).add(offset);
        Vector3f closestWorld = box.worldPosition(closestLocal);
        Vector3f delta = new Vector3f(probe).sub(closestWorld);
        float distance = delta.length();
        if (!Float.isFinite(distance) || distance >= radius || distance <= 1.0E-6F) {
            return ContactResult.none();
        }

        Vector3f normal = delta.mul(1.0F / distance);
        Vector3f velocity = new Vector3f(position).sub(previousPosition);
        if (velocity.dot(normal) >= -1.0E-6F) {
            return ContactResult.none();
        }

        Vector3f correction = new Vector3f(normal).mul(radius - distance);
        ContactPlane plane = new ContactPlane(normal, closestWorld.dot(normal) + radius - offset.dot(normal));
        if (blockedByContact(contact, new Vector3f(position).add(correction))) {
            removeContactNormalVelocity(contact);
            return ContactResult.blocked(contact);
        }

        applyCollisionCorrection(correction, plane, SPHERE_COLLISION_CORRECTION_PER_ITERATION);
        return ContactResult.contact(plane);
    }

    /**
     * Pushes a probe that is inside the box out through a chosen face. The probe counts as trapped
     * when it barely moved in box space and has no offset. A trapped probe whose previous step was
     * also trapped may use the faster depth-based limit.
     */
    private ContactResult pushFromInsideBox(CharmCollisionBox box, float skin, Vector3f collisionOffset,
                                            Vector3f localProbe, ContactPlane contact) {
        Vector3f offset = safeCollisionOffset(collisionOffset);
        Vector3f previousProbe = box.localPosition(new Vector3f(previousPosition).add(offset));
        boolean trappedContact = trappedContact(localProbe, previousProbe) && offset.lengthSquared() < 1.0E-8F;
        if (trappedContact) {
            currentStepTrappedBoxContact = true;
        }
        boolean fastCorrection = boxFastCorrectionArmed && trappedContact;
        // Choose the exit face: current contact, entry face, motion direction, offset direction, then nearest face
        FaceCorrection face = contactFaceCorrection(box, skin, offset, contact, localProbe);
        Vector3f correction = face == null ? null : face.correction();

        // Each fallback runs only when the one before found no face.
        if (correction == null) {
            face = entryFaceCorrection(box, skin, offset, localProbe, previousProbe);
            correction = face == null ? null : face.correction();
        }
        if (correction == null) {
            face = motionFaceCorrection(box, skin, offset, localProbe, previousProbe);
            correction = face == null ? null : face.correction();
        }
        if (correction == null) {
            face = offsetFaceCorrection(box, skin, offset);
            correction = face == null ? null : face.correction();
        }
        // nearestFaceCorrection never returns null, so face is always set after this block.
        if (correction == null) {
            face = nearestFaceCorrection(box, skin, offset, localProbe);
            if (fastCorrection) {
                face = face.withAcceleration();
            }
            correction = face.correction();
        } else if (fastCorrection && face.canAccelerate()) {
            face = face.withAcceleration();
            correction = face.correction();
        }

        // Fast correction uses the depth ramp. Offset probes use the ramp capped at 0.009, and all
        // other probes use 0.006 per iteration.
        float limit;
        if (face.fastCorrection()) {
            limit = boxCollisionCorrectionLimit(correction);
        } else if (offset.lengthSquared() > 1.0E-8F) {
            limit = Math.min(boxCollisionCorrectionLimit(correction), OFFSET_BOX_COLLISION_CORRECTION_PER_ITERATION);
        } else {
            limit = SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION;
        }

        applyCollisionCorrection(correction, face.contact(), limit);
        return ContactResult.contact(face.contact());
    }

    /**
     * Reuses the current contact's face so the push direction stays steady between iterations. The
     * contact normal, mapped into box axes, must be dominated by one axis (at least 0.75). That
     * face must not be more than 0.026 deeper than the nearest face. Example: nearest depth 0.01
     * and contact-face depth 0.05 exceed 0.036, so the face is rejected.
     */
    private FaceCorrection contactFaceCorrection(CharmCollisionBox box, float skin, Vector3f offset,
                                                 ContactPlane contact, Vector3f probe) {
        if (contact == null || !contact.finite()) {
            return null;
        }

        Vector3f normal = box.localDirection(contact.normal());
        if (!finite(normal) || normal.lengthSquared() < 1.0E-8F) {
            return null;
        }
        normal.normalize();

        float absX = Math.abs(normal.x);
        float absY = Math.abs(normal.y);
        float absZ = Math.abs(normal.z);
        int axis = 0;
        float component = normal.x;
        float best = absX;
        if (absY > best) {
            axis = 1;
            component = normal.y;
            best = absY;
        }
        if (absZ > best) {
            axis = 2;
            component = normal.z;
            best = absZ;
        }
        if (best < 0.75F) {
            return null;
        }

        boolean positive = component > 0.0F;
        float selectedDepth = faceDepth(box, probe, axis, positive);
        float nearestDepth = nearestFaceDepth(box, probe);
        if (Float.isFinite(selectedDepth) && Float.isFinite(nearestDepth)
                && selectedDepth > nearestDepth + CONTACT_FACE_REUSE_MARGIN) {
            return null;
        }

        return faceCorrection(box, skin, offset, axis, positive, true);
    }

    /**
     * When the probe started outside the box, finds the face it crossed to get in. Across the six
     * face planes it keeps the crossing with the largest t, because with slab logic the last plane
     * crossed is the real entry.
     */
    private FaceCorrection entryFaceCorrection(CharmCollisionBox box, float skin, Vector3f offset,
                                               Vector3f probe, Vector3f previousProbe) {
        if (!finite(previousProbe) || box.containsLocal(previousProbe)) {
            return null;
        }

        Vector3f motion = new Vector3f(probe).sub(previousProbe);
        if (motion.lengthSquared() < 1.0E-10F) {
            return null;
        }

        EntryFace best = null;
        best = crossedEntryFace(best, previousProbe.x, probe.x, motion.x, box.min().x, 0, false);
        best = crossedEntryFace(best, previousProbe.x, probe.x, motion.x, box.max().x, 0, true);
        best = crossedEntryFace(best, previousProbe.y, probe.y, motion.y, box.min().y, 1, false);
        best = crossedEntryFace(best, previousProbe.y, probe.y, motion.y, box.max().y, 1, true);
        best = crossedEntryFace(best, previousProbe.z, probe.z, motion.z, box.min().z, 2, false);
        best = crossedEntryFace(best, previousProbe.z, probe.z, motion.z, box.max().z, 2, true);

        if (best == null) {
            return null;
        }
        return faceCorrection(box, skin, offset, best.axis(), best.positive());
    }

    /**
     * A positive face counts only when the probe moved from above max to at or below it, and a
     * negative face only when it moved from below min to at or above it. Example: x going from 1.2
     * to 0.9 past max 1.0 gives t = (1.0 - 1.2) / -0.3 ≈ 0.667.
     */
    private EntryFace crossedEntryFace(EntryFace best, float previous, float current, float motion,
                                       float plane, int axis, boolean positive) {
        if (Math.abs(motion) < 1.0E-8F) {
            return best;
        }
        if (positive) {
            if (!(previous > plane && current <= plane)) {
                return best;
            }
        } else if (!(previous < plane && current >= plane)) {
            return best;
        }

        float t = (plane - previous) / motion;
        if (t < -0.00001F || t > 1.00001F || !Float.isFinite(t)) {
            return best;
        }
        if (best == null || t > best.t()) {
            return new EntryFace(axis, positive, t);
        }
        return best;
    }

    /**
     * Uses the dominant axis of the box-space motion and picks the face opposite to the motion,
     * pushing the probe back the way it came. Downward y motion selects the max-y face.
     */
    private FaceCorrection motionFaceCorrection(CharmCollisionBox box, float skin, Vector3f offset,
                                                Vector3f probe, Vector3f previousProbe) {
        if (!finite(previousProbe)) {
            return null;
        }

        Vector3f motion = new Vector3f(probe).sub(previousProbe);
        float absX = Math.abs(motion.x);
        float absY = Math.abs(motion.y);
        float absZ = Math.abs(motion.z);
        if (absX < 1.0E-8F && absY < 1.0E-8F && absZ < 1.0E-8F) {
            return null;
        }

        int axis = 0;
        float component = motion.x;
        float best = absX;
        if (absY > best) {
            axis = 1;
            component = motion.y;
            best = absY;
        }
        if (absZ > best) {
            axis = 2;
            component = motion.z;
        }
        return faceCorrection(box, skin, offset, axis, component < 0.0F);
    }

    /**
     * Picks the face on the side of the offset's dominant box-space axis. A probe offset toward +x
     * leaves through the max-x face.
     */
    private FaceCorrection offsetFaceCorrection(CharmCollisionBox box, float skin, Vector3f offset) {
        Vector3f localOffset = box.localDirection(offset);
        if (!finite(localOffset) || localOffset.lengthSquared() < 1.0E-8F) {
            return null;
        }

        float absX = Math.abs(localOffset.x);
        float absY = Math.abs(localOffset.y);
        float absZ = Math.abs(localOffset.z);
        int axis = 0;
        float component = localOffset.x;
        float best = absX;
        if (absY > best) {
            axis = 1;
            component = localOffset.y;
            best = absY;
        }
        if (absZ > best) {
            axis = 2;
            component = localOffset.z;
        }
        return faceCorrection(box, skin, offset, axis, component > 0.0F);
    }

    private FaceCorrection nearestFaceCorrection(CharmCollisionBox box, float skin, Vector3f offset, Vector3f probe) {
        FaceAxis face = nearestFaceAxis(box, probe);
        return faceCorrection(box, skin, offset, face.axis(), face.positive(), true);
    }

    /**
     * Returns the face closest to the probe. Ties go to the first face checked, in the order
     * min-x, max-x, min-y, max-y, min-z, max-z.
     */
    private FaceAxis nearestFaceAxis(CharmCollisionBox box, Vector3f probe) {
        float minX = Math.abs(probe.x - box.min().x);
        float maxX = Math.abs(box.max().x - probe.x);
        float minY = Math.abs(probe.y - box.min().y);
        float maxY = Math.abs(box.max().y - probe.y);
        float minZ = Math.abs(probe.z - box.min().z);
        float maxZ = Math.abs(box.max().z - probe.z);

        float best = minX;
        int axis = 0;
        boolean positive = false;
        if (maxX < best) {
            best = maxX;
            positive = true;
        }
        if (minY < best) {
            best = minY;
            axis = 1;
            positive = false;
        }
        if (maxY < best) {
            best = maxY;
            axis = 1;
            positive = true;
        }
        if (minZ < best) {
            best = minZ;
            axis = 2;
            positive = false;
        }
        if (maxZ < best) {
            axis = 2;
            positive = true;
        }
        return new FaceAxis(axis, positive);
    }

    /**
     * Unit normal of a face in box space. axis values 0, 1 and 2 stand for x, y and z.
     */
    private static Vector3f localFaceNormal(int axis, boolean positive) {
        Vector3f normal = new Vector3f();
        if (axis == 0) {
            normal.x = positive ? 1.0F : -1.0F;
        } else if (axis == 1) {
            normal.y = positive ? 1.0F : -1.0F;
        } else {
            normal.z = positive ? 1.0F : -1.0F;
        }
        return normal;
    }

    private FaceCorrection faceCorrection(CharmCollisionBox box, float skin, Vector3f offset,
                                          int axis, boolean positive) {
        return faceCorrection(box, skin, offset, axis, positive, false);
    }

    /**
     * The target keeps the probe's other two local coordinates and puts it one skin outside the
     * chosen face. The contact plane passes through the face point under the probe, shifted back
     * by the offset like the target, so side(position) measures the probe.
     */
    private FaceCorrection faceCorrection(CharmCollisionBox box, float skin, Vector3f offset,
                                          int axis, boolean positive, boolean canAccelerate) {
        // The probe is recomputed from the current position, because earlier corrections in this
        // step may have moved it.
        Vector3f localProbe = box.localPosition(new Vector3f(position).add(offset));
        Vector3f localNext = new Vector3f(localProbe);
        Vector3f localSurface = new Vector3f(localProbe);
        Vector3f localNormal = new Vector3f();
        if (axis == 0) {
            float surface = positive ? box.max().x : box.min().x;
            localSurface.x = surface;
            localNext.x = surface + (positive ? skin : -skin);
            localNormal.x = positive ? 1.0F : -1.0F;
        } else if (axis == 1) {
            float surface = positive ? box.max().y : box.min().y;
            localSurface.y = surface;
            localNext.y = surface + (positive ? skin : -skin);
            localNormal.y = positive ? 1.0F : -1.0F;
        } else {
            float surface = positive ? box.max().z : box.min().z;
            localSurface.z = surface;
            localNext.z = surface + (positive ? skin : -skin);
            localNormal.z = positive ? 1.0F : -1.0F;
        }

        Vector3f targetProbe = box.worldPosition(localNext);
        Vector3f surfaceProbe = box.worldPosition(localSurface);
        Vector3f targetPosition = targetProbe.sub(offset);
        Vector3f worldNormal = box.worldDirection(localNormal);
        if (worldNormal.lengthSquared() > 1.0E-8F) {
            worldNormal.normalize();
        }
        // The correction is the full move to the target with no cap; callers limit it.
        // fastCorrection always starts false and only withAcceleration sets it.
        return new FaceCorrection(targetPosition.sub(position),
                new ContactPlane(worldNormal, surfaceProbe.sub(offset).dot(worldNormal)),
                false,
                canAccelerate);
    }

    private void applyCollisionCorrection(Vector3f correction, ContactPlane contact) {
        applyCollisionCorrection(correction, contact, Float.POSITIVE_INFINITY);
    }

    /**
     * Shifts both positions so the push adds no velocity, then removes any remaining velocity into
     * the contact. A non-positive or infinite maxLength applies the whole correction.
     */
    private void applyCollisionCorrection(Vector3f correction, ContactPlane contact, float maxLength) {
        if (!finite(correction) || correction.lengthSquared() < 1.0E-12F) {
            return;
        }

        Vector3f limited = limitedCorrection(correction, maxLength);
        position.add(limited);
        previousPosition.add(limited);
        removeContactNormalVelocity(contact);
    }

    /**
     * Returns the stored plane only while the point is still within the memory window, and forgets
     * it otherwise. This keeps a surface left far behind from blocking the rope.
     */
    private ContactPlane rememberedContactPlane() {
        if (!rememberedContact || rememberedContactNormal.lengthSquared() < 1.0E-6F) {
            return null;
        }

        ContactPlane contact = new ContactPlane(new Vector3f(rememberedContactNormal), rememberedContactMinDot);
        float separation = contact.side(position);
        if (separation < -CONTACT_PENETRATION_MEMORY_DISTANCE || separation > CONTACT_MEMORY_DISTANCE) {
            rememberedContact = false;
            return null;
        }
        return contact;
    }

    /**
     * Stores the plane only if the point ends the step within the memory window. Otherwise, or
     * when there is no contact, memory is cleared.
     */
    private void rememberContact(ContactPlane contact) {
        if (contact == null || !contact.finite()) {
            rememberedContact = false;
            return;
        }

        float separation = contact.side(position);
        if (separation < -CONTACT_PENETRATION_MEMORY_DISTANCE || separation > CONTACT_MEMORY_DISTANCE) {
            rememberedContact = false;
            return;
        }

        rememberedContactNormal.set(contact.normal());
        rememberedContactMinDot = contact.minDot();
        rememberedContact = true;
    }

    /**
     * A move counts as blocked when the point currently sits near the plane (side between -0.06
     * and 0.015) and the candidate would end up more than 1e-4 deeper. Example: currentSide 0.005
     * and candidateSide -0.002 are blocked.
     */
    private boolean blockedByContact(ContactPlane contact, Vector3f candidate) {
        if (contact == null || !contact.finite() || !finite(candidate)) {
            return false;
        }

        float currentSide = contact.side(position);
        float candidateSide = contact.side(candidate);
        return currentSide <= CONTACT_MEMORY_DISTANCE
                && currentSide >= -CONTACT_PENETRATION_MEMORY_DISTANCE
                && candidateSide < currentSide - CONTACT_EPSILON;
    }

    /**
     * Moving previousPosition by normal * v·n cancels only the normal part of the velocity.
     * Example: v·n = -0.01 becomes 0. Motion away from the plane, and motion along it, are kept.
     */
    private void removeContactNormalVelocity(ContactPlane contact) {
        if (contact == null || !contact.finite()) {
            return;
        }

        Vector3f velocity = new Vector3f(position).sub(previousPosition);
        float normalVelocity = velocity.dot(contact.normal());
        if (normalVelocity >= -1.0E-8F) {
            return;
        }

        previousPosition.add(new Vector3f(contact.normal()).mul(normalVelocity));
    }

    /**
     * Unlike the contact version, this cancels radial motion in both directions, so the rope
     * neither stretches nor slackens through momentum.
     */
    private void removeRopeRadialVelocity(Vector3f anchor) {
        if (!finite(anchor) || !finite(position) || !finite(previousPosition)) {
            return;
        }

        Vector3f normal = new Vector3f(position).sub(anchor);
        if (normal.lengthSquared() < 1.0E-8F) {
            return;
        }
        normal.normalize();

        Vector3f velocity = new Vector3f(position).sub(previousPosition);
        float radialVelocity = velocity.dot(normal);
        if (Math.abs(radialVelocity) < 1.0E-8F) {
            return;
        }

        previousPosition.add(normal.mul(radialVelocity));
    }

    /**
     * Returns a copy, scaled down to maxLength if it is longer. A non-finite or non-positive
     * maxLength means no limit.
     */
    private static Vector3f limitedCorrection(Vector3f correction, float maxLength) {
        Vector3f limited = new Vector3f(correction);
        if (!Float.isFinite(maxLength) || maxLength <= 0.0F) {
            return limited;
        }

        float length = limited.length();
        if (length > maxLength) {
            limited.mul(maxLength / length);
        }
        return limited;
    }

    /**
     * Correction lengths up to 0.024 get 0.006. Longer ones ramp linearly to 0.014 at 0.085 and
     * stay there. Example: 0.0545 sits halfway and gets 0.010.
     */
    private static float boxCollisionCorrectionLimit(Vector3f correction) {
        if (!finite(correction)) {
            return SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION;
        }

        float length = correction.length();
        if (length <= DEEP_BOX_COLLISION_START) {
            return SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION;
        }

        // Deeper penetrations are allowed larger per-iteration corrections
        float t = clamp((length - DEEP_BOX_COLLISION_START) / (DEEP_BOX_COLLISION_FULL - DEEP_BOX_COLLISION_START),
                0.0F, 1.0F);
        return SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION
                + (DEEP_BOX_COLLISION_CORRECTION_PER_ITERATION - SHALLOW_BOX_COLLISION_CORRECTION_PER_ITERATION) * t;
    }

    /**
     * Inward distance from the probe to one face. It is positive inside the box and grows the
     * farther the probe is from that face.
     */
    private static float faceDepth(CharmCollisionBox box, Vector3f probe, int axis, boolean positive) {
        if (box == null || probe == null) {
            return Float.POSITIVE_INFINITY;
        }
        if (axis == 0) {
            return positive ? box.max().x - probe.x : probe.x - box.min().x;
        }
        if (axis == 1) {
            return positive ? box.max().y - probe.y : probe.y - box.min().y;
        }
        return positive ? box.max().z - probe.z : probe.z - box.min().z;
    }

    /**
     * Smallest of the six face depths, which is how far the probe must travel to leave the box by
     * the quickest route.
     */
    private static float nearestFaceDepth(CharmCollisionBox box, Vector3f probe) {
        if (box == null || probe == null) {
            return Float.POSITIVE_INFINITY;
        }
        float nearest = faceDepth(box, probe, 0, false);
        nearest = Math.min(nearest, faceDepth(box, probe, 0, true));
        nearest = Math.min(nearest, faceDepth(box, probe, 1, false));
        nearest = Math.min(nearest, faceDepth(box, probe, 1, true));
        nearest = Math.min(nearest, faceDepth(box, probe, 2, false));
        return Math.min(nearest, faceDepth(box, probe, 2, true));
    }

    /**
     * Both points are in box space, so the box moving with the probe still counts as trapped.
     */
    private static boolean trappedContact(Vector3f probe, Vector3f previousProbe) {
        return finite(probe)
                && finite(previousProbe)
                && probe.distanceSquared(previousProbe) <= TRAPPED_CONTACT_MOTION * TRAPPED_CONTACT_MOTION;
    }

    /**
     * Example: radius 0.03 gives 0.0036, radius 0.1 is capped at 0.006, and radius 0 or a
     * non-finite radius gives 1e-4.
     */
    private static float boxContactSkin(float radius) {
        if (!Float.isFinite(radius) || radius <= 0.0F) {
            return CONTACT_EPSILON;
        }
        return Math.min(radius * BOX_CONTACT_SKIN_MULTIPLIER, MAX_BOX_CONTACT_SKIN);
    }

    /**
     * Example: radius 0.03 gives 0.0216, radius 0.005 is raised to 0.006, and radius 0.1 is capped
     * at 0.04. Radius 0 returns 0, which disables the swept and sphere tests.
     */
    private static float boxSphereContactRadius(float radius) {
        if (!Float.isFinite(radius) || radius <= 0.0F) {
            return 0.0F;
        }
        return clamp(radius * SPHERE_CONTACT_RADIUS_MULTIPLIER,
                MIN_SPHERE_CONTACT_RADIUS,
                MAX_SPHERE_CONTACT_RADIUS);
    }

    // Slab test of the probe's motion segment against the box grown by the radius
    private static SweptFace sweptExpandedBoxFace(CharmCollisionBox box, float radius,
                                                  Vector3f previous, Vector3f current) {
        // If either endpoint is already inside the grown box, the inside or sphere paths handle
        // it, so this test only catches clean jumps across.
        Vector3f min = new Vector3f(box.min()).sub(radius, radius, radius);
        Vector3f max = new Vector3f(box.max()).add(radius, radius, radius);
        if (insideExpanded(previous, min, max) || insideExpanded(current, min, max)) {
            return null;
        }

        float tMin = 0.0F;
        float tMax = 1.0F;
        int hitAxis = -1;
        boolean hitPositive = false;
        Vector3f motion = new Vector3f(current).sub(previous);
        for (int axis = 0; axis < 3; axis++) {
            float origin = component(previous, axis);
            float direction = component(motion, axis);
            float minValue = component(min, axis);
            float maxValue = component(max, axis);
            // Motion parallel to this axis can only hit if the start already lies within the slab.
            if (Math.abs(direction) < SWEEP_EPSILON) {
                if (origin < minValue || origin > maxValue) {
                    return null;
                }
                continue;
            }

            float invDirection = 1.0F / direction;
            float t1 = (minValue - origin) * invDirection;
            float t2 = (maxValue - origin) * invDirection;
            boolean positive = false;
            // A swap means the motion runs toward negative values, so the entry happens at the max
            // plane and the hit face is the positive one.
            if (t1 > t2) {
                float swap = t1;
                t1 = t2;
                t2 = swap;
                positive = true;
            }
            if (t1 > tMin) {
                tMin = t1;
                hitAxis = axis;
                hitPositive = positive;
            }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) {
                return null;
            }
        }

        // A hit needs an axis that set the entry time, and that entry time must fall within this
        // step's motion, with a small tolerance.
        if (hitAxis < 0 || tMin < -0.00001F || tMin > 1.00001F) {
            return null;
        }
        return new SweptFace(hitAxis, hitPositive);
    }

    private static boolean insideExpanded(Vector3f point, Vector3f min, Vector3f max) {
        return point.x >= min.x && point.x <= max.x
                && point.y >= min.y && point.y <= max.y
                && point.z >= min.z && point.z <= max.z;
    }

    private static float component(Vector3f vector, int axis) {
        if (axis == 0) {
            return vector.x;
        }
        if (axis == 1) {
            return vector.y;
        }
        return vector.z;
    }

    /**
     * World position of a probe, with non-finite or null offsets treated as zero.
     */
    private Vector3f collisionProbe(Vector3f collisionOffset) {
        return new Vector3f(position).add(safeCollisionOffset(collisionOffset));
    }

    private static Vector3f safeCollisionOffset(Vector3f collisionOffset) {
        if (collisionOffset == null || !finite(collisionOffset)) {
            return new Vector3f();
        }
        return new Vector3f(collisionOffset);
    }

    private static boolean finite(Vector3f value) {
        return Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }

    private static float clampedDelta(float deltaSeconds) {
        return Math.max(MIN_DELTA_SECONDS, Math.min(deltaSeconds, MAX_DELTA_SECONDS));
    }

    /**
     * Converts per-0.05 s damping into the retention factor for one step. Example: damping 0.1
     * gives 0.9 at dt 0.05 and about 0.949 at dt 0.025. Damping of 1 or more stops all motion, and
     * negative damping keeps all of it.
     */
    public static float velocityRetention(float damping, float deltaSeconds) {
        float baseRetention = clamp(1.0F - damping, 0.0F, 1.0F);
        float normalizedStep = clampedDelta(deltaSeconds) / DAMPING_REFERENCE_DELTA_SECONDS;
        return (float) Math.pow(baseRetention, normalizedStep);
    }

    /**
     * Stiffness is limited to [0, 1]. At 1 the rope snaps fully to length each iteration, and at 0
     * it is off.
     */
    private static float ropeConstraintStiffness(float stiffness) {
        return clamp(stiffness, 0.0F, 1.0F);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Plane n·p = minDot with a unit normal. side is positive on the normal's side and negative
     * when penetrating. The constructor copies the normal so later changes to the caller's vector
     * do not move the plane.
     */
    private record ContactPlane(Vector3f normal, float minDot) {
        private ContactPlane {
            normal = new Vector3f(normal);
            if (normal.lengthSquared() > 1.0E-6F) {
                normal.normalize();
            }
        }

        float side(Vector3f point) {
            return new Vector3f(point).dot(normal) - minDot;
        }

        /**
         * A near-zero normal marks the plane as unusable, and every solver then ignores it.
         */
        boolean finite() {
            return CharmPhysicsState.finite(normal)
                    && Float.isFinite(minDot)
                    && normal.lengthSquared() > 1.0E-6F;
        }
    }

    /**
     * contact without blocked means a solver produced or refreshed a plane. blocked carries the
     * incoming contact unchanged after a move into it was refused. none means nothing happened.
     */
    private record ContactResult(ContactPlane contact, boolean blocked) {
        private static ContactResult none() {
            return new ContactResult(null, false);
        }

        private static ContactResult contact(ContactPlane contact) {
            return new ContactResult(contact, false);
        }

        private static ContactResult blocked(ContactPlane contact) {
            return new ContactResult(contact, true);
        }

        private ContactPlane contactOr(ContactPlane fallback) {
            return contact == null ? fallback : contact;
        }
    }

    /**
     * Lower score means deeper or more preferred, and is resolved first. The normal is copied.
     */
    private record BoxProbeCandidate(CharmCollisionBox box, CharmCollisionProbe probe, float score, Vector3f normal) {
        private BoxProbeCandidate {
            normal = normal == null ? new Vector3f() : new Vector3f(normal);
        }
    }

    /**
     * fastCorrection selects the depth ramp limit in pushFromInsideBox, and canAccelerate records
     * whether withAcceleration may be applied to this face.
     */
    private record FaceCorrection(Vector3f correction, ContactPlane contact,
                                  boolean fastCorrection, boolean canAccelerate) {
        private FaceCorrection(Vector3f correction, ContactPlane contact) {
            this(correction, contact, false, false);
        }

        private FaceCorrection {
            correction = new Vector3f(correction);
        }

        private FaceCorrection withAcceleration() {
            return new FaceCorrection(correction, contact, true, canAccelerate);
        }
    }

    /**
     * t is the fraction of this step's motion at which the face plane was crossed.
     */
    private record EntryFace(int axis, boolean positive, float t) {
    }

    private record SweptFace(int axis, boolean positive) {
    }

    private record FaceAxis(int axis, boolean positive) {
    }
}
