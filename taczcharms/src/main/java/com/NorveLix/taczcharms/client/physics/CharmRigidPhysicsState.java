/*
 * Simulates one point mass hanging from a moving anchor on a rope that can go slack, and keeps it
 * out of oriented boxes and convex compound shapes. Each frame, step splits the clamped delta into
 * substeps. Each substep damps and accelerates the velocity, integrates, enforces the rope, runs
 * one swept-entry pass, then repeats contact generation and solving. It then enforces the rope
 * again and remembers the contacts so the next substep can prefer the same faces. The visual
 * position trails the physics position once per frame. anchorInertialAcceleration and
 * contactTwistBias are separate queries that share state only through contactTorqueBias.
 */
package com.NorveLix.taczcharms.client.physics;

import com.NorveLix.taczcharms.client.physics.convex.CompoundCollision;
import com.NorveLix.taczcharms.client.physics.convex.CompoundConvexShape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Deterministic pendulum body with local speculative contacts.
 */
public final class CharmRigidPhysicsState
{
    /**
     * Frame deltas are clamped into this range by clampedDelta, so a 0.2 s hitch is simulated as
     * only 0.05 s rather than one large unstable step.
     */
    private static final float MAX_DELTA_SECONDS = 0.05F;
    private static final float MIN_DELTA_SECONDS = 0.001F;
    /**
     * Caps substep length; together with MAX_SUBSTEPS a clamped 0.04 s frame becomes ceil(0.04 *
     * 60) = 3 substeps of about 0.0133 s.
     */
    private static final float MAX_SUBSTEP_SECONDS = 1.0F / 60.0F;
    private static final int MAX_SUBSTEPS = 4;
    /**
     * Penetration up to this depth gets no positional push in solveContacts; it also forms part of
     * the margin for keeping a warm face.
     */
    private static final float CONTACT_SLOP = 0.0032F;
    /**
     * Added to SWEEP_SURFACE_SLOP, this gives the fixed penetration 0.00115 for sweep-detected
     * contacts, which is below CONTACT_SLOP, so those contacts change velocity but never push
     * position.
     */
    private static final float SPECULATIVE_CONTACT_MARGIN = 0.0008F;
    /**
     * Serves three roles: the offset along the normal after a swept snap, the amount the sweep
     * time is backed off in contact(), and the depth tolerance for keeping last substep's face.
     */
    private static final float WARM_NORMAL_BIAS = 0.00035F;
    // Fraction of measured penetration to remove per position step; the max correction below caps it.
    private static final float POSITION_CORRECTION_RATIO = 0.26F;
    /**
     * Correction ratio at the shallow edge of the soft zone; positionCorrectionRatio blends it up
     * to POSITION_CORRECTION_RATIO as penetration reaches SOFT_CONTACT_ZONE.
     */
    private static final float SOFT_POSITION_CORRECTION_RATIO = 0.07F;
    private static final float SOFT_CONTACT_ZONE = 0.006F;
    private static final float MAX_POSITION_CORRECTION = 0.0038F;
    private static final int MAX_CONTACTS = 1;
    /**
     * Upper bound on settings.solverIterations(); the lower bound is 1.
     */
    private static final int MAX_CONTACT_SOLVER_ITERATIONS = 3;
    private static final float SWEEP_SURFACE_SLOP = 0.00035F;
    /**
     * Friction scales the normal pressure into the largest tangential speed removed per contact
     * solve.
     */
    private static final float FRICTION = 0.012F;
    /**
     * Pressure coupling converts penetration into a sideways push along the contact offset, capped
     * at MAX_TANGENTIAL_PRESSURE_DELTA per solve.
     */
    private static final float TANGENTIAL_PRESSURE_COUPLING = 0.14F;
    private static final float MAX_TANGENTIAL_PRESSURE_DELTA = 0.009F;
    private static final float CONTACT_PRESSURE_TWIST_GAIN = 0.42F;
    /**
     * Restitution for fresh discrete contacts; warm contacts use 0.189 in solveContacts, and swept
     * snaps use CCD_RESTITUTION.
     */
    private static final float CONTACT_RESTITUTION = 0.42F;
    private static final float CCD_RESTITUTION = 0.48F;
    /**
     * Inward speeds slower than this are stopped without any bounce, whatever the restitution.
     */
    private static final float MIN_BOUNCE_SPEED = 0.08F;
    /**
     * Inward normal speed smaller than this is treated as resting, and solveContacts applies no
     * normal impulse.
     */
    private static final float RESTING_INWARD_SPEED_SLOP = 0.012F;
    /**
     * Visual smoothing: gaps inside the deadband are left alone, and each frame the visual point
     * closes this ratio of the remaining gap.
     */
    private static final float VISUAL_DEADBAND = 0.00045F;
    private static final float VISUAL_CATCHUP_RATIO = 0.34F;
    /**
     * Gain, per-solve decay and length cap for contactTorqueBias, which contactTwistBias projects
     * onto the rope axis.
     */
    private static final float CONTACT_TORQUE_GAIN = 5.8F;
    private static final float CONTACT_TORQUE_DECAY = 0.68F;
    private static final float MAX_CONTACT_TORQUE_BIAS = 0.46F;

    /**
     * Cap on the magnitude of the finite-difference anchor acceleration; returned results are
     * capped at this plus ANCHOR_STOP_SHOCK_MAX.
     */
    private static final float MAX_ANCHOR_INERTIA = 44.0F;
    /**
     * An abrupt anchor stop feeds the shock vector with this gain. The shock then decays by
     * ANCHOR_STOP_SHOCK_DECAY on each call, so a stop keeps acting over several frames.
     */
    private static final float ANCHOR_STOP_SHOCK_GAIN = 0.38F;
    private static final float ANCHOR_STOP_SHOCK_DECAY = 0.38F;
    private static final float ANCHOR_STOP_SHOCK_MAX = 24.0F;
    private static final float ANCHOR_STOP_SHOCK_THRESHOLD = 10.0F;

    /**
     * Current simulated mass position in world space.
     */
    private final Vector3f position = new Vector3f();
    /**
     * Position at the start of the current substep, used as the start of every swept test. Swept
     * snaps set it equal to position.
     */
    private final Vector3f previousPosition = new Vector3f();
    /**
     * Smoothed copy of position returned by renderPosition.
     */
    private final Vector3f visualPosition = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    /**
     * Anchor position and velocity from the previous anchorInertialAcceleration call, used for its
     * second finite difference.
     */
    private final Vector3f previousAnchor = new Vector3f();
    private final Vector3f previousAnchorVelocity = new Vector3f();
    private final Vector3f anchorInertiaShock = new Vector3f();
    private final Vector3f contactTorqueBias = new Vector3f();
    private final Vector3f smoothedAcceleration = new Vector3f();
    /**
     * Contact keys and normals from the last substep; contact() marks a repeated key as warm, and
     * warmFace reuses its normal.
     */
    private final List<ContactKey> warmContacts = new ArrayList<>();
    private final Map<ContactKey, Vector3f> warmNormals = new HashMap<>();

    private boolean initialized;
    private boolean visualInitialized;
    private boolean anchorPositionInitialized;
    private boolean anchorVelocityInitialized;

    /**
     * Returns a copy, so callers cannot move the body by mutating the result.
     */
    public Vector3f position()
    {
        return new Vector3f(this.position);
    }

    /**
     * Falls back to the raw position until a visual position exists.
     */
    public Vector3f renderPosition()
    {
        return new Vector3f(this.visualInitialized ? this.visualPosition : this.position);
    }

    public boolean initialized()
    {
        return this.initialized;
    }

    /**
     * Puts the body at initialPosition, falling back to the anchor and then to the origin if that
     * is not finite. It clears motion, smoothing and warm contacts. Anchor tracking is left
     * untouched.
     */
    public void reset(final Vector3f anchor, final Vector3f initialPosition)
    {
        this.position.set(safe(initialPosition, anchor));
        this.previousPosition.set(this.position);
        this.visualPosition.set(this.position);
        this.velocity.zero();
        this.contactTorqueBias.zero();
        this.smoothedAcceleration.zero();
        this.warmContacts.clear();
        this.warmNormals.clear();
        this.initialized = true;
        this.visualInitialized = true;
    }

    /**
     * Convenience overload with no convex compound and no gun shape, so only probe-versus-box
     * contacts are generated.
     */
    public void step(final Vector3f anchor,
                     final Vector3f initialPosition,
                     final Vector3f totalAcceleration,
                     final CharmPhysicsSettings settings,
                     final float deltaSeconds,
                     final List<CharmCollisionProbe> probes,
                     final List<CharmCollisionBox> boxes)
    {
        step(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, probes, boxes, null);
    }

    /**
     * Overload without a gun shape; a given compound is then tested against the boxes.
     */
    public void step(final Vector3f anchor,
                     final Vector3f initialPosition,
                     final Vector3f totalAcceleration,
                     final CharmPhysicsSettings settings,
                     final float deltaSeconds,
                     final List<CharmCollisionProbe> probes,
                     final List<CharmCollisionBox> boxes,
                     final CharmCollisionCompound compound)
    {
        step(anchor, initialPosition, totalAcceleration, settings, deltaSeconds, probes, boxes, compound, null);
    }

    /**
     * Advances the simulation by one frame. The first call, and any call with a non-finite anchor
     * or initial position, only resets and does not move the body. settings is read on every
     * substep and must not be null.
     */
    public void step(final Vector3f anchor,
                     final Vector3f initialPosition,
                     final Vector3f totalAcceleration,
                     final CharmPhysicsSettings settings,
                     final float deltaSeconds,
                     final List<CharmCollisionProbe> probes,
                     final List<CharmCollisionBox> boxes,
                     final CharmCollisionCompound compound,
                     final CompoundConvexShape gunCompound)
    {
        final float dt = clampedDelta(deltaSeconds);
        if(!this.initialized || !finite(anchor) || !finite(initialPosition))
        {
            this.reset(anchor, initialPosition);
            return;
        }

        // Example: dt 0.03 gives ceil(1.8) = 2 substeps of 0.015 s each. The clamp keeps the count
        // between 1 and 4.
        final int substeps = Math.max(1, Math.min(MAX_SUBSTEPS, (int) Math.ceil(dt / MAX_SUBSTEP_SECONDS)));
        final float substepDelta = dt / substeps;
        for(int step = 0; step < substeps; ++step)
        {
            this.integrateSubstep(anchor, totalAcceleration, settings, substepDelta, probes, boxes, compound, gunCompound);
        }
        // Runs once per frame, not per substep, so the catch-up ratio is per frame regardless of
        // the substep count.
        this.updateVisualPosition();
    }

    /**
     * One substep: integrate, project onto the rope, resolve the earliest swept entry, then
     * alternate contact generation and solving. The rope is enforced last so collision pushes
     * cannot stretch it.
     */
    private void integrateSubstep(final Vector3f anchor,
                                  final Vector3f totalAcceleration,
                                  final CharmPhysicsSettings settings,
                                  final float dt,
                                  final List<CharmCollisionProbe> probes,
                                  final List<CharmCollisionBox> boxes,
                                  final CharmCollisionCompound compound,
                                  final CompoundConvexShape gunCompound)
    {
        // Snapshot before any motion; the swept tests in continuousCollisionPass and contact() use
        // it as the segment start.
        this.previousPosition.set(this.position);
        // Damping is applied before acceleration, using a per-substep retention factor computed
        // from settings.damping() and dt.
        this.velocity.mul(CharmPhysicsState.velocityRetention(settings.damping(), dt));
        final Vector3f acceleration = this.filteredAcceleration(totalAcceleration, settings, dt);
        if(finite(acceleration))
        {
            // Velocity is updated before position (semi-implicit Euler), so the new acceleration
            // already affects this substep's displacement.
            this.velocity.fma(dt, acceleration);
        }
        this.position.fma(dt, this.velocity);
        List<Contact> contacts = List.of();
        // The rope limit is applied before collision, so swept tests start from a position the
        // rope allows.
        this.solveTether(anchor, settings);
        // Handles only the earliest fresh entry into a box. Deeper overlap is left to the
        // iterative solver below.
        this.continuousCollisionPass(probes, boxes, dt);

        final int iterations = Math.max(1, Math.min(MAX_CONTACT_SOLVER_ITERATIONS, settings.solverIterations()));
        for(int i = 0; i < iterations; ++i)
        {
            // Contacts are rebuilt each iteration because solveContacts and swept snaps inside
            // contact() move the position.
            contacts = this.contacts(probes, boxes, compound, gunCompound);
            this.solveContacts(contacts, dt);
            // Stops as soon as a pass finds no contacts. The torque bias has still been decayed
            // once by that empty solve.
            if(contacts.isEmpty())
            {
                break;
            }
        }

        // Re-apply the tether after collisions are resolved.
        this.solveTether(anchor, settings);
        // Only the final iteration's contacts become warm for the next substep.
        this.rememberContacts(contacts);
    }

    /**
     * Estimates the anchor's acceleration by differencing its position twice over clamped deltas,
     * and returns it negated as the inertial pull felt by the mass. The first call after a reset
     * stores the position and the second stores the velocity; both return zero. Example: velocity
     * (2,0,0) to (0,0,0) over 0.05 s gives (40,0,0). That is a stop, so the shock becomes 15.2 and
     * the call returns (55.2,0,0). The shock then decays to 5.776.
     */
    public Vector3f anchorInertialAcceleration(final Vector3f anchor, final float deltaSeconds)
    {
        // A non-finite anchor drops all tracking, so the next two finite calls re-prime and return
        // zero.
        if(!finite(anchor))
        {
            this.anchorPositionInitialized = false;
            this.anchorVelocityInitialized = false;
            this.previousAnchor.zero();
            this.previousAnchorVelocity.zero();
            this.anchorInertiaShock.zero();
            return new Vector3f();
        }

        final float dt = clampedDelta(deltaSeconds);
        if(!this.anchorPositionInitialized)
        {
            this.previousAnchor.set(anchor);
            this.previousAnchorVelocity.zero();
            this.anchorPositionInitialized = true;
            this.anchorVelocityInitialized = false;
            return new Vector3f();
        }

        // Velocity over the clamped dt; an anchor move of 0.1 over 0.05 s reads as speed 2.
        final Vector3f currentVelocity = new Vector3f(anchor).sub(this.previousAnchor).div(dt);
        this.previousAnchor.set(anchor);
        if(!this.anchorVelocityInitialized)
        {
            this.previousAnchorVelocity.set(currentVelocity);
            this.anchorVelocityInitialized = true;
            return new Vector3f();
        }

        final Vector3f oldAnchorVelocity = new Vector3f(this.previousAnchorVelocity);
        final Vector3f acceleration = new Vector3f(currentVelocity)
                .sub(oldAnchorVelocity)
                .div(dt)
                .negate();
        this.previousAnchorVelocity.set(currentVelocity);
        if(!finite(acceleration))
        {
            return new Vector3f();
        }

        // Capped before the stop test, so the threshold compares the capped magnitude, at most 44.
        clampLength(acceleration, MAX_ANCHOR_INERTIA);
        // Only a sharp deceleration adds to the shock; any other motion only drains it through the
        // decay below.
        if(isAnchorStopping(currentVelocity, oldAnchorVelocity, acceleration))
        {
            this.anchorInertiaShock.fma(ANCHOR_STOP_SHOCK_GAIN, acceleration);
            clampLength(this.anchorInertiaShock, ANCHOR_STOP_SHOCK_MAX);
        }

        final Vector3f result = new Vector3f(acceleration).add(this.anchorInertiaShock);
        // Decay happens after use, so a shock of 15.2 contributes 15.2, then 5.776, then about
        // 2.19 on later calls.
        this.anchorInertiaShock.mul(ANCHOR_STOP_SHOCK_DECAY);
        clampLength(result, MAX_ANCHOR_INERTIA + ANCHOR_STOP_SHOCK_MAX);
        return result;
    }

    /**
     * Projects the accumulated contact torque onto the unit axis from pivot to rest mass and
     * clamps the result to ±0.46. It returns zero for non-finite inputs or an axis shorter than
     * 1e-4.
     */
    public float contactTwistBias(final Vector3f pivotPosition, final Vector3f restMassPosition)
    {
        if(!finite(pivotPosition) || !finite(restMassPosition) || !finite(this.contactTorqueBias))
        {
            return 0.0F;
        }
        final Vector3f axis = new Vector3f(restMassPosition).sub(pivotPosition);
        if(axis.lengthSquared() < 1.0E-8F)
        {
            return 0.0F;
        }
        axis.normalize();
        final float bias = this.contactTorqueBias.dot(axis);
        return clamp(bias, -MAX_CONTACT_TORQUE_BIAS, MAX_CONTACT_TORQUE_BIAS);
    }

    /**
     * True when the anchor was moving (speed at least 1e-4) and the capped inertial acceleration
     * is at least 10. Its component along the old velocity must fall below 72% of the old speed,
     * and the inertial pull must point along the old direction of travel.
     */
    private static boolean isAnchorStopping(final Vector3f currentVelocity,
                                            final Vector3f previousVelocity,
                                            final Vector3f inertiaAcceleration)
    {
        if(!finite(currentVelocity) || !finite(previousVelocity) || !finite(inertiaAcceleration))
        {
            return false;
        }
        final float previousSpeed = previousVelocity.length();
        if(previousSpeed < 1.0E-4F || inertiaAcceleration.length() < ANCHOR_STOP_SHOCK_THRESHOLD)
        {
            return false;
        }
        final Vector3f previousDirection = new Vector3f(previousVelocity).div(previousSpeed);
        final float currentAlongPrevious = currentVelocity.dot(previousDirection);
        final boolean slowingAlongPreviousDirection = currentAlongPrevious < previousSpeed * 0.72F;
        final boolean inertiaContinuesPreviousMotion = inertiaAcceleration.dot(previousDirection) > 0.0F;
        return slowingAlongPreviousDirection && inertiaContinuesPreviousMotion;
    }

    /**
     * Treats the rope as a one-sided limit: inside ropeLength nothing happens. Beyond it, the body
     * is projected back onto the sphere and only the outward velocity is removed. Example: anchor
     * at origin, position (0,-1.2,0), rope 1 moves it to (0,-1,0). An outward velocity of (0,-3,0)
     * becomes zero, while sideways velocity is kept.
     */
    private void solveTether(final Vector3f anchor, final CharmPhysicsSettings settings)
    {
        final Vector3f delta = new Vector3f(this.position).sub(anchor);
        final float distance = delta.length();
        final float targetDistance = settings.ropeLength();
        if(!Float.isFinite(distance) || distance <= targetDistance || distance < 1.0E-6F)
        {
            return;
        }
        final Vector3f normal = delta.mul(1.0F / distance);
        this.position.set(anchor).fma(targetDistance, normal);
        final float normalVelocity = this.velocity.dot(normal);
        if(normalVelocity > 0.0F)
        {
            this.velocity.fma(-normalVelocity, normal);
        }
    }

    /**
     * Builds contacts and reduces them to at most one. Convex compound contacts come first, then
     * each valid probe is tested against every box. Nothing is generated when there are neither
     * boxes nor a gun shape, even if a compound is given.
     */
    private List<Contact> contacts(final List<CharmCollisionProbe> probes,
                                   final List<CharmCollisionBox> boxes,
                                   final CharmCollisionCompound compound,
                                   final CompoundConvexShape gunCompound)
    {
        if((boxes == null || boxes.isEmpty()) && (gunCompound == null || gunCompound.isEmpty()))
        {
            return List.of();
        }
        final List<Contact> contacts = new ArrayList<>();
        this.addCompoundContacts(contacts, compound, boxes, gunCompound);
        // Probes only collide with boxes, so without boxes the compound contacts are all there is.
        if(probes == null || probes.isEmpty() || boxes == null)
        {
            // Warm contacts come first, then deeper ones; the order decides which key survives
            // reduction and which four contacts are averaged.
            contacts.sort(Comparator.comparing(Contact::warm).reversed()
                    .thenComparing(Comparator.comparingDouble(Contact::penetration).reversed()));
            return this.reduceContactManifold(contacts);
        }
        for(int probeIndex = 0; probeIndex < probes.size(); ++probeIndex)
        {
            final CharmCollisionProbe probe = probes.get(probeIndex);
            if(probe == null || !finite(probe.offset()) || probe.radius() <= 0.0F)
            {
                continue;
            }
            final Vector3f center = new Vector3f(this.position).add(probe.offset());
            for(int boxIndex = 0; boxIndex < boxes.size(); ++boxIndex)
            {
                final Vector3f previousCenter = new Vector3f(this.previousPosition).add(probe.offset());
                final CharmCollisionBox box = boxes.get(boxIndex);
                // The box's own contactId becomes the key, so warm matching works across frames
                // only while the caller keeps ids stable.
                final Contact contact = this.contact(
                        box.contactId(),
                        probeIndex,
                        box,
                        previousCenter,
                        center,
                        probe.radius(),
                        probe.offset());
                if(contact != null)
                {
                    contacts.add(contact);
                }
            }
        }
        contacts.sort(Comparator.comparing(Contact::warm).reversed()
                .thenComparing(Comparator.comparingDouble(Contact::penetration).reversed()));
        return this.reduceContactManifold(contacts);
    }

    /**
     * Places the compound at the body position with an identity rotation, because the body carries
     * no orientation. It collides the compound with the gun shape when one is present, otherwise
     * with the boxes. Keys are (-1, list index), and these contacts are always created not warm.
     */
    private void addCompoundContacts(final List<Contact> contacts,
                                     final CharmCollisionCompound compound,
                                     final List<CharmCollisionBox> boxes,
                                     final CompoundConvexShape gunCompound)
    {
        if(contacts == null || compound == null || compound.isEmpty())
        {
            return;
        }
        final CompoundConvexShape moving = compound.at(this.position, new Quaternionf());
        final List<CompoundCollision.Contact> convexContacts = gunCompound != null && !gunCompound.isEmpty()
                ? CharmConvexContacts.contacts(moving, gunCompound)
                : CharmConvexContacts.contacts(moving, boxes);
        for(int i = 0; i < convexContacts.size(); ++i)
        {
            final CompoundCollision.Contact convex = convexContacts.get(i);
            // The offset from the body centre to the contact point drives both the torque bias and
            // the pressure push.
            final Vector3f offset = new Vector3f(convex.point()).sub(this.position);
            contacts.add(new Contact(
                    new ContactKey(-1, i),
                    convex.normal(),
                    convex.penetration(),
                    offset,
                    false));
        }
    }

    /**
     * Collapses up to the first four contacts into one. The normal is a penetration-weighted
     * average, the penetration is the maximum, the offset is the mean and the key is the first
     * contact's. Example: normals (0,1,0) at depth 0.004 and (1,0,0) at depth 0.002 give the
     * normal (0.447,0.894,0) at depth 0.004.
     */
    private List<Contact> reduceContactManifold(final List<Contact> contacts)
    {
        if(contacts.isEmpty())
        {
            return contacts;
        }
        final int count = Math.min(contacts.size(), 4);
        final Vector3f normal = new Vector3f();
        float penetration = 0.0F;
        boolean warm = false;
        final ContactKey key = contacts.get(0).key();
        final Vector3f offset = new Vector3f();
        for(int i = 0; i < count; ++i)
        {
            final Contact contact = contacts.get(i);
            // The 1e-4 floor keeps zero or negative depths from cancelling their normal entirely.
            final float weight = Math.max(1.0E-4F, contact.penetration());
            normal.fma(weight, contact.normal());
            penetration = Math.max(penetration, contact.penetration());
            warm |= contact.warm();
            offset.add(contact.offset());
        }
        // Opposing normals can cancel to nothing; the first, warmest or deepest, contact is then
        // used unchanged.
        if(normal.lengthSquared() < 1.0E-8F)
        {
            return List.of(contacts.get(0));
        }
        offset.div(count);
        return List.of(new Contact(key, normal.normalize(), penetration, offset, warm));
    }

    /**
     * Among all probe and box pairs, finds the earliest time the probe sphere's centre enters a
     * box grown by its radius during this substep. It snaps the body there and reflects only the
     * inward velocity. Only that one earliest hit is handled per substep.
     */
    private void continuousCollisionPass(final List<CharmCollisionProbe> probes,
                                         final List<CharmCollisionBox> boxes,
                                         final float dt)
    {
        if(probes == null || probes.isEmpty() || boxes == null || boxes.isEmpty())
        {
            return;
        }
        SweepContact best = null;
        for(int probeIndex = 0; probeIndex < probes.size(); ++probeIndex)
        {
            final CharmCollisionProbe probe = probes.get(probeIndex);
            if(probe == null || !finite(probe.offset()) || probe.radius() <= 0.0F)
            {
                continue;
            }
            final Vector3f previousCenter = new Vector3f(this.previousPosition).add(probe.offset());
            final Vector3f center = new Vector3f(this.position).add(probe.offset());
            for(final CharmCollisionBox box : boxes)
            {
                // Returns null when the centre already starts inside the grown box, leaving
                // existing overlaps to contact().
                final SweepHit hit = sweepEntryContact(box, previousCenter, center, probe.radius());
                if(hit != null && (best == null || hit.time() < best.hit().time()))
                {
                    best = new SweepContact(hit, previousCenter, center, probe.offset());
                }
            }
        }
        if(best == null)
        {
            return;
        }
        final Vector3f normal = best.hit().normal();
        // Example: a centre moving from y=1 to y=-1 with hit time 0.25 is placed at y=0.5, then
        // nudged 0.00035 out along the normal.
        final Vector3f clampedCenter = new Vector3f(best.previousCenter()).lerp(best.center(), best.hit().time());
        clampedCenter.fma(WARM_NORMAL_BIAS, normal);
        this.position.set(clampedCenter).sub(best.offset());
        // Collapsing the segment to a point means the later swept tests in contact() see no
        // further motion this substep.
        this.previousPosition.set(this.position);
        final float normalVelocity = this.velocity.dot(normal);
        if(normalVelocity < 0.0F)
        {
            this.applyNormalContactResponse(normal, normalVelocity, CCD_RESTITUTION);
        }
    }

    /**
     * Tests one probe sphere against one box in the box's local frame. If the centre is inside, it
     * picks a face and measures depth plus radius. If the centre is within radius of the box, it
     * uses the closest-point normal. Otherwise it falls back to a sweep, which may snap the body
     * as a side effect. Returns null when there is no contact.
     */
    private Contact contact(final int boxId,
                            final int probeIndex,
                            final CharmCollisionBox box,
                            final Vector3f previousCenter,
                            final Vector3f center,
                            final float radius,
                            final Vector3f offset)
    {
        if(box == null || !box.finite() || !finite(center))
        {
            return null;
        }
        final ContactKey key = new ContactKey(boxId, probeIndex);
        // Box-space coordinates are needed because minX..maxZ and face normals are defined there;
        // worldDirection maps normals back.
        final Vector3f local = box.localPosition(center);
        final Vector3f closestLocal = new Vector3f(
                clamp(local.x, box.minX(), box.maxX()),
                clamp(local.y, box.minY(), box.maxY()),
                clamp(local.z, box.minZ(), box.maxZ()));
        final Vector3f normal;
        final float penetration;
        if(box.containsLocal(local))
        {
            final Vector3f previousLocal = box.localPosition(previousCenter);
            // Prefers the face the centre came through on this substep, so a fast probe is pushed
            // back out the way it entered, not through the nearer far side.
            Face face = entryFace(box, previousLocal, radius);
            if(face == null)
            {
                face = nearestFace(box, local);
            }
            // Keeps last substep's face if it is at most WARM_NORMAL_BIAS deeper and the centre
            // still lies over that face. The margin is 0.0032 plus 35% of the radius, so a 0.05
            // radius gives 0.0207. This stops the normal flipping near edges.
            final Face warmFace = warmFace(box, local, this.warmNormals.get(key));
            if(warmFace != null
                    && warmFace.depth() <= face.depth() + WARM_NORMAL_BIAS
                    && withinWarmFaceBounds(box, local, warmFace.axis(), CONTACT_SLOP + radius * 0.35F))
            {
                face = warmFace;
            }
            normal = box.worldDirection(localFaceNormal(face.axis(), face.positive()));
            if(normal.lengthSquared() < 1.0E-8F)
            {
                return null;
            }
            normal.normalize();
            // Depth to the chosen face plus the radius pushes the whole sphere out, not just its
            // centre.
            penetration = facePenetration(box, local, face) + radius;
        }
        else
        {
            final Vector3f closestWorld = box.worldPosition(closestLocal);
            final Vector3f delta = new Vector3f(center).sub(closestWorld);
            final float distance = delta.length();
            // Beyond the radius there is no overlap. Under 1e-6 the centre lies on the surface and
            // delta gives no direction. Both cases, and non-finite distance, go to the sweep.
            if(!Float.isFinite(distance) || distance >= radius || distance < 1.0E-6F)
            {
                final SweepHit sweepHit = sweepContact(box, previousCenter, center, radius);
                if(sweepHit == null)
                {
                    return null;
                }
                normal = sweepHit.normal();
                // A hit strictly inside the segment snaps the body, backing off slightly in time
                // and along the normal. This changes position for later contacts() calls, while
                // later boxes in this loop still test the centre computed before the snap.
                if(sweepHit.time() < 1.0F)
                {
                    final Vector3f sweptCenter = new Vector3f(previousCenter)
                            .lerp(center, Math.max(0.0F, sweepHit.time() - WARM_NORMAL_BIAS));
                    sweptCenter.fma(WARM_NORMAL_BIAS, normal);
                    this.position.set(sweptCenter).sub(offset);
                    this.previousPosition.set(this.position);
                    final float normalVelocity = this.velocity.dot(normal);
                    if(normalVelocity < 0.0F)
                    {
                        this.applyNormalContactResponse(normal, normalVelocity, CCD_RESTITUTION);
                    }
                }
                // The fixed depth is 0.00115, which stays under CONTACT_SLOP, so this contact
                // affects velocity, friction and torque but not position.
                penetration = SPECULATIVE_CONTACT_MARGIN + SWEEP_SURFACE_SLOP;
            }
            else
            {
                // Normal from the surface toward the centre; for example radius 0.05 at distance
                // 0.03 gives depth 0.02.
                normal = delta.mul(1.0F / distance);
                penetration = radius - distance;
            }
        }
        if(!Float.isFinite(penetration))
        {
            return null;
        }
        // The contact is warm if the same box id and probe index touched on the previous substep.
        return new Contact(key, normal, penetration, new Vector3f(offset), this.warmContacts.contains(key));
    }

    /**
     * Applies velocity responses for every contact first, then position corrections. Velocity
     * responses run only for contacts moving inward faster than the resting slop; friction,
     * pressure push and torque always run.
     */
    private void solveContacts(final List<Contact> contacts, final float dt)
    {
        // Decays on every call, including empty ones, so the bias fades within a few solves once
        // contact ends.
        this.contactTorqueBias.mul(CONTACT_TORQUE_DECAY);
        if(contacts.isEmpty())
        {
            return;
        }
        for(final Contact contact : contacts)
        {
            final Vector3f normal = contact.normal();
            final float normalVelocity = this.velocity.dot(normal);
            if(normalVelocity < -RESTING_INWARD_SPEED_SLOP)
            {
                // Warm, sustained contacts bounce with 0.189 instead of 0.42 so resting contact
                // does not jitter.
                final float restitution = contact.warm() ? 0.189F : CONTACT_RESTITUTION;
                this.applyNormalContactResponse(normal, normalVelocity, restitution);
            }
            // Friction uses the inward speed measured before the normal response, so an impact
            // adds to the friction of the same solve.
            this.applyTangentialContactResponse(contact, normal, normalVelocity);
            this.accumulateContactTorque(contact);
        }
        for(final Contact contact : contacts)
        {
            // Example: depth 0.0092 minus slop 0.0032 gives 0.006, ratio 0.26, push 0.00156. Depth
            // 0.02 would give 0.004368, which is capped to 0.0038.
            final float penetration = Math.max(0.0F, contact.penetration() - CONTACT_SLOP);
            float correction = penetration * positionCorrectionRatio(penetration);
            correction = Math.min(correction, MAX_POSITION_CORRECTION);
            this.position.fma(correction, contact.normal());
        }
    }

    /**
     * Friction removes up to 0.012 times the normal pressure from tangential speed, but never more
     * than the tangential speed itself, so it cannot reverse sliding. Pressure is the inward speed
     * plus 3.5 times depth. It then pushes the body and the torque bias along the part of the
     * contact offset that is tangential to the normal.
     */
    private void applyTangentialContactResponse(final Contact contact, final Vector3f normal, final float normalVelocity)
    {
        final Vector3f tangentVelocity = new Vector3f(this.velocity).fma(-this.velocity.dot(normal), normal);
        final float tangentLength = tangentVelocity.length();
        if(tangentLength > 1.0E-6F)
        {
            // Example: inward speed 1 at depth 0.004 gives pressure 1.014 and a friction impulse
            // of about 0.0122.
            final float normalPressure = Math.max(0.0F, -normalVelocity) + Math.max(0.0F, contact.penetration()) * 3.5F;
            final float frictionImpulse = Math.min(tangentLength, normalPressure * FRICTION);
            this.velocity.fma(-frictionImpulse / tangentLength, tangentVelocity);
        }

        final Vector3f pressureTangent = new Vector3f(contact.offset())
                .fma(-contact.offset().dot(normal), normal);
        final float pressureTangentLength = pressureTangent.length();
        if(pressureTangentLength <= 1.0E-6F)
        {
            return;
        }
        // Example: depth 0.004 gives a 0.00056 push; the push reaches its 0.009 cap at depth of
        // about 0.064.
        final float pressureDelta = Math.min(
                MAX_TANGENTIAL_PRESSURE_DELTA,
                Math.max(0.0F, contact.penetration()) * TANGENTIAL_PRESSURE_COUPLING);
        this.velocity.fma(pressureDelta / pressureTangentLength, pressureTangent);
        this.contactTorqueBias.fma(CONTACT_PRESSURE_TWIST_GAIN * pressureDelta / pressureTangentLength, pressureTangent);
        clampLength(this.contactTorqueBias, MAX_CONTACT_TORQUE_BIAS);
    }

    /**
     * Exponentially smooths the input acceleration at rate 10.5 per second; a 1/60 s substep
     * blends about 16% toward the new value. A non-finite input instead shrinks the previous
     * smoothed value by 0.72 and returns that.
     */
    private Vector3f filteredAcceleration(final Vector3f totalAcceleration, final CharmPhysicsSettings settings, final float dt)
    {
        if(!finite(totalAcceleration))
        {
            this.smoothedAcceleration.mul(0.72F);
            return new Vector3f(this.smoothedAcceleration);
        }
        final float blend = 1.0F - (float) Math.exp(-dt * 10.5F);
        this.smoothedAcceleration.lerp(totalAcceleration, clamp(blend, 0.0F, 1.0F));
        return new Vector3f(this.smoothedAcceleration);
    }

    /**
     * Adds offset × normal to the twist bias, weighted from 0.25 (no depth) up to 1 (depth at
     * least SOFT_CONTACT_ZONE). Example: depth 0.003 gives weight 0.625 and gain 3.625. Contacts
     * whose offset is parallel to the normal add nothing.
     */
    private void accumulateContactTorque(final Contact contact)
    {
        if(contact == null || !finite(contact.offset()) || !finite(contact.normal()))
        {
            return;
        }
        final Vector3f torque = new Vector3f(contact.offset()).cross(contact.normal());
        if(!finite(torque) || torque.lengthSquared() < 1.0E-8F)
        {
            return;
        }
        final float penetrationWeight = 0.25F + Math.min(Math.max(contact.penetration(), 0.0F) / SOFT_CONTACT_ZONE, 1.0F) * 0.75F;
        this.contactTorqueBias.fma(CONTACT_TORQUE_GAIN * penetrationWeight, torque);
        clampLength(this.contactTorqueBias, MAX_CONTACT_TORQUE_BIAS);
    }

    /**
     * Cancels inward normal speed and adds restitution times that speed back outward. Example: -1
     * with 0.42 adds 1.42 along the normal, leaving +0.42. A speed of -0.05 is below
     * MIN_BOUNCE_SPEED, so it is just zeroed.
     */
    private void applyNormalContactResponse(final Vector3f normal, final float normalVelocity, final float restitution)
    {
        if(!finite(normal) || normalVelocity >= 0.0F)
        {
            return;
        }
        final float bounce = normalVelocity < -MIN_BOUNCE_SPEED ? clamp(restitution, 0.0F, 1.0F) : 0.0F;
        this.velocity.fma(-(1.0F + bounce) * normalVelocity, normal);
    }

    /**
     * Moves the visual point toward the physics position by 34% of the gap beyond the deadband.
     * Example: a 0.01 gap moves about 0.00325, so the visual point settles within 0.00045 rather
     * than exactly on position. Non-finite states snap instead.
     */
    private void updateVisualPosition()
    {
        if(!this.visualInitialized || !finite(this.visualPosition))
        {
            this.visualPosition.set(this.position);
            this.visualInitialized = true;
            return;
        }
        final Vector3f delta = new Vector3f(this.position).sub(this.visualPosition);
        final float distance = delta.length();
        if(!Float.isFinite(distance))
        {
            this.visualPosition.set(this.position);
            return;
        }
        if(distance <= VISUAL_DEADBAND)
        {
            return;
        }
        this.visualPosition.fma((distance - VISUAL_DEADBAND) / distance * VISUAL_CATCHUP_RATIO, delta);
    }

    /**
     * Smoothstep between 0.07 and 0.26 over depths 0 to 0.006; halfway (0.003) gives t=0.5 and
     * ratio 0.165.
     */
    private static float positionCorrectionRatio(final float penetration)
    {
        if(penetration <= 0.0F)
        {
            return 0.0F;
        }
        if(penetration >= SOFT_CONTACT_ZONE)
        {
            return POSITION_CORRECTION_RATIO;
        }
        final float t = penetration / SOFT_CONTACT_ZONE;
        final float smooth = t * t * (3.0F - 2.0F * t);
        return SOFT_POSITION_CORRECTION_RATIO + (POSITION_CORRECTION_RATIO - SOFT_POSITION_CORRECTION_RATIO) * smooth;
    }

    /**
     * Replaces, rather than merges, the warm set, so a contact missing for one substep loses its
     * warm status.
     */
    private void rememberContacts(final List<Contact> contacts)
    {
        this.warmContacts.clear();
        this.warmNormals.clear();
        for(final Contact contact : contacts)
        {
            this.warmContacts.add(contact.key());
            this.warmNormals.put(contact.key(), contact.normal());
        }
    }

    /**
     * Picks the face the point is closest to; strict comparison in nearer lets earlier faces (x
     * before y before z, min before max) win ties.
     */
    private static Face nearestFace(final CharmCollisionBox box, final Vector3f point)
    {
        Face best = new Face(0, false, Math.abs(point.x - box.minX()));
        best = nearer(best, 0, true, Math.abs(box.maxX() - point.x));
        best = nearer(best, 1, false, Math.abs(point.y - box.minY()));
        best = nearer(best, 1, true, Math.abs(box.maxY() - point.y));
        best = nearer(best, 2, false, Math.abs(point.z - box.minZ()));
        return nearer(best, 2, true, Math.abs(box.maxZ() - point.z));
    }

    /**
     * Finds which grown faces the previous point was outside of and returns the closest such face.
     * Its depth is the distance of the previous point from that face. Returns null if the previous
     * point was not beyond any face plus radius.
     */
    private static Face entryFace(final CharmCollisionBox box, final Vector3f previousPoint, final float radius)
    {
        if(!finite(previousPoint))
        {
            return null;
        }
        Face best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        if(previousPoint.x > box.maxX() + radius)
        {
            best = new Face(0, true, Math.abs(previousPoint.x - box.maxX()));
            bestDistance = best.depth();
        }
        else if(previousPoint.x < box.minX() - radius)
        {
            best = new Face(0, false, Math.abs(box.minX() - previousPoint.x));
            bestDistance = best.depth();
        }
        if(previousPoint.y > box.maxY() + radius && Math.abs(previousPoint.y - box.maxY()) < bestDistance)
        {
            best = new Face(1, true, Math.abs(previousPoint.y - box.maxY()));
            bestDistance = best.depth();
        }
        else if(previousPoint.y < box.minY() - radius && Math.abs(box.minY() - previousPoint.y) < bestDistance)
        {
            best = new Face(1, false, Math.abs(box.minY() - previousPoint.y));
            bestDistance = best.depth();
        }
        if(previousPoint.z > box.maxZ() + radius && Math.abs(previousPoint.z - box.maxZ()) < bestDistance)
        {
            best = new Face(2, true, Math.abs(previousPoint.z - box.maxZ()));
        }
        else if(previousPoint.z < box.minZ() - radius && Math.abs(box.minZ() - previousPoint.z) < bestDistance)
        {
            best = new Face(2, false, Math.abs(box.minZ() - previousPoint.z));
        }
        return best;
    }

    /**
     * Distance from the point inward to the face plane, never negative.
     */
    private static float facePenetration(final CharmCollisionBox box, final Vector3f point, final Face face)
    {
        if(face.axis() == 0)
        {
            return face.positive() ? Math.max(0.0F, box.maxX() - point.x) : Math.max(0.0F, point.x - box.minX());
        }
        if(face.axis() == 1)
        {
            return face.positive() ? Math.max(0.0F, box.maxY() - point.y) : Math.max(0.0F, point.y - box.minY());
        }
        return face.positive() ? Math.max(0.0F, box.maxZ() - point.z) : Math.max(0.0F, point.z - box.minZ());
    }

    /**
     * Maps last substep's world normal into box space and picks its dominant axis; ties favour x,
     * then y. Depth is the point's distance to that face.
     */
    private static Face warmFace(final CharmCollisionBox box, final Vector3f point, final Vector3f warmNormal)
    {
        if(!finite(warmNormal) || warmNormal.lengthSquared() < 1.0E-6F)
        {
            return null;
        }
        final Vector3f localNormal = box.localDirection(warmNormal);
        if(localNormal.lengthSquared() < 1.0E-6F)
        {
            return null;
        }
        localNormal.normalize();
        final float ax = Math.abs(localNormal.x);
        final float ay = Math.abs(localNormal.y);
        final float az = Math.abs(localNormal.z);
        if(ax >= ay && ax >= az)
        {
            final boolean positive = localNormal.x >= 0.0F;
            return new Face(0, positive, Math.abs((positive ? box.maxX() : box.minX()) - point.x));
        }
        if(ay >= az)
        {
            final boolean positive = localNormal.y >= 0.0F;
            return new Face(1, positive, Math.abs((positive ? box.maxY() : box.minY()) - point.y));
        }
        final boolean positive = localNormal.z >= 0.0F;
        return new Face(2, positive, Math.abs((positive ? box.maxZ() : box.minZ()) - point.z));
    }

    /**
     * True when the point lies within the box extent plus margin on the two axes other than the
     * face axis.
     */
    private static boolean withinWarmFaceBounds(final CharmCollisionBox box,
                                                final Vector3f point,
                                                final int faceAxis,
                                                final float margin)
    {
        if(faceAxis != 0 && (point.x < box.minX() - margin || point.x > box.maxX() + margin))
        {
            return false;
        }
        if(faceAxis != 1 && (point.y < box.minY() - margin || point.y > box.maxY() + margin))
        {
            return false;
        }
        return faceAxis == 2 || point.z >= box.minZ() - margin && point.z <= box.maxZ() + margin;
    }

    /**
     * Slab test of the centre's segment against the box grown by the radius on every axis. The
     * grown box has square corners, not rounded ones. Returns the entry time in 0..1 and an
     * outward face normal. Example: x from -2 to 0 against a grown box starting at -1.1 enters at
     * t=0.45 with normal -x.
     */
    private static SweepHit sweepEntryContact(final CharmCollisionBox box,
                                              final Vector3f startWorld,
                                              final Vector3f endWorld,
                                              final float radius)
    {
        if(box == null || !box.finite() || !finite(startWorld) || !finite(endWorld) || radius <= 0.0F)
        {
            return null;
        }
        final Vector3f start = box.localPosition(startWorld);
        final Vector3f end = box.localPosition(endWorld);
        final Vector3f dir = new Vector3f(end).sub(start);
        final float minX = box.minX() - radius;
        final float minY = box.minY() - radius;
        final float minZ = box.minZ() - radius;
        final float maxX = box.maxX() + radius;
        final float maxY = box.maxY() + radius;
        final float maxZ = box.maxZ() + radius;
        if(containsExpanded(start, minX, minY, minZ, maxX, maxY, maxZ))
        {
            return null;
        }
        float tEnter = 0.0F;
        float tExit = 1.0F;
        int hitAxis = -1;
        float hitSign = 0.0F;
        for(int axis = 0; axis < 3; ++axis)
        {
            final float s = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
            final float d = axis == 0 ? dir.x : axis == 1 ? dir.y : dir.z;
            final float axisMin = axis == 0 ? minX : axis == 1 ? minY : minZ;
            final float axisMax = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
            // A segment parallel to a slab can only hit if it already lies between that slab's
            // planes.
            if(Math.abs(d) < 1.0E-8F)
            {
                if(s < axisMin || s > axisMax)
                {
                    return null;
                }
                continue;
            }
            final float inv = 1.0F / d;
            final float t1 = (axisMin - s) * inv;
            final float t2 = (axisMax - s) * inv;
            final float enter = Math.min(t1, t2);
            final float exit = Math.max(t1, t2);
            if(enter > tEnter)
            {
                tEnter = enter;
                hitAxis = axis;
                // t1 < t2 means motion toward +axis, which enters through the min face, so the
                // normal points along -axis, back toward the start.
                hitSign = t1 < t2 ? -1.0F : 1.0F;
            }
            tExit = Math.min(tExit, exit);
            if(tEnter > tExit)
            {
                return null;
            }
        }
        // hitAxis stays -1 only if no slab raised the entry time above 0; a time above 1 means the
        // hit lies beyond this substep.
        if(hitAxis < 0 || tEnter < 0.0F || tEnter > 1.0F)
        {
            return null;
        }
        final Vector3f localNormal = new Vector3f();
        if(hitAxis == 0)
        {
            localNormal.x = hitSign;
        }
        else if(hitAxis == 1)
        {
            localNormal.y = hitSign;
        }
        else
        {
            localNormal.z = hitSign;
        }
        final Vector3f normal = box.worldDirection(localNormal);
        if(normal.lengthSquared() < 1.0E-8F)
        {
            return null;
        }
        normal.normalize();
        return new SweepHit(normal, tEnter);
    }

    /**
     * The same grown-box slab test as sweepEntryContact, but a start inside the grown box is
     * rejected after the loop rather than before it. That case returns null, so contact() then
     * reports no contact for it. Unlike sweepEntryContact, it does not check box itself.
     */
    private static SweepHit sweepContact(final CharmCollisionBox box,
                                         final Vector3f startWorld,
                                         final Vector3f endWorld,
                                         final float radius)
    {
        if(!finite(startWorld) || !finite(endWorld) || radius <= 0.0F)
        {
            return null;
        }
        final Vector3f start = box.localPosition(startWorld);
        final Vector3f end = box.localPosition(endWorld);
        final Vector3f dir = new Vector3f(end).sub(start);
        float tMin = 0.0F;
        float tMax = 1.0F;
        int hitAxis = -1;
        float hitSign = 0.0F;
        final float minX = box.minX() - radius;
        final float minY = box.minY() - radius;
        final float minZ = box.minZ() - radius;
        final float maxX = box.maxX() + radius;
        final float maxY = box.maxY() + radius;
        final float maxZ = box.maxZ() + radius;
        final boolean startInside = start.x >= minX && start.x <= maxX
                && start.y >= minY && start.y <= maxY
                && start.z >= minZ && start.z <= maxZ;
        int exitAxis = -1;
        float exitSign = 0.0F;
        for(int axis = 0; axis < 3; ++axis)
        {
            final float s = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
            final float d = axis == 0 ? dir.x : axis == 1 ? dir.y : dir.z;
            final float axisMin = axis == 0 ? minX : axis == 1 ? minY : minZ;
            final float axisMax = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
            if(Math.abs(d) < 1.0E-8F)
            {
                if(s < axisMin || s > axisMax)
                {
                    return null;
                }
                continue;
            }
            final float inv = 1.0F / d;
            final float t1 = (axisMin - s) * inv;
            final float t2 = (axisMax - s) * inv;
            final float enter = Math.min(t1, t2);
            final float exit = Math.max(t1, t2);
            if(startInside && exit <= tMax)
            {
                exitAxis = axis;
                exitSign = d < 0.0F ? 1.0F : -1.0F;
            }
            if(enter > tMin)
            {
                tMin = enter;
                hitAxis = axis;
                hitSign = t1 < t2 ? -1.0F : 1.0F;
            }
            tMax = Math.min(tMax, exit);
            if(tMin > tMax)
            {
                return null;
            }
        }
        if(startInside)
        {
            return null;
        }
        if(hitAxis < 0 || tMin < 0.0F || tMin > 1.0F)
        {
            return null;
        }
        final Vector3f localNormal = new Vector3f();
        if(hitAxis == 0)
        {
            localNormal.x = hitSign;
        }
        else if(hitAxis == 1)
        {
            localNormal.y = hitSign;
        }
        else
        {
            localNormal.z = hitSign;
        }
        final Vector3f normal = box.worldDirection(localNormal);
        if(normal.lengthSquared() < 1.0E-8F)
        {
            return null;
        }
        normal.normalize();
        return new SweepHit(normal, tMin);
    }

    /**
     * Bounds are inclusive, so a point exactly on a grown face counts as inside.
     */
    private static boolean containsExpanded(final Vector3f point,
                                            final float minX,
                                            final float minY,
                                            final float minZ,
                                            final float maxX,
                                            final float maxY,
                                            final float maxZ)
    {
        return point.x >= minX && point.x <= maxX
                && point.y >= minY && point.y <= maxY
                && point.z >= minZ && point.z <= maxZ;
    }

    /**
     * Replaces best only when strictly shallower.
     */
    private static Face nearer(final Face best, final int axis, final boolean positive, final float depth)
    {
        return depth < best.depth() ? new Face(axis, positive, depth) : best;
    }

    /**
     * Unit axis vector with sign chosen by positive, in box-local space.
     */
    private static Vector3f localFaceNormal(final int axis, final boolean positive)
    {
        final Vector3f normal = new Vector3f();
        if(axis == 0)
        {
            normal.x = positive ? 1.0F : -1.0F;
        }
        else if(axis == 1)
        {
            normal.y = positive ? 1.0F : -1.0F;
        }
        else
        {
            normal.z = positive ? 1.0F : -1.0F;
        }
        return normal;
    }

    /**
     * Always returns a new vector, so reset never aliases caller data.
     */
    private static Vector3f safe(final Vector3f preferred, final Vector3f fallback)
    {
        if(finite(preferred))
        {
            return new Vector3f(preferred);
        }
        if(finite(fallback))
        {
            return new Vector3f(fallback);
        }
        return new Vector3f();
    }

    private static float clampedDelta(final float deltaSeconds)
    {
        return Math.max(MIN_DELTA_SECONDS, Math.min(deltaSeconds, MAX_DELTA_SECONDS));
    }

    private static float clamp(final float value, final float min, final float max)
    {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Scales down to exactly maxLength when longer. Non-finite vectors and non-positive limits are
     * left unchanged.
     */
    private static void clampLength(final Vector3f value, final float maxLength)
    {
        if(!finite(value) || maxLength <= 0.0F)
        {
            return;
        }
        final float length = value.length();
        if(length > maxLength)
        {
            value.mul(maxLength / length);
        }
    }

    /**
     * Null counts as not finite, so null inputs take the same reset and zero paths as NaN.
     */
    private static boolean finite(final Vector3f value)
    {
        return value != null && Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }

    /**
     * Identifies a contact across substeps. boxId holds whatever id the caller passes, and -1
     * is used for convex contacts.
     */
    private record ContactKey(int boxId, int probeIndex)
    {
    }

    /**
     * The constructor copies both vectors and normalizes a non-degenerate normal, so the solver
     * works with unit normals detached from the caller's vectors.
     */
    private record Contact(ContactKey key, Vector3f normal, float penetration, Vector3f offset, boolean warm)
    {
        private Contact
        {
            normal = new Vector3f(normal);
            if(normal.lengthSquared() > 1.0E-8F)
            {
                normal.normalize();
            }
            offset = new Vector3f(offset);
        }
    }

    /**
     * Depth means distance from the tested point to the face plane; which point is measured
     * depends on the producing method.
     */
    private record Face(int axis, boolean positive, float depth)
    {
    }

    /**
     * time is the fraction of the start-to-end segment where the grown box is entered; the normal
     * is copied and normalized.
     */
    private record SweepHit(Vector3f normal, float time)
    {
        private SweepHit
        {
            normal = new Vector3f(normal);
            if(normal.lengthSquared() > 1.0E-8F)
            {
                normal.normalize();
            }
        }
    }

    /**
     * Copies the centres and offset so later changes to the loop's vectors cannot alter the stored
     * best hit.
     */
    private record SweepContact(SweepHit hit, Vector3f previousCenter, Vector3f center, Vector3f offset)
    {
        private SweepContact
        {
            previousCenter = new Vector3f(previousCenter);
            center = new Vector3f(center);
            offset = new Vector3f(offset);
        }
    }
}
