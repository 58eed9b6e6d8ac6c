/*
 * Turns a bone tree into axis-aligned boxes and finds the nearest one a ray crosses, using a
 * per-axis slab test. The depth-first walk keeps each cube's bounds with its bone name and cube
 * index. nearest then intersects every candidate and keeps the smallest distance. Boxes stay in
 * the cubes' own coordinates, so rays must be given in that same space. A hit reports the point,
 * the normal of the entry face and the distance along the normalized ray.
 */
package com.NorveLix.taczcharms.client.gui;

import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.joml.Vector3f;

public final class GunCubePicker {
    private static final float EPSILON = 1.0E-5F;

    private GunCubePicker() {}

    public static List<Candidate> collect(BedrockPart root) {
        List<Candidate> candidates = new ArrayList<>();
        if (root != null) {
            collect(root, candidates);
        }
        return candidates;
    }

    /**
     * Returns empty when the list is empty or no box is crossed; ties keep whichever minimum the
     * stream reports.
     */
    public static Optional<Hit> nearest(List<Candidate> candidates, Ray ray) {
        return candidates.stream()
                .map(candidate -> intersect(candidate.boneName(), candidate.cubeIndex(), candidate.box(), ray))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(Hit::distance));
    }

    /**
     * tMin becomes the latest slab entry, tMax the earliest exit, and the normal comes from
     * whichever axis set tMin. Example: origin (0,0,10), direction (0,0,-1), box -1..1 on all
     * axes. The x and y slabs are parallel with the origin inside, so they stay unbounded. The z
     * slab gives near 11 and far 9, which swap to 9 and 11 with normal (0,0,1). The result is
     * distance 9 at (0,0,1).
     */
    public static Optional<Hit> intersect(String boneName, int cubeIndex, Box box, Ray ray) {
        float tMin = Float.NEGATIVE_INFINITY;
        float tMax = Float.POSITIVE_INFINITY;
        Vector3f nearNormal = new Vector3f();

        SlabResult x = slab(ray.origin.x, ray.direction.x, box.minX, box.maxX,
                new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0));
        if (!x.hit()) return Optional.empty();
        if (x.near() > tMin) { tMin = x.near(); nearNormal.set(x.nearNormal()); }
        tMax = Math.min(tMax, x.far());

        SlabResult y = slab(ray.origin.y, ray.direction.y, box.minY, box.maxY,
                new Vector3f(0, -1, 0), new Vector3f(0, 1, 0));
        if (!y.hit()) return Optional.empty();
        if (y.near() > tMin) { tMin = y.near(); nearNormal.set(y.nearNormal()); }
        tMax = Math.min(tMax, y.far());

        SlabResult z = slab(ray.origin.z, ray.direction.z, box.minZ, box.maxZ,
                new Vector3f(0, 0, -1), new Vector3f(0, 0, 1));
        if (!z.hit()) return Optional.empty();
        if (z.near() > tMin) { tMin = z.near(); nearNormal.set(z.nearNormal()); }
        tMax = Math.min(tMax, z.far());

        // Rejects when the intervals don't overlap or the whole box lies behind the origin.
        if (tMin > tMax || tMax < 0.0F) return Optional.empty();
        // A negative tMin means the origin is inside the box; the distance clamps to 0 and the hit
        // point is the origin itself.
        float distance = Math.max(0.0F, tMin);
        Vector3f hit = new Vector3f(ray.direction).mul(distance).add(ray.origin);
        if (distance == 0.0F) {
            // Origin inside the box: fall back to an upward normal.
            nearNormal.set(0.0F, 1.0F, 0.0F);
        }
        return Optional.of(new Hit(boneName, cubeIndex, hit, nearNormal, distance, box));
    }

    /**
     * Builds a flat orthographic ray: 18 GUI pixels per unit centred on the screen, y flipped
     * upward, starting at z = 96 and pointing down -z. Mouse (236, 114) on a 400x300 screen gives
     * origin (2, 2, 96).
     */
    public static Ray guiRay(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        float x = (float) ((mouseX - screenWidth * 0.5) / 18.0);
        float y = (float) ((screenHeight * 0.5 - mouseY) / 18.0);
        return new Ray(new Vector3f(x, y, 96.0F), new Vector3f(0, 0, -1));
    }

    /**
     * Unnamed parts add no cubes, but their children are still visited. Cubes of other types are
     * skipped while i still counts them, so cubeIndex matches the position in part.cubes.
     */
    private static void collect(BedrockPart part, List<Candidate> candidates) {
        if (part.name != null) {
            for (int i = 0; i < part.cubes.size(); i++) {
                BedrockCube cube = part.cubes.get(i);
                if (cube instanceof BedrockCubeBox box) {
                    candidates.add(new Candidate(part.name, i, new Box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)));
                } else if (cube instanceof BedrockCubePerFace perFace) {
                    candidates.add(new Candidate(part.name, i, new Box(perFace.minX, perFace.minY, perFace.minZ, perFace.maxX, perFace.maxY, perFace.maxZ)));
                }
            }
        }
        for (BedrockPart child : part.children) {
            collect(child, candidates);
        }
    }

    private static SlabResult slab(float origin, float direction, float min, float max,
                                   Vector3f minNormal, Vector3f maxNormal) {
        // A near-parallel ray never crosses this slab's planes. It hits only if the origin lies
        // between them, and the unbounded interval leaves tMin and tMax to the other axes.
        if (Math.abs(direction) < EPSILON) {
            return new SlabResult(origin >= min && origin <= max, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, new Vector3f());
        }
        float near = (min - origin) / direction;
        float far = (max - origin) / direction;
        Vector3f nearNormal = new Vector3f(minNormal);
        // When moving toward negative values the ray enters through the max face, so the swap also
        // switches the entry normal to maxNormal.
        if (near > far) {
            float tmp = near; near = far; far = tmp;
            nearNormal.set(maxNormal);
        }
        return new SlabResult(true, near, far, nearNormal);
    }

    public record Ray(Vector3f origin, Vector3f direction) {
        /**
         * Copies both vectors and normalizes the direction, so hit distances are measured in box
         * units and later changes to the caller's vectors don't affect the ray.
         */
        public Ray {
            origin = new Vector3f(origin);
            direction = new Vector3f(direction).normalize();
        }
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    public record Candidate(String boneName, int cubeIndex, Box box) {}

    public record Hit(String boneName, int cubeIndex, Vector3f localHit, Vector3f localNormal, float distance, Box box) {
        /**
         * Copies the vectors so that changes to intersect's working normal or the caller's vectors
         * don't alter a stored hit.
         */
        public Hit {
            localHit = new Vector3f(localHit);
            localNormal = new Vector3f(localNormal);
        }
    }

    private record SlabResult(boolean hit, float near, float far, Vector3f nearNormal) {}
}
