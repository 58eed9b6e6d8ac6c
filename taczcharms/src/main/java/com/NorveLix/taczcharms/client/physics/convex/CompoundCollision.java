/*
 * Finds contacts between a moving compound and a static compound. For each moving part, the static
 * compound's broadphase picks nearby candidate parts, and SatCollision tests each pair. Every
 * overlap becomes a Contact with a normal turned toward the moving part, the reported penetration,
 * and a point between the two shapes. All contacts are then sorted deepest first and cut down to
 * the requested count, preferring distinct normals.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Vector3f;

/**
 * Narrow-phase collision between two compound shapes. The resulting contacts are intentionally compact:
 * the deepest contacts are preferred, while nearly parallel normals are collapsed.
 */
public final class CompoundCollision {
    private static final int DEFAULT_MAX_PARTS = 32;
    private static final int DEFAULT_MAX_CONTACTS = 4;

    private CompoundCollision() {
    }

    public static List<Contact> contacts(CompoundConvexShape moving, CompoundConvexShape statics) {
        return contacts(moving, statics, DEFAULT_MAX_PARTS, DEFAULT_MAX_CONTACTS);
    }

    public static List<Contact> contacts(
            CompoundConvexShape moving,
            CompoundConvexShape statics,
            int maxCandidateParts,
            int maxContacts
    ) {
        if (moving == null || statics == null || moving.isEmpty() || statics.isEmpty()) {
            return List.of();
        }

        // Limits below 1 are raised to 1, so a zero or negative cap still tests the nearest
        // candidate.
        int candidateLimit = Math.max(1, maxCandidateParts);
        List<Contact> contacts = new ArrayList<>();
        for (CompoundConvexShape.Part movingPart : moving.parts()) {
            List<CompoundConvexShape.Part> candidates = statics.broadphase(movingPart.bounds().expanded(0.004F), candidateLimit);
            for (CompoundConvexShape.Part staticPart : candidates) {
                SatCollision.Result result = SatCollision.intersects(movingPart.shape(), staticPart.shape());
                if (!result.intersects()) {
                    continue;
                }

                Vector3f normal = orientedNormal(movingPart.shape(), staticPart.shape(), result.normal());
                Vector3f point = contactPoint(movingPart.shape(), staticPart.shape(), normal);
                contacts.add(new Contact(movingPart.id(), staticPart.id(), normal, result.penetration(), point));
            }
        }

        // Sorting first makes reduce keep the deepest contacts when it has to drop some.
        contacts.sort(Comparator.comparingDouble(Contact::penetration).reversed());
        return reduce(contacts, Math.max(1, maxContacts));
    }

    private static List<Contact> reduce(List<Contact> contacts, int maxContacts) {
        if (contacts.size() <= maxContacts) {
            return contacts;
        }
        List<Contact> selected = new ArrayList<>();
        for (Contact contact : contacts) {
            boolean duplicateNormal = false;
            for (Contact existing : selected) {
                // |dot| above 0.985 means the normals lie within about 10 degrees of each other or
                // of opposite directions, so they count as the same.
                if (Math.abs(existing.normal().dot(contact.normal())) > 0.985F) {
                    duplicateNormal = true;
                    break;
                }
            }
            if (!duplicateNormal || selected.isEmpty()) {
                selected.add(contact);
            }
            if (selected.size() >= maxContacts) {
                return selected;
            }
        }
        // Reached only when distinct normals can't fill the cap; the deepest skipped contacts then
        // fill the rest. With cap 2 and three +Y contacts of depth 3, 2 and 1, the first pass
        // keeps depth 3 and this pass adds depth 2.
        for (Contact contact : contacts) {
            if (!selected.contains(contact)) {
                selected.add(contact);
            }
            if (selected.size() >= maxContacts) {
                break;
            }
        }
        return selected;
    }

    private static Vector3f orientedNormal(VertexConvexShape moving, VertexConvexShape statics, Vector3f normal) {
        // A missing or near-zero normal falls back to +Y.
        Vector3f safeNormal = normal == null || normal.lengthSquared() < 1.0E-8F
                ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(normal).normalize();
        Vector3f delta = moving.center(new Vector3f()).sub(statics.center(new Vector3f()));
        // Flips the normal so it points from the static shape's center toward the moving shape's
        // center.
        if (delta.dot(safeNormal) < 0.0F) {
            safeNormal.negate();
        }
        return safeNormal;
    }

    private static Vector3f contactPoint(VertexConvexShape moving, VertexConvexShape statics, Vector3f normal) {
        // Takes the midpoint of the moving shape's farthest point against the normal and the
        // static shape's farthest point along it. With normal +Y and the moving box above, that is
        // midway between the moving box's bottom and the static box's top.
        Vector3f movingSupport = moving.support(new Vector3f(normal).negate(), new Vector3f());
        Vector3f staticSupport = statics.support(normal, new Vector3f());
        return movingSupport.add(staticSupport).mul(0.5F);
    }

    public record Contact(
            String movingPartId,
            String staticPartId,
            Vector3f normal,
            float penetration,
            Vector3f point
    ) {
        public Contact {
            normal = normal == null ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(normal);
            if (normal.lengthSquared() > 1.0E-8F) {
                normal.normalize();
            }
            // NaN or infinite penetration becomes 0 and negative values clamp to 0. The normal and
            // point are copied, so the contact shares no vectors with its source.
            penetration = Float.isFinite(penetration) ? Math.max(0.0F, penetration) : 0.0F;
            point = point == null ? new Vector3f() : new Vector3f(point);
        }
    }
}
