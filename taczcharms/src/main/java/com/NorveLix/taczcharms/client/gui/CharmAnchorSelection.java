/*
 * Lets the player pick an anchor point for a charm on the held gun's model, then sends that choice
 * to the server. A begin overload checks the held gun, the charm and a resolvable gun display
 * before setting the static session fields. While a session is active, the gun renderer calls
 * beginRenderedFrame, shouldCapture, recordRenderedPart, captureRenderedCube and endRenderedFrame
 * in turn, and each cube it reports is projected to GUI space and kept in projectedCapture.
 * updateHover ray-casts the mouse against the committed cubes. confirm turns the nearest hit into
 * a BindCharmMessage and ends the session, while renderOverlay draws either the prompt and the hit
 * preview or a short-lived status message.
 */
package com.NorveLix.taczcharms.client.gui;

import com.NorveLix.taczcharms.charm.CharmAnchorRules;
import com.NorveLix.taczcharms.charm.CharmCatalog;
import com.NorveLix.taczcharms.charm.CharmItemData;
import com.NorveLix.taczcharms.client.render.CharmAnchorPlacement;
import com.NorveLix.taczcharms.mixin.client.ClientGunIndexAccessor;
import com.NorveLix.taczcharms.network.BindCharmMessage;
import com.NorveLix.taczcharms.network.ModNetwork;
import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CharmAnchorSelection {
    /**
     * Shared GUI y position for both the active prompt and the status text, so the two never show
     * at once in different places.
     */
    static final int OVERLAY_Y = 44;

    private static boolean active;
    /**
     * Hotbar index of the gun when the session began; -1 means no session.
     */
    private static int gunSlot = -1;
    /**
     * Inventory slot that held the charm, or -1; it is sent as is in the bind message.
     */
    private static int charmSlot = -1;
    private static ResourceLocation charmId;
    private static ResourceLocation displayId;
    /**
     * Cubes recorded during the current frame are staged here and only become visible to hover and
     * drawing after endRenderedFrame commits them.
     */
    private static final CharmAnchorCaptureState<CubeKey, ProjectedCube> projectedCapture =
            new CharmAnchorCaptureState<>();
    /**
     * Nearest cube hit under the mouse from the last updateHover call; confirm sends exactly this
     * hit.
     */
    private static Optional<GunCubePicker.Hit> hovered = Optional.empty();
    private static Component statusMessage;
    /**
     * Wall-clock deadline after which renderStatus stops drawing statusMessage.
     */
    private static long statusUntilMillis;
    /**
     * These frame counters and captureState are only written in the shown code and are reset in
     * beginRenderedFrame.
     */
    private static int renderedFrameCount;
    private static int visitedPartCount;
    private static int captureAttemptCount;
    private static int rejectedCubeCount;
    private static int projectionFailureCount;
    /**
     * Counts down from -1 so that each cube reported without an index in one frame gets its own
     * negative key.
     */
    private static int nextSyntheticCubeIndex;
    private static String captureState = "idle";

    private CharmAnchorSelection() {
    }

    /**
     * Uses the first inventory slot that holds any charm, or -1 when none does, which later fails
     * the charm check and shows the no_charm status.
     */
    public static void begin() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        begin(findCharmSlot(mc.f_91074_.m_150109_()));
    }

    /**
     * A slot outside the inventory list yields a null charm id, so the three-argument overload
     * rejects it.
     */
    public static void begin(int selectedCharmSlot) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        var inventory = mc.f_91074_.m_150109_();
        ResourceLocation selectedCharmId = selectedCharmSlot >= 0 && selectedCharmSlot < inventory.f_35974_.size()
                ? CharmItemData.getCharmId(inventory.f_35974_.get(selectedCharmSlot)).orElse(null)
                : null;
        begin(selectedCharmSlot, selectedCharmId);
    }

    /**
     * Checks run in order (hotbar index, gun item, charm, model), and the first failure only sets
     * a status message. Session fields change only once every check passes.
     */
    public static void begin(int selectedCharmSlot, ResourceLocation selectedCharmId) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        var inventory = mc.f_91074_.m_150109_();
        var selected = inventory.f_35977_;
        if (selected < 0 || selected >= inventory.f_35974_.size()) {
            setStatus(Component.m_237115_("gui.tacz_charms.no_gun"));
            return;
        }

        var gun = mc.f_91074_.m_21205_();
        var iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) {
            setStatus(Component.m_237113_("无法读取当前主手枪械，请确认正拿着 TACZ 枪械"));
            return;
        }

        // The charm is accepted either when CharmCatalog contains the id and the player passes the
        // m_7500_ check, or when the given slot still holds a charm with exactly this id.
        boolean creativeCatalogCharm = mc.f_91074_.m_7500_()
                && selectedCharmId != null
                && CharmCatalog.contains(selectedCharmId);
        boolean inventoryCharm = selectedCharmId != null
                && selectedCharmSlot >= 0
                && selectedCharmSlot < inventory.f_35974_.size()
                && CharmItemData.getCharmId(inventory.f_35974_.get(selectedCharmSlot))
                .filter(selectedCharmId::equals)
                .isPresent();
        if (!creativeCatalogCharm && !inventoryCharm) {
            setStatus(Component.m_237115_("gui.tacz_charms.no_charm"));
            return;
        }

        var gunId = iGun.getGunId(gun);
        // When no display resolves, the stack's own display id is still kept so the error text can
        // name it.
        var resolvedDisplay = resolveGunDisplay(gun, gunId, iGun.getGunDisplayId(gun)).orElse(null);
        var foundDisplayId = resolvedDisplay == null ? iGun.getGunDisplayId(gun) : resolvedDisplay.displayId();
        var display = resolvedDisplay == null ? null : resolvedDisplay.display();
        if (!canStartWithDisplay(display != null, display != null && display.getGunModel() != null)) {
            setStatus(Component.m_237113_("无法读取枪械模型: gunId=" + gunId + ", displayId=" + foundDisplayId));
            return;
        }

        // Session state is written only here; hovered is cleared so a hit from an earlier session
        // cannot be confirmed.
        active = true;
        gunSlot = selected;
        charmSlot = selectedCharmSlot;
        charmId = selectedCharmId;
        displayId = foundDisplayId;
        hovered = Optional.empty();
        setStatus(Component.m_237115_("gui.tacz_charms.select_anchor"));
    }

    /**
     * Both the display and its gun model must be present; a display whose model is still missing
     * is refused.
     */
    static boolean canStartWithDisplay(boolean displayResolved, boolean modelResolved) {
        return displayResolved && modelResolved;
    }

    public static boolean active() {
        return active;
    }

    /**
     * Resets every session field and drops captured cubes, but leaves the status message so it can
     * still show after cancelling.
     */
    public static void cancel() {
        active = false;
        gunSlot = -1;
        charmSlot = -1;
        charmId = null;
        displayId = null;
        projectedCapture.clear();
        hovered = Optional.empty();
    }

    /**
     * Must be called before the gun renders each frame and paired with endRenderedFrame;
     * captureRejected is forwarded to the capture state unchanged.
     */
    public static void beginRenderedFrame(boolean captureRejected) {
        if (!active) {
            return;
        }
        // Frame counters and the synthetic index start fresh here. The captureState strings
        // only describe the last capture decision.
        projectedCapture.begin(captureRejected);
        renderedFrameCount++;
        visitedPartCount = 0;
        captureAttemptCount = 0;
        rejectedCubeCount = 0;
        projectionFailureCount = 0;
        nextSyntheticCubeIndex = -1;
        captureState = "frame";
    }

    /**
     * Publishes this frame's recorded cubes as the committed set read by updateHover and
     * drawHitBox.
     */
    public static void endRenderedFrame() {
        if (active) {
            projectedCapture.commit();
        }
    }

    /**
     * Capture only proceeds when the rendered stack has the same gun id as the stack now in the
     * recorded gun slot, so a gun swapped in after begin is not captured. captureState keeps the
     * reason for the last decision.
     */
    public static boolean shouldCapture(ItemStack renderedStack) {
        if (!active || renderedStack == null) {
            captureState = "inactive";
            return false;
        }

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || gunSlot < 0) {
            captureState = "no_player";
            return false;
        }

        var inventory = mc.f_91074_.m_150109_();
        if (gunSlot >= inventory.f_35974_.size()) {
            captureState = "bad_slot";
            return false;
        }

        var selectedGun = inventory.m_8020_(gunSlot);
        var renderedGun = IGun.getIGunOrNull(renderedStack);
        var selectedGunItem = IGun.getIGunOrNull(selectedGun);
        // Both stacks must be guns, and the slot must not be empty.
        if (selectedGun.m_41619_() || renderedGun == null || selectedGunItem == null) {
            captureState = "not_gun";
            return false;
        }

        // Objects.equals also treats two null gun ids as a match.
        boolean matches = Objects.equals(renderedGun.getGunId(renderedStack), selectedGunItem.getGunId(selectedGun));
        captureState = matches ? "matched" : "gun_mismatch";
        return matches;
    }

    /**
     * Each visited part is counted; only parts with cubes overwrite captureState.
     */
    public static void recordRenderedPart(String boneName, int cubeCount) {
        if (!active) {
            return;
        }
        visitedPartCount++;
        if (cubeCount > 0) {
            captureState = "part:" + boneName + "/" + cubeCount;
        }
    }

    /**
     * Cubes from inactive sessions, unnamed bones and bones that CharmAnchorRules ignores are
     * counted as rejected and never projected.
     */
    public static void captureRenderedCube(
            String boneName,
            int cubeIndex,
            GunCubePicker.Box box,
            Matrix4f modelView,
            Matrix4f projection,
            int framebufferWidth,
            int framebufferHeight,
            int guiWidth,
            int guiHeight,
            Matrix4f localToBone
    ) {
        if (!active || boneName == null || CharmAnchorRules.isIgnoredBone(boneName)) {
            rejectedCubeCount++;
            return;
        }
        int storedCubeIndex = cubeIndex;
        // Example: two cubes with index -1 in one frame are stored as -1 and then -2, so their
        // keys do not collide.
        if (storedCubeIndex < 0) {
            storedCubeIndex = nextSyntheticCubeIndex--;
        }
        captureAttemptCount++;
        var projected = ProjectedCube.create(
                boneName,
                storedCubeIndex,
                box,
                modelView,
                projection,
                framebufferWidth,
                framebufferHeight,
                guiWidth,
                guiHeight,
                localToBone
        );
        // A null projection (degenerate matrix, zero size or a corner behind the camera) is
        // counted and not recorded.
        if (projected != null) {
            projectedCapture.record(new CubeKey(boneName, storedCubeIndex), projected);
        } else {
            projectionFailureCount++;
        }
    }

    /**
     * Ray-tests every committed cube and keeps the hit with the smallest distance. Example: hits
     * at distances 0.3 and 0.5 give the 0.3 cube. With no committed cubes, or no hit, hovered
     * becomes empty.
     */
    public static void updateHover(double mouseX, double mouseY, int guiWidth, int guiHeight) {
        if (!active) {
            return;
        }

        var candidates = projectedCapture.committed();
        if (candidates.isEmpty()) {
            hovered = Optional.empty();
            return;
        }
        hovered = candidates.values().stream()
                .map(cube -> cube.hit(mouseX, mouseY))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(GunCubePicker.Hit::distance));
    }

    /**
     * Returns false and sends nothing unless a session is active with a hover, display id and
     * charm id. On success it sends one message and then ends the session.
     */
    public static boolean confirm() {
        if (!active || hovered.isEmpty() || displayId == null || charmId == null) {
            return false;
        }

        var selectedHit = hovered.get();
        // The binding offset is derived from the hit face normal only.
        var offset = CharmAnchorPlacement.bindingOffsetPixels(selectedHit.localNormal());
        ModNetwork.sendToServer(new BindCharmMessage(
                gunSlot,
                charmSlot,
                charmId,
                displayId,
                selectedHit.boneName(),
                selectedHit.cubeIndex(),
                selectedHit.localHit(),
                selectedHit.localNormal(),
                offset
        ));
        cancel();
        return true;
    }

    /**
     * Outside a session only the status text can appear; inside one the prompt names the hovered
     * bone and cube.
     */
    public static void renderOverlay(GuiGraphics graphics) {
        if (!active) {
            renderStatus(graphics);
            return;
        }
        Component text = hovered.isPresent()
                ? Component.m_237110_("gui.tacz_charms.confirm_anchor", hovered.get().boneName(), hovered.get().cubeIndex())
                : Component.m_237115_("gui.tacz_charms.select_anchor");
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, text, 12, OVERLAY_Y, 0xFFFFD166, true);
        hovered.ifPresent(hit -> drawHitBox(graphics, hit));
    }

    private static void renderStatus(GuiGraphics graphics) {
        // Shows nothing once the deadline has passed.
        if (statusMessage == null || System.currentTimeMillis() > statusUntilMillis) {
            return;
        }
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, statusMessage, 12, OVERLAY_Y, 0xFFFF6B6B, true);
    }

    private static void setStatus(Component message) {
        statusMessage = message;
        // Each status stays visible for four seconds from when it is set.
        statusUntilMillis = System.currentTimeMillis() + 4000;
    }

    /**
     * The cube is looked up again in the committed set, because a later frame may have committed a
     * set without this key. Blending is on while drawing so the translucent preview square blends.
     */
    private static void drawHitBox(GuiGraphics graphics, GunCubePicker.Hit hit) {
        var selectedCube = projectedCapture.committed().get(new CubeKey(hit.boneName(), hit.cubeIndex()));
        if (selectedCube == null) {
            return;
        }

        RenderSystem.enableBlend();
        selectedCube.drawWireframe(graphics, 0xFFFFD166);
        selectedCube.drawHitPoint(graphics, hit.localHit(), 0xFFFF6B35);
        selectedCube.drawCharmPreview(graphics, hit.localHit(), hit.localNormal());
        RenderSystem.disableBlend();
    }

    /**
     * Tries three sources in order: the stack's own display if its model is loaded, then the
     * client gun index's default display, then the stack's display after warmUpModel. The stack's
     * display id is used only when the client index has no entry for the gun.
     */
    private static Optional<ResolvedGunDisplay> resolveGunDisplay(
            ItemStack gun,
            ResourceLocation gunId,
            ResourceLocation stackDisplayId
    ) {
        var directDisplay = TimelessAPI.getGunDisplay(gun);
        if (directDisplay.isPresent() && directDisplay.get().getGunModel() != null) {
            var realDisplayId = resolveRealDisplayId(gunId).orElse(stackDisplayId);
            return Optional.of(new ResolvedGunDisplay(realDisplayId, directDisplay.get()));
        }

        var gunIndex = TimelessAPI.getClientGunIndex(gunId);
        if (gunIndex.isPresent()) {
            var indexedDisplay = gunIndex.get().getDefaultDisplay();
            if (indexedDisplay != null && indexedDisplay.getGunModel() != null) {
                var realDisplayId = ((ClientGunIndexAccessor) gunIndex.get()).taczCharms$getDisplayId();
                return Optional.of(new ResolvedGunDisplay(realDisplayId, indexedDisplay));
            }
        }

        if (directDisplay.isPresent()) {
            directDisplay.get().warmUpModel();
            if (directDisplay.get().getGunModel() != null) {
                var realDisplayId = resolveRealDisplayId(gunId).orElse(stackDisplayId);
                return Optional.of(new ResolvedGunDisplay(realDisplayId, directDisplay.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the display id held by the client gun index through the mixin accessor; empty when the
     * gun has no index entry.
     */
    private static Optional<ResourceLocation> resolveRealDisplayId(ResourceLocation gunId) {
        return TimelessAPI.getClientGunIndex(gunId)
                .map(gunIndex -> ((ClientGunIndexAccessor) gunIndex).taczCharms$getDisplayId());
    }

    /**
     * Identifies one cube across frames, so the hover lookup and the committed map agree.
     */
    private record CubeKey(String boneName, int cubeIndex) {
    }

    private record ResolvedGunDisplay(ResourceLocation displayId, GunDisplayInstance display) {
    }

    /**
     * Linear scan from slot 0; returns the first slot whose stack has a charm id, else -1.
     */
    private static int findCharmSlot(Inventory inventory) {
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            if (CharmItemData.getCharmId(inventory.f_35974_.get(slot)).isPresent()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Snapshot of one cube for one frame: its box in pixel units and in render units (1/16 scale),
     * the matrices for both directions, and the eight corners already projected to GUI space for
     * wireframe drawing.
     */
    private record ProjectedCube(
            String boneName,
            int cubeIndex,
            GunCubePicker.Box sourceBox,
            GunCubePicker.Box renderBox,
            Matrix4f mvp,
            Matrix4f inverseMvp,
            Matrix4f localToBone,
            Matrix4f boneToLocal,
            int framebufferWidth,
            int framebufferHeight,
            int guiWidth,
            int guiHeight,
            float[] screenX,
            float[] screenY
    ) {
        /**
         * Corner indices follow the create loop order, index = 4x + 2y + z with each bit choosing
         * min or max, so each pair differs in one bit and the twelve pairs are the box edges.
         */
        private static final int[][] EDGES = {
                {0, 1}, {0, 2}, {0, 4},
                {1, 3}, {1, 5},
                {2, 3}, {2, 6},
                {3, 7},
                {4, 5}, {4, 6},
                {5, 7},
                {6, 7},
        };

        /**
         * Returns null when any size is non-positive, either matrix is nearly singular, or any
         * corner fails to project. The record is only built when every corner is on screen.
         */
        private static ProjectedCube create(
                String boneName,
                int cubeIndex,
                GunCubePicker.Box sourceBox,
                Matrix4f modelView,
                Matrix4f projection,
                int framebufferWidth,
                int framebufferHeight,
                int guiWidth,
                int guiHeight,
                Matrix4f localToBone
        ) {
            if (framebufferWidth <= 0 || framebufferHeight <= 0 || guiWidth <= 0 || guiHeight <= 0) {
                return null;
            }

            // Combined transform: modelView first, then projection.
            var mvp = new Matrix4f(projection).mul(modelView);
            var inverseMvp = new Matrix4f(mvp);
            // The inverse is needed to turn the mouse into a ray, so a near-singular matrix cannot
            // be used.
            if (Math.abs(inverseMvp.determinant()) < 1.0e-6f) {
                return null;
            }
            inverseMvp.invert();
            // A missing localToBone counts as identity; its inverse is needed for drawing the hit
            // point.
            var normalizedLocalToBone = localToBone == null ? new Matrix4f() : new Matrix4f(localToBone);
            var normalizedBoneToLocal = new Matrix4f(normalizedLocalToBone);
            if (Math.abs(normalizedBoneToLocal.determinant()) < 1.0e-6f) {
                return null;
            }
            normalizedBoneToLocal.invert();

            // Divides the box by 16, and hit multiplies by 16 again so reported hit points use the
            // sourceBox units.
            var renderBox = scaleBox(sourceBox, 0.0625f);
            var screenX = new float[8];
            var screenY = new float[8];
            var index = 0;
            for (float x : new float[]{renderBox.minX(), renderBox.maxX()}) {
                for (float y : new float[]{renderBox.minY(), renderBox.maxY()}) {
                    for (float z : new float[]{renderBox.minZ(), renderBox.maxZ()}) {
                        var screen = projectToGui(new Vector3f(x, y, z), mvp, framebufferWidth, framebufferHeight, guiWidth, guiHeight);
                        if (screen == null) {
                            return null;
                        }
                        screenX[index] = screen[0];
                        screenY[index] = screen[1];
                        index++;
                    }
                }
            }

            // The mvp is copied into the record, so later changes to the local matrix cannot alter
            // it.
            return new ProjectedCube(
                    boneName,
                    cubeIndex,
                    sourceBox,
                    renderBox,
                    new Matrix4f(mvp),
                    inverseMvp,
                    normalizedLocalToBone,
                    normalizedBoneToLocal,
                    framebufferWidth,
                    framebufferHeight,
                    guiWidth,
                    guiHeight,
                    screenX,
                    screenY
            );
        }

        /**
         * The GUI-to-framebuffer step cancels out, giving ndcX = mouseX / guiWidth * 2 - 1.
         * Example: guiWidth 480 and mouseX 240 give ndcX 0. Y is flipped because screen y grows
         * downward while NDC y grows upward.
         */
        private Optional<GunCubePicker.Hit> hit(double mouseX, double mouseY) {
            double framebufferX = mouseX * framebufferWidth / guiWidth;
            double framebufferY = mouseY * framebufferHeight / guiHeight;
            float ndcX = (float) (framebufferX / framebufferWidth * 2.0 - 1.0);
            float ndcY = (float) (1.0 - framebufferY / framebufferHeight * 2.0);
            var ray = ClipSpaceRay.through(ndcX, ndcY, inverseMvp);
            if (ray == null) {
                return Optional.empty();
            }
            // The ray is tested against the render-unit box; the hit and normal are then moved
            // through localToBone, and the point is scaled by 16.
            return GunCubePicker.intersect(boneName, cubeIndex, renderBox, ray)
                    .map(hit -> {
                        var localHit = BedrockPartSpace.transformPosition(localToBone, hit.localHit());
                        var localNormal = BedrockPartSpace.transformDirection(localToBone, hit.localNormal());
                        return new GunCubePicker.Hit(
                                boneName,
                                cubeIndex,
                                localHit.mul(16.0f),
                                localNormal,
                                hit.distance(),
                                sourceBox
                        );
                    });
        }

        /**
         * Draws the twelve edges between the projected corners, with no depth test.
         */
        private void drawWireframe(GuiGraphics graphics, int color) {
            for (int[] edge : EDGES) {
                drawLine(graphics, screenX[edge[0]], screenY[edge[0]], screenX[edge[1]], screenY[edge[1]], color);
            }
        }

        /**
         * Reverses the hit's transform: divides by 16, applies boneToLocal, projects with this
         * frame's mvp, and draws a 7-pixel plus sign.
         */
        private void drawHitPoint(GuiGraphics graphics, Vector3f localHit, int color) {
            var renderLocal = new Vector3f(localHit).mul(0.0625f);
            var partPoint = BedrockPartSpace.transformPosition(boneToLocal, renderLocal);
            var point = projectToGui(partPoint, mvp, framebufferWidth, framebufferHeight, guiWidth, guiHeight);
            if (point == null) {
                return;
            }
            int x = Math.round(point[0]);
            int y = Math.round(point[1]);
            graphics.m_280509_(x - 3, y, x + 4, y + 1, color);
            graphics.m_280509_(x, y - 3, x + 1, y + 4, color);
        }

        /**
         * Skips a zero-length normal before and after the transform, because normalize would
         * produce non-finite values.
         */
        private void drawCharmPreview(GuiGraphics graphics, Vector3f localHit, Vector3f localNormal) {
            var normal = new Vector3f(localNormal);
            if (normal.lengthSquared() < 1.0e-8f) {
                return;
            }
            normal.normalize();

            var renderLocal = new Vector3f(localHit).mul(0.0625f);
            var partPoint = BedrockPartSpace.transformPosition(boneToLocal, renderLocal);
            var partNormal = BedrockPartSpace.transformDirection(boneToLocal, normal);
            if (partNormal.lengthSquared() < 1.0e-8f) {
                return;
            }
            partNormal.normalize();

            // Along the normal in render units, the rod starts 0.012 and ends 0.05 from the
            // surface point.
            var attachment = new Vector3f(partPoint).fma(0.012f, partNormal);
            var tip = new Vector3f(partPoint).fma(0.05f, partNormal);
            var projectedAttachment = projectToGui(attachment, mvp, framebufferWidth, framebufferHeight, guiWidth, guiHeight);
            var projectedTip = projectToGui(tip, mvp, framebufferWidth, framebufferHeight, guiWidth, guiHeight);
            if (projectedAttachment == null || projectedTip == null) {
                return;
            }
            // the charm hangs a fixed GUI distance below the rod tip
            float[] projectedEnd = {projectedTip[0], projectedTip[1] + 34.0f};

            int tipColor = 0xFF72E3FF;
            drawLine(graphics, projectedAttachment[0], projectedAttachment[1], projectedTip[0], projectedTip[1], tipColor);
            drawLine(graphics, projectedTip[0], projectedTip[1], projectedEnd[0], projectedEnd[1], tipColor);
            drawCircle(graphics, Math.round(projectedTip[0]), Math.round(projectedTip[1]), 5, tipColor);
            drawCircle(graphics, Math.round(projectedEnd[0]), Math.round(projectedEnd[1]), 8, 0xFFFFD166);
            graphics.m_280509_(Math.round(projectedEnd[0]) - 2, Math.round(projectedEnd[1]) - 2,
                    Math.round(projectedEnd[0]) + 3, Math.round(projectedEnd[1]) + 3, 0x88FFD166);
        }

        /**
         * Approximates the circle with 24 straight segments, starting at angle zero. Example:
         * radius 5 at (10, 10) starts at (15, 10), and the first step goes to about (15, 11).
         */
        private static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
            int segments = 24;
            float lastX = cx + radius;
            float lastY = cy;
            for (int i = 1; i <= segments; i++) {
                double angle = Math.PI * 2.0 * i / segments;
                float nextX = cx + Math.round((float) Math.cos(angle) * radius);
                float nextY = cy + Math.round((float) Math.sin(angle) * radius);
                drawLine(graphics, lastX, lastY, nextX, nextY, color);
                lastX = nextX;
                lastY = nextY;
            }
        }

        /**
         * Steps once per pixel along the longer axis, with at least one step so a zero-length line
         * still draws one pixel. Example: from (0, 0) to (3.2, 1) takes 4 steps at t = 0.25.
         */
        private static void drawLine(GuiGraphics graphics, float x0, float y0, float x1, float y1, int color) {
            int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
            for (int i = 0; i <= steps; i++) {
                float t = i / (float) steps;
                int x = Math.round(x0 + (x1 - x0) * t);
                int y = Math.round(y0 + (y1 - y0) * t);
                graphics.m_280509_(x, y, x + 1, y + 1, color);
            }
        }

        /**
         * Returns null when w is at or near zero or negative (a point on or behind the eye plane)
         * or when the divide is not finite. Example: NDC (0, 0) on a 1920×1080 framebuffer with a
         * 960×540 GUI becomes (960, 540) and then (480, 270).
         */
        private static float[] projectToGui(
                Vector3f point,
                Matrix4f mvp,
                int framebufferWidth,
                int framebufferHeight,
                int guiWidth,
                int guiHeight
        ) {
            var clip = new Vector4f(point, 1.0f).mul(mvp);
            if (clip.w <= 1.0e-6f) {
                return null;
            }
            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;
            if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) {
                return null;
            }
            float screenX = (ndcX * 0.5f + 0.5f) * framebufferWidth;
            float screenY = (0.5f - ndcY * 0.5f) * framebufferHeight;
            return new float[]{screenX * guiWidth / framebufferWidth, screenY * guiHeight / framebufferHeight};
        }

        /**
         * Scales all six bounds by the same factor; the order of min and max is kept for positive
         * factors.
         */
        private static GunCubePicker.Box scaleBox(GunCubePicker.Box box, float scale) {
            return new GunCubePicker.Box(
                    box.minX() * scale,
                    box.minY() * scale,
                    box.minZ() * scale,
                    box.maxX() * scale,
                    box.maxY() * scale,
                    box.maxZ() * scale
            );
        }
    }
}
