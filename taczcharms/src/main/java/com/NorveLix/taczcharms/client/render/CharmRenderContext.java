/*
 * Collects per-thread state for a gun item render so that charm code can later ask which gun cubes
 * lie near points in the charm anchor's space. A caller pushes a Frame with begin. Render hooks
 * then pass parts and poses through captureGunModel or captureTransformedPart into capturePart,
 * which records cube collision boxes and the first pose of the bound bone. end pops the frame.
 * Capture is gated by the frame's flags, a suspend counter and the gun's charm data. A query
 * inverts the anchor pose, pre-filters boxes by center distance into a bounded sorted buffer,
 * applies exact bounds and size tests, and returns the nearest boxes plus a convex compound, which
 * the frame caches for repeated identical queries.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.charm.GunCharmData;
import com.NorveLix.taczcharms.client.compat.OculusRenderBridge;
import com.NorveLix.taczcharms.client.gui.CharmAnchorSelection;
import com.NorveLix.taczcharms.client.gui.RenderedGunCubeCapture;
import com.NorveLix.taczcharms.client.physics.CharmCollisionBox;
import com.NorveLix.taczcharms.client.physics.CharmPhysicsPassGate;
import com.NorveLix.taczcharms.client.physics.convex.CompoundConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.ConvexPolytopeShape;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Stores per-thread state captured while a gun item is rendered.
 * Frames are kept on a stack so nested renders each get their own state.
 */
public final class CharmRenderContext {
    /**
     * Each thread gets its own deque, so frames pushed on one render thread are never seen by
     * another; the top of the deque is the innermost active render.
     */
    private static final ThreadLocal<Deque<Frame>> CONTEXT_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Size limits for a box's anchor-space bounds; isUsableBoxSize accepts a box that passes all
     * three of these and otherwise falls back to the local limits below.
     */
    private static final float MAX_COLLISION_BOX_EXTENT = 0.42F;
    private static final float MAX_COLLISION_BOX_DIAGONAL = 0.62F;
    private static final float MAX_COLLISION_BOX_VOLUME = 0.018F;
    /**
     * Looser limits checked against the cube's own part-local bounds, used only when the
     * anchor-space limits fail.
     */
    private static final float MAX_LOCAL_COLLISION_BOX_EXTENT = 1.20F;
    private static final float MAX_LOCAL_COLLISION_BOX_DIAGONAL = 1.45F;
    private static final float MAX_LOCAL_COLLISION_BOX_VOLUME = 0.060F;
    /**
     * Added to the caller's maxDistance in both the rough center test and the exact bounds test.
     */
    private static final float ANCHOR_NEAR_FIELD_PADDING = 0.48F;
    /**
     * Caps how many of the nearest boxes become convex shapes, and (doubled) caps the rough
     * candidate buffer.
     */
    private static final int MAX_CONVEX_QUERY_PARTS = 12;
    /**
     * Rough slots kept beyond maxParts so boxes rejected by the exact test can be replaced by the
     * next nearest. Example: maxParts 4 gives min(16, 24) = 16 rough slots, and maxParts 20 gives
     * min(32, 24) = 24.
     */
    private static final int EXTRA_EXACT_QUERY_CANDIDATES = 12;

    private CharmRenderContext() {
    }

    /**
     * Must be paired with end on the same thread; the Frame constructor snapshots the projection
     * matrix, window sizes, shadow-pass state and frame key at this moment.
     */
    public static void begin(ItemStack gunStack,
                             ItemDisplayContext displayContext,
                             MultiBufferSource buffer,
                             int light,
                             int overlay,
                             float partialTick,
                             boolean captureAnchors) {
        CONTEXT_STACK.get().push(new Frame(gunStack, displayContext, buffer, light, overlay, partialTick, captureAnchors));
    }

    /**
     * Pops the innermost frame. Once the stack is empty the ThreadLocal entry is removed, and the
     * next get() creates a fresh deque through withInitial.
     */
    public static void end() {
        Deque<Frame> stack = CONTEXT_STACK.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            CONTEXT_STACK.remove();
        }
    }

    /**
     * Returns null when no begin is active on this thread, which every capture method checks for.
     */
    public static Frame current() {
        return CONTEXT_STACK.get().peek();
    }

    /**
     * Returns true only for the first matching bone in a frame: once anchorPose is set, later
     * parts with the same name are not captured. Returns false for guns without charm data, since
     * there is then no bone name to match.
     */
    public static boolean shouldCaptureAnchorPose(String boneName) {
        Frame frame = current();
        return frame != null
                && frame.canCaptureAnchors()
                && frame.anchorPose == null
                && frame.binding() != null
                && frame.binding().boneName().equals(boneName);
    }

    /**
     * Copies both matrices so that later pushes and pops on the PoseStack do not change the saved
     * pose; a second call in the same frame is ignored.
     */
    public static void captureAnchorPose(PoseStack.Pose pose) {
        Frame frame = current();
        if (frame != null && frame.anchorPose == null) {
            frame.anchorPose = new Matrix4f(pose.m_252922_());
            frame.anchorNormal = new Matrix3f(pose.m_252943_());
        }
    }

    /**
     * Skips parts already recorded by the whole-tree capture, so a part is not recorded twice when
     * both hooks fire in one render; otherwise it uses the stack's current pose entry.
     */
    public static void captureTransformedPart(BedrockPart part, PoseStack poseStack) {
        Frame frame = current();
        if (frame == null || !frame.canCaptureAnchors() || part == null || poseStack == null || frame.modelTreeParts.contains(part)) {
            return;
        }

        capturePart(frame, part, poseStack, poseStack.m_85850_());
    }

    /**
     * Walks the whole model at most once per frame, and only while anchor selection is active and
     * wants this stack. Each visited part is added to modelTreeParts before it is captured, so
     * captureTransformedPart skips it later.
     */
    public static void captureGunModel(BedrockGunModel model, PoseStack poseStack) {
        Frame frame = current();
        if (frame == null
                || !frame.canCaptureAnchors()
                || frame.gunModelTreeCaptured
                || model == null
                || poseStack == null
                || !CharmAnchorSelection.active()
                || !CharmAnchorSelection.shouldCapture(frame.gunStack())) {
            return;
        }

        int visited = BedrockModelPoseCapture.visit(model, poseStack, (part, pose) -> {
            frame.modelTreeParts.add(part);
            capturePart(frame, part, poseStack, pose);
        });
        // If the visit reached no parts, the flag stays false so that a later call in the same
        // frame can try again.
        frame.gunModelTreeCaptured = visited > 0;
    }

    /**
     * The rendered-cube capture receives the whole stack, while collision boxes and the anchor
     * pose use the given pose entry; the anchor test runs last and needs the frame's binding.
     */
    private static void capturePart(Frame frame, BedrockPart part, PoseStack poseStack, PoseStack.Pose pose) {
        RenderedGunCubeCapture.capture(part, poseStack);
        captureCollisionBoxes(part, pose);

        if (shouldCaptureAnchorPose(part.name)) {
            captureAnchorPose(pose);
        }
    }

    /**
     * Stores each valid cube in part space together with its part's pose; conversion into anchor
     * space happens at query time, so boxes captured before the anchor bone still work. One matrix
     * copy is shared by all cubes of a part and is made lazily, so a part with no valid cubes
     * allocates nothing.
     */
    public static void captureCollisionBoxes(BedrockPart part, PoseStack.Pose pose) {
        Frame frame = current();
        if (frame == null || !frame.canCaptureAnchors() || part == null || pose == null) {
            return;
        }
        // Boxes are only collected for guns that carry charm data.
        if (frame.binding() == null) {
            return;
        }

        Matrix4f partPose = null;
        for (BedrockCube cube : part.cubes) {
            BedrockCubeGeometry.Geometry geometry = BedrockCubeGeometry.geometry(cube);
            if (geometry.valid()) {
                if (partPose == null) {
                    partPose = new Matrix4f(pose.m_252922_());
                }
                // IDs count up from 0 in capture order within a frame and are passed on as the id
                // of the anchor-space CharmCollisionBox.
                frame.collisionBoxes.add(new CapturedCollisionBox(
                        frame.nextCollisionBoxId++,
                        geometry,
                        partPose
                ));
            }
        }
    }

    /**
     * Suspends nest: capture resumes only after an equal number of resume calls, because
     * canCaptureAnchors requires a depth of zero.
     */
    public static void suspendAnchorCapture() {
        Frame frame = current();
        if (frame != null) {
            frame.captureSuspendDepth++;
        }
    }

    /**
     * Extra resume calls are ignored, so the depth never goes below zero.
     */
    public static void resumeAnchorCapture() {
        Frame frame = current();
        if (frame != null && frame.captureSuspendDepth > 0) {
            frame.captureSuspendDepth--;
        }
    }

    /**
     * Holds one render's inputs, which are fixed at construction, together with mutable capture
     * results and a single-entry cache for the last collision query.
     */
    public static final class Frame {
        private final ItemStack gunStack;
        private final ItemDisplayContext displayContext;
        private final MultiBufferSource buffer;
        private final int light;
        private final int overlay;
        private final float partialTick;
        private final boolean captureAnchors;
        private final Matrix4f projectionSnapshot;
        private final int framebufferWidth;
        private final int framebufferHeight;
        private final int guiWidth;
        private final int guiHeight;
        private final boolean shadowPass;
        private final boolean anchorCaptureAllowed;
        private final long renderFrameKey;
        private final CharmPhysicsPassGate physicsPassGate = new CharmPhysicsPassGate();
        private GunCharmData binding;
        private boolean bindingChecked;
        private int captureSuspendDepth;
        private Matrix4f anchorPose;
        private Matrix3f anchorNormal;
        private boolean gunModelTreeCaptured;
        /**
         * Identity-based set, so parts are matched by instance and not by equals.
         */
        private final Set<BedrockPart> modelTreeParts = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<CapturedCollisionBox> collisionBoxes = new ArrayList<>();
        private int nextCollisionBoxId;
        /**
         * The cache fields describe the last query; cachedCollisionBoxCount starts at -1 so the
         * first lookup never matches, since a list size is never negative.
         */
        private CollisionQuery cachedCollisionQuery = CollisionQuery.EMPTY;
        private Vector3f cachedCollisionFocus;
        private int cachedCollisionFocusHash;
        private float cachedCollisionDistance;
        private int cachedCollisionMaxParts;
        private int cachedCollisionBoxCount = -1;

        private Frame(ItemStack gunStack,
                      ItemDisplayContext displayContext,
                      MultiBufferSource buffer,
                      int light,
                      int overlay,
                      float partialTick,
                      boolean captureAnchors) {
            this.gunStack = gunStack;
            this.displayContext = displayContext;
            this.buffer = buffer;
            this.light = light;
            this.overlay = overlay;
            this.partialTick = partialTick;
            this.captureAnchors = captureAnchors;
            this.projectionSnapshot = captureProjectionSnapshot();
            Minecraft minecraft = Minecraft.m_91087_();
            Window window = minecraft == null ? null : minecraft.m_91268_();
            this.framebufferWidth = window == null ? 0 : window.m_85441_();
            this.framebufferHeight = window == null ? 0 : window.m_85442_();
            this.guiWidth = window == null ? 0 : window.m_85445_();
            this.guiHeight = window == null ? 0 : window.m_85446_();
            this.shadowPass = OculusRenderBridge.isShadowPass();
            this.anchorCaptureAllowed = CharmAnchorCapturePolicy.allowsCapture(shadowPass, displayContext);
            // Uses Long.MIN_VALUE as the tick when there is no world.
            long tick = minecraft != null && minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() : Long.MIN_VALUE;
            // Mixes the tick and the exact bits of partialTick, so renders in the same tick with
            // the same partial tick share a key. Example: tick 100 and partialTick 0.5F give 3100
            // ^ 0x3F000000 = 0x3F000C1C.
            this.renderFrameKey = tick * 31L ^ Float.floatToIntBits(partialTick);
        }

        /**
         * Falls back to an identity matrix if RenderSystem throws a runtime exception while
         * reading the projection.
         */
        private static Matrix4f captureProjectionSnapshot() {
            try {
                return new Matrix4f(RenderSystem.getProjectionMatrix());
            } catch (RuntimeException ignored) {
                return new Matrix4f();
            }
        }

        public ItemStack gunStack() {
            return gunStack;
        }

        public ItemDisplayContext displayContext() {
            return displayContext;
        }

        public MultiBufferSource buffer() {
            return buffer;
        }

        public int light() {
            return light;
        }

        public int overlay() {
            return overlay;
        }

        public float partialTick() {
            return partialTick;
        }

        /**
         * Returns a copy so callers cannot alter the snapshot.
         */
        public Matrix4f projectionSnapshot() {
            return new Matrix4f(projectionSnapshot);
        }

        public int framebufferWidth() {
            return framebufferWidth;
        }

        public int framebufferHeight() {
            return framebufferHeight;
        }

        public int guiWidth() {
            return guiWidth;
        }

        public int guiHeight() {
            return guiHeight;
        }

        public boolean shadowPass() {
            return shadowPass;
        }

        public long renderFrameKey() {
            return renderFrameKey;
        }

        /**
         * Selection results are published only outside the shadow pass.
         */
        public boolean canPublishSelection() {
            return !shadowPass;
        }

        /**
         * Each Frame owns its own gate, so the claim is scoped to this render; the gate decides
         * from the shadow flag whether the update may run.
         */
        public boolean claimPhysicsUpdate() {
            return physicsPassGate.tryEnter(shadowPass);
        }

        /**
         * All three conditions must hold: the caller asked for capture, the policy allowed this
         * display context and pass, and no suspend is active.
         */
        public boolean canCaptureAnchors() {
            return captureAnchors && anchorCaptureAllowed && captureSuspendDepth == 0;
        }

        /**
         * Stays null until the bound bone is captured, and every collision query returns empty
         * while it is null. The frame's own matrix is returned, not a copy.
         */
        public Matrix4f anchorPose() {
            return anchorPose;
        }

        public Matrix3f anchorNormal() {
            return anchorNormal;
        }

        /**
         * Single-point form of the list query; a null focus gives an empty list.
         */
        public List<CharmCollisionBox> collisionBoxesInAnchorSpace(Vector3f focus, float maxDistance, int maxBoxes) {
            if (focus == null) {
                return List.of();
            }
            return collisionBoxesInAnchorSpace(List.of(focus), maxDistance, maxBoxes);
        }

        /**
         * A null or non-finite focus returns EMPTY without touching the cache.
         */
        public CollisionQuery collisionQueryInAnchorSpace(Vector3f focus, float maxDistance, int maxParts) {
            if (focus == null || !CharmRenderContext.finite(focus)) {
                return CollisionQuery.EMPTY;
            }
            return collisionQueryInAnchorSpace(List.of(focus), maxDistance, maxParts);
        }

        public List<CharmCollisionBox> collisionBoxesInAnchorSpace(List<Vector3f> focusPoints, float maxDistance, int maxBoxes) {
            return collisionQueryInAnchorSpace(focusPoints, maxDistance, maxBoxes).boxes();
        }

        public CompoundConvexShape collisionCompoundInAnchorSpace(List<Vector3f> focusPoints, float maxDistance, int maxParts) {
            return collisionQueryInAnchorSpace(focusPoints, maxDistance, maxParts).compound();
        }

        /**
         * Runs in two stages: a cheap center-distance filter keeps the nearest rough candidates,
         * then each survivor's anchor-space bounds are tested exactly and the nearest maxParts are
         * kept in ascending distance.
         */
        public CollisionQuery collisionQueryInAnchorSpace(List<Vector3f> focusPoints, float maxDistance, int maxParts) {
            if (anchorPose == null || collisionBoxes.isEmpty() || maxParts <= 0 || focusPoints == null || focusPoints.isEmpty()) {
                return CollisionQuery.EMPTY;
            }
            // A repeated query with the same key and an unchanged box count returns the earlier
            // result without any matrix work.
            CollisionQuery cached = cachedCollisionQuery(focusPoints, maxDistance, maxParts);
            if (cached != null) {
                return cached;
            }

            // A near-singular anchor (|det| below 1e-6) or a non-finite determinant would give
            // huge or non-finite values when inverted, so the query returns empty instead.
            Matrix4f inverseAnchor = new Matrix4f(anchorPose);
            float determinant = inverseAnchor.determinant();
            if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0e-6F) {
                return CollisionQuery.EMPTY;
            }
            inverseAnchor.invert();

            // Rough candidates are limited to maxParts plus 12 slots, with a ceiling of 24.
            int roughBudget = Math.min(maxParts + EXTRA_EXACT_QUERY_CANDIDATES, MAX_CONVEX_QUERY_PARTS * 2);
            RoughCandidateBuffer roughCandidates = new RoughCandidateBuffer(roughBudget);
            for (CapturedCollisionBox captured : collisionBoxes) {
                Matrix4f partToAnchor = captured.partToAnchor(inverseAnchor);
                if (partToAnchor == null) {
                    continue;
                }

                float roughDistanceSquared = captured.roughDistanceSquared(partToAnchor, focusPoints);
                // The cube's local radius is added because the distance is measured to its center.
                // Example: maxDistance 0.2 and radius 0.1 give 0.78, so center distances up to
                // 0.78 (squared 0.6084) pass.
                float roughNearField = Math.max(0.0F, maxDistance) + ANCHOR_NEAR_FIELD_PADDING + captured.localRadius();
                // Written as not-greater-than so that ties at the limit are kept, after the finite
                // check has already dropped NaN and infinite values.
                if (Float.isFinite(roughDistanceSquared) && !(roughDistanceSquared > roughNearField * roughNearField)) {
                    roughCandidates.offer(new RoughCollisionBox(captured, partToAnchor, roughDistanceSquared));
                }
            }

            // The exact stage keeps at most maxParts boxes, sorted by the squared distance from
            // the nearest focus point to each box's anchor-space bounds.
            CandidateBuffer usable = new CandidateBuffer(maxParts);
            for (int i = 0; i < roughCandidates.size(); i++) {
                RoughCollisionBox rough = roughCandidates.get(i);
                CapturedCollisionBox captured = rough.captured();
                Matrix4f partToAnchor = rough.partToAnchor();
                CharmCollisionBox box = captured.toAnchorBox(partToAnchor);
                NearFieldResult nearField = nearFieldResult(captured, box, focusPoints, maxDistance);
                if (nearField.usable()) {
                    usable.offer(new CandidateCollisionBox(captured, partToAnchor, box, nearField.distanceSquared()));
                }
            }

            List<CharmCollisionBox> boxes = new ArrayList<>();
            CompoundConvexShape.Builder builder = new CompoundConvexShape.Builder();
            // Every kept box goes into the box list, but only the nearest 12 are also turned into
            // convex shapes.
            int count = Math.min(maxParts, usable.size());
            int convexCount = Math.min(MAX_CONVEX_QUERY_PARTS, count);
            for (int i = 0; i < count; i++) {
                CandidateCollisionBox candidate = usable.get(i);
                boxes.add(candidate.box());
                if (i < convexCount) {
                    ConvexPolytopeShape shape = candidate.captured().toAnchorShape(candidate.partToAnchor());
                    if (shape != null) {
                        // Shape names use the box's rank in distance order; a null shape is
                        // skipped while the rank still advances.
                        builder.add("gun_cube_" + i, shape, 1.0F);
                    }
                }
            }
            // Every computed result, including one with no boxes, is cached for the next identical
            // call.
            CollisionQuery query = new CollisionQuery(List.copyOf(boxes), builder.build());
            rememberCollisionQuery(focusPoints, maxDistance, maxParts, query);
            return query;
        }

        /**
         * Looks up the charm data once per frame; bindingChecked also caches a missing binding as
         * null, so the lookup is not repeated.
         */
        public GunCharmData binding() {
            if (!bindingChecked) {
                binding = GunCharmData.get(gunStack).orElse(null);
                bindingChecked = true;
            }
            return binding;
        }

        /**
         * The key is the box count, maxParts, the exact bits of maxDistance and only the first
         * focus point; other points in the list do not enter the key. Bit comparison treats 0.0F
         * and -0.0F as different.
         */
        private CollisionQuery cachedCollisionQuery(List<Vector3f> focusPoints, float maxDistance, int maxParts) {
            if (cachedCollisionBoxCount != collisionBoxes.size()
                    || cachedCollisionMaxParts != maxParts
                    || Float.floatToIntBits(cachedCollisionDistance) != Float.floatToIntBits(maxDistance)
                    || cachedCollisionFocusHash != focusHash(focusPoints)) {
                return null;
            }
            // The hash check is cheap but can collide, so the first focus point is then compared
            // bit for bit.
            Vector3f focus = representativeFocus(focusPoints);
            if (!sameFocus(cachedCollisionFocus, focus)) {
                return null;
            }
            return cachedCollisionQuery;
        }

        /**
         * Stores the query and its key; a null query is stored as EMPTY.
         */
        private void rememberCollisionQuery(List<Vector3f> focusPoints,
                                            float maxDistance,
                                            int maxParts,
                                            CollisionQuery query) {
            cachedCollisionQuery = query == null ? CollisionQuery.EMPTY : query;
            cachedCollisionFocus = representativeFocus(focusPoints);
            cachedCollisionFocusHash = focusHash(focusPoints);
            cachedCollisionDistance = maxDistance;
            cachedCollisionMaxParts = maxParts;
            cachedCollisionBoxCount = collisionBoxes.size();
        }
    }

    /**
     * The compact constructor turns a null list into an empty one, copies the boxes into an
     * unmodifiable list, and replaces a null compound with an empty compound.
     */
    public record CollisionQuery(List<CharmCollisionBox> boxes, CompoundConvexShape compound) {
        private static final CollisionQuery EMPTY = new CollisionQuery(List.of(),
                new CompoundConvexShape(List.of()));

        public CollisionQuery {
            boxes = boxes == null ? List.of() : List.copyOf(boxes);
            compound = compound == null ? new CompoundConvexShape(List.of()) : compound;
        }
    }

    /**
     * Shared by both candidate records for their sorting distance.
     */
    private interface DistanceSorted {
        float distanceSquared();
    }

    private record RoughCollisionBox(CapturedCollisionBox captured,
                                     Matrix4f partToAnchor,
                                     float distanceSquared) implements DistanceSorted {
    }

    private record CandidateCollisionBox(CapturedCollisionBox captured,
                                         Matrix4f partToAnchor,
                                         CharmCollisionBox box,
                                         float distanceSquared) implements DistanceSorted {
    }

    /**
     * Fixed-capacity list kept in ascending squared distance. When full, a new entry nearer than
     * the last pushes the farthest out, and one not nearer than any kept entry is dropped.
     */
    private static final class RoughCandidateBuffer {
        private final RoughCollisionBox[] values;
        private int size;

        private RoughCandidateBuffer(int capacity) {
            this.values = new RoughCollisionBox[Math.max(0, capacity)];
        }

        private int size() {
            return size;
        }

        private RoughCollisionBox get(int index) {
            return values[index];
        }

        private void offer(RoughCollisionBox candidate) {
            if (candidate == null || values.length == 0) {
                return;
            }

            // Inserting after entries with equal distance keeps earlier offers ahead on ties.
            int insertAt = insertionIndex(candidate.distanceSquared());
            if (insertAt >= values.length) {
                return;
            }

            // Shifts only up to the last slot, so when full the farthest entry is overwritten.
            // Example: capacity 3, size 3, insertAt 1 gives min(3, 2) - 1 = 1 move; size 2 with
            // insertAt 0 gives min(2, 2) - 0 = 2 moves.
            int moveCount = Math.min(size, values.length - 1) - insertAt;
            if (moveCount > 0) {
                System.arraycopy(values, insertAt, values, insertAt + 1, moveCount);
            }
            values[insertAt] = candidate;
            if (size < values.length) {
                size++;
            }
        }

        private int insertionIndex(float distanceSquared) {
            int index = 0;
            while (index < size && values[index].distanceSquared() <= distanceSquared) {
                index++;
            }
            return index;
        }
    }

    /**
     * Same bounded insertion-sorted list as the rough buffer, used for exact candidates, with a
     * capacity of maxParts.
     */
    private static final class CandidateBuffer {
        private final CandidateCollisionBox[] values;
        private int size;

        private CandidateBuffer(int capacity) {
            this.values = new CandidateCollisionBox[Math.max(0, capacity)];
        }

        private int size() {
            return size;
        }

        private CandidateCollisionBox get(int index) {
            return values[index];
        }

        private void offer(CandidateCollisionBox candidate) {
            if (candidate == null || values.length == 0) {
                return;
            }

            int insertAt = insertionIndex(candidate.distanceSquared());
            if (insertAt >= values.length) {
                return;
            }

            int moveCount = Math.min(size, values.length - 1) - insertAt;
            if (moveCount > 0) {
                System.arraycopy(values, insertAt, values, insertAt + 1, moveCount);
            }
            values[insertAt] = candidate;
            if (size < values.length) {
                size++;
            }
        }

        private int insertionIndex(float distanceSquared) {
            int index = 0;
            while (index < size && values[index].distanceSquared() <= distanceSquared) {
                index++;
            }
            return index;
        }
    }

    /**
     * UNUSABLE carries an infinite distance, so it can never rank as near.
     */
    private record NearFieldResult(boolean usable, float distanceSquared) {
        private static final NearFieldResult UNUSABLE = new NearFieldResult(false, Float.POSITIVE_INFINITY);
    }

    /**
     * Climbs parents until it reaches a part with a name, and returns null if none has one.
     */
    private static String ownerName(BedrockPart part) {
        BedrockPart current = part;
        while (current != null && current.name == null) {
            current = current.getParent();
        }
        return current == null ? null : current.name;
    }

    /**
     * Skips null and non-finite focus points and returns infinity when none is usable.
     */
    private static float distanceSquaredToNearest(CharmCollisionBox box, List<Vector3f> focusPoints) {
        if (box == null || focusPoints == null || focusPoints.isEmpty()) {
            return Float.POSITIVE_INFINITY;
        }
        float nearest = Float.POSITIVE_INFINITY;
        for (Vector3f focus : focusPoints) {
            if (focus == null || !Float.isFinite(focus.x) || !Float.isFinite(focus.y) || !Float.isFinite(focus.z)) {
                continue;
            }
            nearest = Math.min(nearest, box.distanceSquaredTo(focus));
        }
        return nearest;
    }

    /**
     * Copies the first point only; a null or non-finite first point gives null even when later
     * points are finite.
     */
    private static Vector3f representativeFocus(List<Vector3f> focusPoints) {
        if (focusPoints == null || focusPoints.isEmpty()) {
            return null;
        }
        Vector3f focus = focusPoints.get(0);
        return finite(focus) ? new Vector3f(focus) : null;
    }

    /**
     * Hashes the first point's bits with the usual 31 multiplier, and gives 0 when there is no
     * usable first point.
     */
    private static int focusHash(List<Vector3f> focusPoints) {
        Vector3f focus = representativeFocus(focusPoints);
        if (focus == null) {
            return 0;
        }
        int result = Float.floatToIntBits(focus.x);
        result = 31 * result + Float.floatToIntBits(focus.y);
        result = 31 * result + Float.floatToIntBits(focus.z);
        return result;
    }

    /**
     * Two nulls count as equal; otherwise all three components must match bit for bit.
     */
    private static boolean sameFocus(Vector3f a, Vector3f b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Float.floatToIntBits(a.x) == Float.floatToIntBits(b.x)
                && Float.floatToIntBits(a.y) == Float.floatToIntBits(b.y)
                && Float.floatToIntBits(a.z) == Float.floatToIntBits(b.z);
    }

    /**
     * Builds the anchor-space bounds of the box from its 8 corners, applies the size limits, then
     * compares the squared distance from the nearest finite focus point to those bounds against
     * (maxDistance + padding) squared. Example: maxDistance 0.2 gives 0.68, squared 0.4624.
     */
    private static NearFieldResult nearFieldResult(CapturedCollisionBox captured,
                                                   CharmCollisionBox box,
                                                   List<Vector3f> focusPoints,
                                                   float maxDistance) {
        if (box == null || !box.finite() || focusPoints == null || focusPoints.isEmpty()) {
            return NearFieldResult.UNUSABLE;
        }
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        // A single non-finite corner rejects the whole box.
        for (int i = 0; i < 8; i++) {
            Vector3f corner = box.corner(i);
            if (!finite(corner)) {
                return NearFieldResult.UNUSABLE;
            }
            min.min(corner);
            max.max(corner);
        }

        Vector3f size = new Vector3f(max).sub(min);
        float maxExtent = Math.max(size.x, Math.max(size.y, size.z));
        float diagonal = size.length();
        float volume = Math.max(0.0F, size.x) * Math.max(0.0F, size.y) * Math.max(0.0F, size.z);
        if (!isUsableBoxSize(captured, maxExtent, diagonal, volume)) {
            return NearFieldResult.UNUSABLE;
        }

        float nearField = Math.max(0.0F, maxDistance) + ANCHOR_NEAR_FIELD_PADDING;
        float nearFieldSquared = nearField * nearField;
        float nearest = Float.POSITIVE_INFINITY;
        for (Vector3f focus : focusPoints) {
            if (!finite(focus)) {
                continue;
            }
            nearest = Math.min(nearest, aabbDistanceSquared(min, max, focus));
        }
        // If every focus point is non-finite, nearest stays infinite and the box is rejected.
        return nearest <= nearFieldSquared ? new NearFieldResult(true, nearest) : NearFieldResult.UNUSABLE;
    }

    /**
     * The first set of sizes is measured in anchor space. For
     * example, a 0.3 cube has extent 0.3, diagonal about 0.52 and volume 0.027, so it fails the
     * 0.018 volume limit. It is still accepted if its local bounds are 0.3 as well, since 0.027 ≤
     * 0.060.
     */
    private static boolean isUsableBoxSize(CapturedCollisionBox captured,
                                           float anchorMaxExtent,
                                           float anchorDiagonal,
                                           float anchorVolume) {
        // Example: a 0.4 by 0.4 by 0.02 plate has extent 0.4, diagonal about 0.566 and volume
        // 0.0032, so it passes the anchor limits without the local fallback.
        boolean anchorSizeOk = anchorMaxExtent <= MAX_COLLISION_BOX_EXTENT
                && anchorDiagonal <= MAX_COLLISION_BOX_DIAGONAL
                && anchorVolume <= MAX_COLLISION_BOX_VOLUME;
        if (anchorSizeOk) {
            return true;
        }

        // The local fallback needs valid part-space bounds; without them an oversized box is
        // rejected.
        if (captured == null || captured.bounds() == null || !captured.bounds().valid()) {
            return false;
        }
        Vector3f localSize = captured.bounds().size();
        float localMaxExtent = Math.max(localSize.x, Math.max(localSize.y, localSize.z));
        float localDiagonal = localSize.length();
        float localVolume = Math.max(0.0F, localSize.x) * Math.max(0.0F, localSize.y) * Math.max(0.0F, localSize.z);
        return localMaxExtent <= MAX_LOCAL_COLLISION_BOX_EXTENT
                && localDiagonal <= MAX_LOCAL_COLLISION_BOX_DIAGONAL
                && localVolume <= MAX_LOCAL_COLLISION_BOX_VOLUME;
    }

    /**
     * Gives zero for a point inside the box. Example: box [0,1] on each axis and point (2, 0.5,
     * -1) give dx 1, dy 0, dz 1, so 2.
     */
    private static float aabbDistanceSquared(Vector3f min, Vector3f max, Vector3f point) {
        float dx = axisDistance(point.x, min.x, max.x);
        float dy = axisDistance(point.y, min.y, max.y);
        float dz = axisDistance(point.z, min.z, max.z);
        return dx * dx + dy * dy + dz * dz;
    }

    private static float axisDistance(float value, float min, float max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0F;
    }

    /**
     * Keeps the cube's part-space geometry and a copy of its part's pose, so the anchor-space form
     * can be rebuilt for whatever anchor pose is present at query time.
     */
    private record CapturedCollisionBox(int id, BedrockCubeGeometry.Geometry geometry, Matrix4f partPose) {
        private BedrockCubeGeometry.Bounds bounds() {
            return geometry.bounds();
        }

        private float localRadius() {
            return geometry.radius();
        }

        private Matrix4f partToAnchor(Matrix4f inverseAnchor) {
            // inverseAnchor times partPose maps part-local coordinates into anchor space; working
            // on a copy leaves inverseAnchor unchanged for the next box.
            Matrix4f partToAnchor = new Matrix4f(inverseAnchor).mul(partPose);
            if (!CharmRenderContext.finite(partToAnchor)) {
                return null;
            }
            return partToAnchor;
        }

        /**
         * Returns null for non-finite input or invalid bounds, and nearFieldResult treats a null
         * box as unusable.
         */
        private CharmCollisionBox toAnchorBox(Matrix4f partToAnchor) {
            if (!CharmRenderContext.finite(partToAnchor)) {
                return null;
            }
            BedrockCubeGeometry.Bounds bounds = bounds();
            if (bounds == null || !bounds.valid()) {
                return null;
            }
            return CharmCollisionBox.transformed(bounds.min(), bounds.max(), partToAnchor, id);
        }

        private ConvexPolytopeShape toAnchorShape(Matrix4f partToAnchor) {
            if (!CharmRenderContext.finite(partToAnchor)) {
                return null;
            }
            return BedrockConvexShapes.fromGeometry(geometry.transformed(partToAnchor));
        }

        /**
         * Transforms the local center by hand, without allocating a vector; JOML's mCR names
         * column C and row R, so m30, m31 and m32 are the translation.
         */
        private float roughDistanceSquared(Matrix4f partToAnchor, List<Vector3f> focusPoints) {
            Vector3f localCenter = geometry.center();
            if (focusPoints == null || focusPoints.isEmpty() || localCenter == null || !CharmRenderContext.finite(localCenter)) {
                return Float.POSITIVE_INFINITY;
            }
            if (!CharmRenderContext.finite(partToAnchor)) {
                return Float.POSITIVE_INFINITY;
            }

            float centerX = partToAnchor.m00() * localCenter.x
                    + partToAnchor.m10() * localCenter.y
                    + partToAnchor.m20() * localCenter.z
                    + partToAnchor.m30();
            float centerY = partToAnchor.m01() * localCenter.x
                    + partToAnchor.m11() * localCenter.y
                    + partToAnchor.m21() * localCenter.z
                    + partToAnchor.m31();
            float centerZ = partToAnchor.m02() * localCenter.x
                    + partToAnchor.m12() * localCenter.y
                    + partToAnchor.m22() * localCenter.z
                    + partToAnchor.m32();
            if (!Float.isFinite(centerX) || !Float.isFinite(centerY) || !Float.isFinite(centerZ)) {
                return Float.POSITIVE_INFINITY;
            }

            float nearest = Float.POSITIVE_INFINITY;
            for (Vector3f focus : focusPoints) {
                if (!CharmRenderContext.finite(focus)) {
                    continue;
                }
                float dx = centerX - focus.x;
                float dy = centerY - focus.y;
                float dz = centerZ - focus.z;
                nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
            }
            return nearest;
        }
    }

    /**
     * All 16 elements must be finite; null counts as not finite.
     */
    private static boolean finite(Matrix4f value) {
        return value != null
                && Float.isFinite(value.m00()) && Float.isFinite(value.m01()) && Float.isFinite(value.m02()) && Float.isFinite(value.m03())
                && Float.isFinite(value.m10()) && Float.isFinite(value.m11()) && Float.isFinite(value.m12()) && Float.isFinite(value.m13())
                && Float.isFinite(value.m20()) && Float.isFinite(value.m21()) && Float.isFinite(value.m22()) && Float.isFinite(value.m23())
                && Float.isFinite(value.m30()) && Float.isFinite(value.m31()) && Float.isFinite(value.m32()) && Float.isFinite(value.m33());
    }

    /**
     * Checks only x, y and z; w is not examined.
     */
    private static boolean finite(Vector4f value) {
        return Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }

    /**
     * Null counts as not finite.
     */
    private static boolean finite(Vector3f value) {
        return value != null && Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }

}
