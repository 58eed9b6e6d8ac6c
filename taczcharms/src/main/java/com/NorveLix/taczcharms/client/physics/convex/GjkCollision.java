/*
 * Decides whether two convex shapes overlap by building a simplex of points on the Minkowski
 * difference A - B and testing whether it can enclose the origin. intersects seeds the search
 * along the line between the shapes' centers. Each iteration then fetches a new support point and
 * stops with no hit if that point fails to pass the origin. Otherwise updateSimplex reduces the
 * simplex to the feature nearest the origin and picks the next search direction. The private
 * Simplex keeps the newest point in slot a, and every case routine assumes this. Result carries
 * the outcome, the iteration count and the last search direction.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

/**
 * Boolean GJK convex intersection test over the Minkowski difference A - B.
 */
public final class GjkCollision {
    /**
     * Cap on refinement steps; reaching it reports no intersection.
     */
    private static final int MAX_ITERATIONS = 24;
    /**
     * Squared distance below which a new support point counts as one already in the simplex,
     * meaning the search has stopped making progress.
     */
    private static final float DUPLICATE_SUPPORT_EPSILON = 1.0e-7F;
    /**
     * Squared-length threshold below which a direction is treated as zero.
     */
    private static final float ORIGIN_EPSILON = 1.0e-8F;

    private GjkCollision() {
    }

    public static Result intersects(ConvexShape a, ConvexShape b) {
        if (a == null || b == null) {
            return new Result(false, 0, new Vector3f(1.0F, 0.0F, 0.0F));
        }

        Simplex simplex = new Simplex();
        Vector3f direction = initialDirection(a, b);
        Vector3f support = support(a, b, direction, new Vector3f());
        simplex.add(support);
        // The next search heads from the first point back toward the origin.
        direction.set(support).negate();

        for (int iteration = 1; iteration <= MAX_ITERATIONS; iteration++) {
            // A zero direction means the simplex already touches the origin. For example, a first
            // support point at the origin negates to zero, and the shapes count as touching.
            if (direction.lengthSquared() < ORIGIN_EPSILON) {
                return new Result(true, iteration, new Vector3f(direction));
            }

            support(a, b, direction, support);
            // If the farthest point along the direction does not reach past the origin, or repeats
            // a simplex point, no point of A - B lies beyond it, so the shapes are apart.
            if (simplex.containsNear(support, DUPLICATE_SUPPORT_EPSILON)
                    || support.dot(direction) < 0.0F) {
                return new Result(false, iteration, new Vector3f(direction));
            }

            simplex.add(support);
            // Only the tetrahedron case returns true, once the origin lies inside all its tested
            // faces.
            if (updateSimplex(simplex, direction)) {
                return new Result(true, iteration, new Vector3f(direction));
            }
        }

        return new Result(false, MAX_ITERATIONS, new Vector3f(direction));
    }

    /**
     * Points from A's center toward B's. For example, centers (0,0,0) and (3,0,0) give (3,0,0).
     * Coincident centers fall back to +x so that support gets a nonzero direction.
     */
    private static Vector3f initialDirection(ConvexShape a, ConvexShape b) {
        Vector3f direction = b.center(new Vector3f()).sub(a.center(new Vector3f()));
        if (direction.lengthSquared() < ORIGIN_EPSILON) {
            direction.set(1.0F, 0.0F, 0.0F);
        }
        return direction;
    }

    /**
     * The support of A - B along d is A's farthest point along d minus B's farthest point along
     * -d.
     */
    private static Vector3f support(ConvexShape a, ConvexShape b, Vector3f direction, Vector3f destination) {
        Vector3f supportA = a.support(direction, new Vector3f());
        Vector3f supportB = b.support(new Vector3f(direction).negate(), new Vector3f());
        return destination.set(supportA).sub(supportB);
    }

    /**
     * Dispatches on the current simplex size. Each case may shrink the simplex and, unless the
     * origin is enclosed, leaves the next search direction in direction.
     */
    private static boolean updateSimplex(Simplex simplex, Vector3f direction) {
        return switch (simplex.size) {
            case 1 -> point(simplex, direction);
            case 2 -> line(simplex, direction);
            case 3 -> triangle(simplex, direction);
            case 4 -> tetrahedron(simplex, direction);
            default -> false;
        };
    }

    private static boolean point(Simplex simplex, Vector3f direction) {
        direction.set(simplex.a).negate();
        return false;
    }

    /**
     * If the origin lies beyond a along ab, the search turns perpendicular to the segment toward
     * the origin. Otherwise the origin is behind a, so only a is kept.
     */
    private static boolean line(Simplex simplex, Vector3f direction) {
        Vector3f a = simplex.a;
        Vector3f b = simplex.b;
        Vector3f ab = new Vector3f(b).sub(a);
        Vector3f ao = new Vector3f(a).negate();
        if (sameDirection(ab, ao)) {
            // For example, a (1,1,0) and b (-1,1,0) give ab (-2,0,0) and ao (-1,-1,0), so the
            // direction is ao*4 - ab*2 = (0,-4,0), straight from the segment to the origin. A zero
            // result means the origin lies on the line, so any perpendicular serves.
            tripleProduct(ab, ao, ab, direction);
            if (direction.lengthSquared() < ORIGIN_EPSILON) {
                direction.set(perpendicular(ab));
            }
        } else {
            simplex.set(a);
            direction.set(ao);
        }
        return false;
    }

    private static boolean triangle(Simplex simplex, Vector3f direction) {
        Vector3f a = simplex.a;
        Vector3f b = simplex.b;
        Vector3f c = simplex.c;
        Vector3f ab = new Vector3f(b).sub(a);
        Vector3f ac = new Vector3f(c).sub(a);
        Vector3f ao = new Vector3f(a).negate();
        Vector3f abc = ab.cross(ac, new Vector3f());

        // This lies in the triangle plane, perpendicular to ab and pointing away from c. If the
        // origin is on that side, only the edge ab matters.
        Vector3f abPerp = new Vector3f(ab).cross(abc);
        if (sameDirection(abPerp, ao)) {
            simplex.set(a, b);
            return line(simplex, direction);
        }

        // In the triangle plane, perpendicular to ac and pointing away from b.
        Vector3f acPerp = new Vector3f(abc).cross(ac);
        if (sameDirection(acPerp, ao)) {
            simplex.set(a, c);
            return line(simplex, direction);
        }

        // The origin is above or below the plane. On the below side, swapping b and c reverses the
        // winding, so the recomputed normal points at the origin on the next pass.
        if (sameDirection(abc, ao)) {
            direction.set(abc);
        } else {
            // b aliases simplex.b, which set() overwrites before reading it
            simplex.set(a, c, new Vector3f(b));
            direction.set(abc).negate();
        }
        return false;
    }

    private static boolean tetrahedron(Simplex simplex, Vector3f direction) {
        Vector3f a = simplex.a;
        Vector3f b = simplex.b;
        Vector3f c = simplex.c;
        Vector3f d = simplex.d;
        Vector3f ao = new Vector3f(a).negate();
        Vector3f ab = new Vector3f(b).sub(a);
        Vector3f ac = new Vector3f(c).sub(a);
        Vector3f ad = new Vector3f(d).sub(a);

        // Each face that contains the newest point a gets a normal turned away from the fourth
        // vertex. Face bcd is not tested because the origin was on a's side of it when a was
        // searched for.
        Vector3f abc = outwardNormal(ab, ac, ad);
        if (sameDirection(abc, ao)) {
            simplex.set(a, b, c);
            direction.set(abc);
            return false;
        }

        Vector3f acd = outwardNormal(ac, ad, ab);
        if (sameDirection(acd, ao)) {
            simplex.set(a, c, d);
            direction.set(acd);
            return false;
        }

        Vector3f adb = outwardNormal(ad, ab, ac);
        if (sameDirection(adb, ao)) {
            // b aliases simplex.b, which set() overwrites before reading it
            simplex.set(a, d, new Vector3f(b));
            direction.set(adb);
            return false;
        }

        // No face looks toward the origin, so the tetrahedron encloses it.
        return true;
    }

    private static boolean sameDirection(Vector3f direction, Vector3f toward) {
        return direction.dot(toward) > 0.0F;
    }

    /**
     * Computes b(a·c) - a(b·c), which equals (a × b) × c, without forming the cross products.
     */
    private static void tripleProduct(Vector3f a, Vector3f b, Vector3f c, Vector3f destination) {
        float ac = a.dot(c);
        float bc = b.dot(c);
        destination.set(b).mul(ac).sub(new Vector3f(a).mul(bc));
    }

    /**
     * Orients edgeA × edgeB away from opposite, the edge to the vertex off this face, so the
     * normal faces out of the tetrahedron.
     */
    private static Vector3f outwardNormal(Vector3f edgeA, Vector3f edgeB, Vector3f opposite) {
        Vector3f normal = new Vector3f(edgeA).cross(edgeB);
        if (normal.dot(opposite) > 0.0F) {
            normal.negate();
        }
        return normal;
    }

    /**
     * Crosses the vector with whichever of x or y is less aligned with it. For example, (1,0,0)
     * has |x| ≥ 0.7, so y is used, giving (0,0,1); a near-zero vector falls back to +z.
     */
    private static Vector3f perpendicular(Vector3f vector) {
        Vector3f basis = Math.abs(vector.x) < 0.7F
                ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f perpendicular = vector.cross(basis, new Vector3f());
        if (perpendicular.lengthSquared() < ORIGIN_EPSILON) {
            return new Vector3f(0.0F, 0.0F, 1.0F);
        }
        return perpendicular.normalize();
    }

    public record Result(boolean intersects, int iterations, Vector3f direction) {
        public Result {
            // Keeps its own copy of direction, and a null becomes zero.
            direction = direction == null ? new Vector3f() : new Vector3f(direction);
        }
    }

    /**
     * Fixed slots are reused in place, slot a always holds the newest point, and size counts the
     * valid slots starting at a.
     */
    private static final class Simplex {
        private final Vector3f a = new Vector3f();
        private final Vector3f b = new Vector3f();
        private final Vector3f c = new Vector3f();
        private final Vector3f d = new Vector3f();
        private int size;

        /**
         * Shifts the older points down one slot before storing the new point in a. With four
         * points already held, the oldest one in d is overwritten and size stays at 4.
         */
        private void add(Vector3f point) {
            if (size >= 3) {
                d.set(c);
            }
            if (size >= 2) {
                c.set(b);
            }
            if (size >= 1) {
                b.set(a);
            }
            a.set(point);
            size = Math.min(size + 1, 4);
        }

        private void set(Vector3f a) {
            this.a.set(a);
            size = 1;
        }

        private void set(Vector3f a, Vector3f b) {
            this.a.set(a);
            this.b.set(b);
            size = 2;
        }

        private void set(Vector3f a, Vector3f b, Vector3f c) {
            this.a.set(a);
            this.b.set(b);
            this.c.set(c);
            size = 3;
        }

        /**
         * Only the first size slots are compared, so stale values in unused slots never match.
         */
        private boolean containsNear(Vector3f point, float epsilon) {
            float epsilonSquared = epsilon * epsilon;
            return (size > 0 && a.distanceSquared(point) <= epsilonSquared)
                    || (size > 1 && b.distanceSquared(point) <= epsilonSquared)
                    || (size > 2 && c.distanceSquared(point) <= epsilonSquared)
                    || (size > 3 && d.distanceSquared(point) <= epsilonSquared);
        }
    }
}
