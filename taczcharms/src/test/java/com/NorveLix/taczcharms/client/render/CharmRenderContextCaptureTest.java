/*
 * Exercises CharmRenderContext's static frame stack. begin opens a frame for a gun stack and
 * display context, captureTransformedPart offers a bone's pose to the current frame, and end
 * closes the frame. A frame keeps the pose of only the bone named in the gun's GunCharmData, and
 * only the first pose offered. Suspend and resume calls nest, and the OculusCompat shadow flag
 * limits capture to first-person frames. Frames and the shadow flag outlive a test, so each test
 * is followed by a cleanup that resets them.
 */
package com.NorveLix.taczcharms.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.GunCharmData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.GunMod;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which frames take the bound bone's pose (no mixins needed: the parts are handed over directly). */
class CharmRenderContextCaptureTest {
    /**
     * Named like the bone the gun is bound to in start, so frames take this part.
     */
    private static final BedrockPart BARREL = new BedrockPart("barrel");
    private static ItemStack gun;

    @BeforeAll
    static void start() {
        Main.start(new String[] {"--mods", "oculus"});
        gun = GunMod.GUN.get().create(GunMod.SAMPLE_GUN_ID, GunMod.SAMPLE_DISPLAY_ID);
        // Binds the bell to the barrel bone of the sample gun; every frame in these tests is begun
        // with this stack.
        GunCharmData.set(gun, new GunCharmData(TaczCharms.charm(new ResourceLocation("tacz_charms", "bell")),
                GunMod.SAMPLE_DISPLAY_ID, "barrel", 0, new Vector3f(), new Vector3f(0, -1, 0), new Vector3f()));
    }

    @AfterEach
    void endFrames() {
        OculusCompat.setRenderShadow(false);
        // A test may leave nested frames open, so end is called until no frame is current.
        while (CharmRenderContext.current() != null) {
            CharmRenderContext.end();
        }
    }

    private static void begin(ItemDisplayContext context, boolean capture) {
        CharmRenderContext.begin(gun, context, null, 0, 0, 0.0F, capture);
    }

    private static PoseStack at(float x) {
        PoseStack poseStack = new PoseStack();
        poseStack.m_252880_(x, 0, 0);
        return poseStack;
    }

    /**
     * Null while the frame holds no anchor, and otherwise the matrix's m30, which reads back x for
     * poses built by at.
     */
    private static Float anchorX() {
        return CharmRenderContext.current().anchorPose() == null ? null : CharmRenderContext.current().anchorPose().m30();
    }

    @Test
    void onlyTheBoundBoneIsTakenAndTheFirstPoseWins() {
        begin(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, true);
        // stock is not the bound bone, so nothing is taken.
        CharmRenderContext.captureTransformedPart(new BedrockPart("stock"), at(1));
        assertNull(anchorX());
        CharmRenderContext.captureTransformedPart(BARREL, at(2));
        CharmRenderContext.captureTransformedPart(BARREL, at(3));
        // The second barrel pose, at 3, is ignored.
        assertEquals(2.0F, anchorX());
        assertNotNull(CharmRenderContext.current().anchorNormal());
    }

    @Test
    void suspendedOrNonCapturingFramesTakeNothingAndNestedFramesKeepTheirOwn() {
        // With no frame open, the call does nothing and must not throw.
        CharmRenderContext.captureTransformedPart(BARREL, at(1)); // no frame: nothing happens
        begin(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false);
        CharmRenderContext.captureTransformedPart(BARREL, at(1));
        assertNull(anchorX());
        CharmRenderContext.end();

        begin(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, true);
        CharmRenderContext.suspendAnchorCapture();
        // Two suspends and one resume leave the count at one, so capture stays off.
        CharmRenderContext.suspendAnchorCapture();
        CharmRenderContext.resumeAnchorCapture();
        CharmRenderContext.captureTransformedPart(BARREL, at(1));
        assertNull(anchorX(), "still suspended once");
        // A nested frame captures even though the outer frame is suspended.
        begin(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, true);
        CharmRenderContext.captureTransformedPart(BARREL, at(4));
        assertEquals(4.0F, anchorX(), "a nested frame captures for itself");
        CharmRenderContext.end();
        // Back in the outer frame, which still holds no anchor.
        assertNull(anchorX());
        // The second resume brings the count to zero.
        CharmRenderContext.resumeAnchorCapture();
        CharmRenderContext.captureTransformedPart(BARREL, at(5));
        assertEquals(5.0F, anchorX());
    }

    @Test
    void theShadowPassCapturesOnlyInFirstPerson() {
        OculusCompat.setRenderShadow(true);
        // In the shadow pass a third-person frame takes nothing.
        begin(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, true);
        CharmRenderContext.captureTransformedPart(BARREL, at(1));
        assertNull(anchorX());
        begin(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, true);
        CharmRenderContext.captureTransformedPart(BARREL, at(1));
        assertEquals(1.0F, anchorX());
    }
}
