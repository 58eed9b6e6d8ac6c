/*
 * Draws gun charms on the client and drives their swing physics. There are three entry points:
 * render draws a charm from the binding stored on a gun stack, renderCapturedOnCurrentFrame draws
 * it in the anchor pose that CharmRenderContext captured for the current frame, and renderItem
 * draws a standalone charm item scaled to fit. Per-model work is cached in static maps keyed by
 * model id, part names, render transform and quantized normal and forward axis: loaded models,
 * layout caches (pivot offsets, layer part lists, baked meshes, collision profile) and collision
 * shapes (probe clouds and convex compounds built from the model's cubes). reloadDefinitions
 * empties every cache and has to run whenever definitions change. Swing state lives per binding in
 * CharmRenderStateCache, while the camera-turn acceleration is cached once per frame and shared by
 * all charms.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.TaczCharmsConfig;
import com.NorveLix.taczcharms.charm.CharmDefinition;
import com.NorveLix.taczcharms.charm.CharmModelLayout;
import com.NorveLix.taczcharms.charm.GunCharmData;
import com.NorveLix.taczcharms.client.compat.AcceleratedRenderingBridge;
import com.NorveLix.taczcharms.client.physics.CharmCollisionBox;
import com.NorveLix.taczcharms.client.physics.CharmCollisionCompound;
import com.NorveLix.taczcharms.client.physics.CharmCollisionProbe;
import com.NorveLix.taczcharms.client.physics.CharmFrameForces;
import com.NorveLix.taczcharms.client.physics.CharmPhysicsSettings;
import com.NorveLix.taczcharms.client.physics.CharmPhysicsState;
import com.NorveLix.taczcharms.client.physics.CharmRigidPhysicsState;
import com.NorveLix.taczcharms.client.physics.convex.ConvexPolytopeShape;
import com.NorveLix.taczcharms.client.physics.convex.TransformedVertexConvexShape;
import com.NorveLix.taczcharms.client.resource.CharmDefinitionManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;
import com.tacz.guns.client.resource.pojo.model.BedrockVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static members and state; the private constructor keeps it from being instantiated.
 */
public final class CharmRenderer {
	private CharmRenderer() {
	}

	static boolean preloadOnResourceReload() {
		return false;
	}

	/**
	 * Empties every local cache, plus the bridge and cube geometry caches, before it looks at the
	 * input, so even a null or empty collection leaves no stale models, layouts, shapes or render
	 * types. Preloading runs only when preloadOnResourceReload returns true, and it returns false,
	 * so every cache refills lazily on the first render that needs it.
	 */
	public static void reloadDefinitions(Collection<CharmDefinition> definitions) {
		MODELS.clear();
		GUN_MODELS.clear();
		COLLISION_SHAPES.clear();
		LAYOUT_CACHES.clear();
		CUTOUT_RENDER_TYPES.clear();
		AcceleratedRenderingBridge.clearCaches();
		BedrockCubeGeometry.clearCache();
		if (definitions == null || definitions.isEmpty()) {
			return;
		}
		if (preloadOnResourceReload()) {
			for (CharmDefinition definition : definitions) {
				preload(definition);
			}
		}
		TaczCharms.LOGGER.debug("Prepared {} TACZ charm definitions; render caches will initialize on demand", definitions.size());
	}

	/**
	 * Warms the caches for one definition: the cutout render type, the model, and, for each of the
	 * six axis normals in PRELOAD_NORMALS, a layout cache and a collision shape. The collision
	 * shape takes the layout cache's collision profile as its fallback, so the layout cache is
	 * built first. A definition with no model or texture, or whose model cannot be loaded, is
	 * skipped without error.
	 */
	public static void preload(CharmDefinition definition) {
		if (definition == null || definition.model() == null || definition.texture() == null) {
			return;
		}
		cutoutRenderType(definition.texture());
		BedrockModel model = model(definition);
		if (model == null) {
			return;
		}
		Vector3f forwardAxis = safeForwardAxis(definition.render().forwardAxis());
		for (Vector3f normal : PRELOAD_NORMALS) {
			LayoutCache layoutCache = layoutCache(model, definition, normal, forwardAxis);
			collisionShape(model, definition, normal, forwardAxis, layoutCache.collisionProfile());
		}
	}

	/**
	 * Renders a charm from the binding on the gun stack without a captured frame pose. The chain
	 * runs from binding to definition to model, then surface placement, layout offsets and
	 * collision probes, then an optional physics step, then drawing. Any missing link returns
	 * silently. Physics on this path uses the point-mass CharmPhysicsState with rest probes only
	 * and no gun collision boxes.
	 */
	public static void render(ItemStack gunStack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, float partialTick) {
		Optional<GunCharmData> binding = GunCharmData.get(gunStack);
		if (binding.isEmpty()) {
			return;
		}
		Optional<CharmDefinition> definition = CharmDefinitionManager.INSTANCE.get(binding.get().charmId());
		if (definition.isEmpty()) {
			return;
		}
		BedrockModel model = model(definition.get());
		if (model == null) {
			return;
		}
		CharmDefinition.Render renderSettings = definition.get().render();
		float[] tint = safeTint(renderSettings.tint());
		Vector3f forwardAxis = safeForwardAxis(renderSettings.forwardAxis());
		// Scales the stored hit point by 1/16, so a hit at (8, 4, 0) becomes (0.5, 0.25, 0). It
		// then hands that point, with the binding's offset and normal and the definition's
		// clearance, to CharmAnchorPlacement for the starting position.
		Vector3f anchor = new Vector3f(binding.get().localHit()).mul(0.0625F);
		Vector3f basePosition = CharmAnchorPlacement.initialPosition(
				anchor,
				binding.get().localOffset(),
				binding.get().localNormal(),
				renderSettings.anchorClearancePixels().floatValue()
		);
		LayoutCache layoutCache = layoutCache(model, definition.get(), binding.get().localNormal(), forwardAxis);
		LayerOffsets offsets = layoutCache.offsets();
		CollisionProfile collisionProfile = layoutCache.collisionProfile();
		CollisionShape collisionShape = collisionShape(model, definition.get(), binding.get().localNormal(), forwardAxis, collisionProfile);
		List<CharmCollisionProbe> restCollisionProbes = collisionShape.probes();
		// Places the layered pivots relative to basePosition. The mass offset is the dynamic pivot
		// offset plus the collision profile offset, so the rest mass sits at the center of the
		// collision parts rather than at the pivot itself.
		CharmLayerPlacement placement = CharmLayerPlacement.fromAnchor(
				basePosition,
				offsets.anchor(),
				offsets.fixedPivot(),
				offsets.dynamicPivot(),
				massOffset(offsets, collisionProfile)
		);
		Vector3f physicsAnchor = placement.fixedPivotPosition();
		Vector3f initialPhysicsPosition = placement.massRestPosition();
		Vector3f renderPosition = new Vector3f(initialPhysicsPosition);
		if (TaczCharmsConfig.enablePhysics()) {
			// State is looked up per binding, so it carries over between frames and each bound
			// charm swings on its own.
			CharmPhysicsState state = CharmRenderStateCache.get(binding.get());
			CharmPhysicsSettings settings = effectiveSwingSettings(
					clampIterations(definition.get().physics()),
					physicsAnchor,
					initialPhysicsPosition
			);
			// deltaSeconds is the client's frame time value divided by 20; the same expression is
			// recomputed for the renderCharm calls below.
			float deltaSeconds = Minecraft.m_91087_().m_91297_() / 20.0F;
			// Total acceleration is the camera-turn response plus the gravity that
			// CharmFrameForces gives for the current view pitch, scaled by the definition's
			// gravity scale.
			Vector3f totalAcceleration = new Vector3f(cameraAcceleration(partialTick, deltaSeconds))
					.add(viewGravity(partialTick, settings.gravityScale()));
			state.stepWithCollisionProbes(
					physicsAnchor,
					initialPhysicsPosition,
					totalAcceleration,
					settings,
					deltaSeconds,
					basePosition,
					binding.get().localNormal(),
					0.0F,
					restCollisionProbes,
					List.of()
			);
			renderPosition = state.position();
			// When the stepped position is non-finite or outside the range that
			// renderPositionInSafeRange allows, the state is reset to rest and this frame draws
			// the rest position, so a diverged simulation is drawn at rest instead of far from the
			// gun.
			if (!renderPositionInSafeRange(
					physicsAnchor,
					initialPhysicsPosition,
					renderPosition,
					settings,
					collisionProfile.radius()
			)) {
				state.reset(physicsAnchor, initialPhysicsPosition);
				renderPosition = initialPhysicsPosition;
			}
		}
		// When the gun's display model resolves the binding's anchor, the charm is drawn relative
		// to that resolved anchor and normal; otherwise it falls back to the binding's own base
		// position and normal.
		Optional<BedrockPart> gunRoot = gunRoot(binding.get().displayId());
		if (gunRoot.isPresent()) {
			Optional<GunAnchorResolver.ResolvedAnchor> resolved = GunAnchorResolver.resolve(gunRoot.get(), binding.get());
			if (resolved.isPresent()) {
				renderCharm(
						model,
						definition.get(),
						poseStack,
						buffer,
						context,
						light,
						overlay,
						renderPosition,
						basePosition,
						resolved.get(),
						tint,
						forwardAxis,
						binding.get(),
						Minecraft.m_91087_().m_91297_() / 20.0F,
						null
				);
				return;
			}
		}
		renderCharm(
				model,
				definition.get(),
				poseStack,
				buffer,
				context,
				light,
				overlay,
				renderPosition,
				basePosition,
				null,
				tint,
				forwardAxis,
				binding.get(),
				Minecraft.m_91087_().m_91297_() / 20.0F,
				null
		);
	}

	/**
	 * Draws a charm as a standalone item with no physics. It measures the bounds of the named
	 * layout parts, falls back to every part the model renders when those give no valid bounds,
	 * and then centers and scales the model to fit.
	 */
	public static void renderItem(ResourceLocation charmId, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
		Optional<CharmDefinition> definition = CharmDefinitionManager.INSTANCE.get(charmId);
		if (definition.isEmpty()) {
			return;
		}
		BedrockModel model = model(definition.get());
		if (model == null) {
			return;
		}
		List<String> parts = layoutPartNames(definition.get().layout());
		ModelBounds bounds = modelBounds(model, parts);
		if (bounds == null || !bounds.isValid()) {
			bounds = modelBounds(model, model.getShouldRender().stream().map(part -> part.name).toList());
		}
		// With no usable bounds the model stays uncentered and is treated as 0.16 units on each
		// edge.
		Vector3f center = bounds != null && bounds.isValid() ? bounds.center() : new Vector3f();
		Vector3f size = bounds != null && bounds.isValid() ? bounds.size() : new Vector3f(0.16F);
		// The largest edge, floored at 0.01, sets fitScale = 0.72 / maxEdge clamped to [1, 10]. An
		// edge of 0.16 gives 4.5, an edge of 0.05 gives 14.4 clamped to 10, and an edge of 1.0
		// gives 0.72 raised to 1, so small charms are enlarged and large ones are not shrunk.
		float maxEdge = Math.max(0.01F, Math.max(Math.abs(size.x), Math.max(Math.abs(size.y), Math.abs(size.z))));
		float fitScale = Math.max(1.0F, Math.min(10.0F, 0.72F / maxEdge));
		float[] tint = safeTint(definition.get().render().tint());

		poseStack.m_85836_();
		// GUI and ground views get a fixed tilt of 24, -34 and 180 degrees about three axes around
		// the block center. Other contexts are raised and mirrored on two axes, and FIXED gets a
		// further 90 degree turn.
		if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.GROUND) {
			poseStack.m_252880_(0.5F, 0.5F, 0.5F);
			poseStack.m_252781_(Axis.f_252529_.m_252977_(24.0F));
			poseStack.m_252781_(Axis.f_252436_.m_252977_(-34.0F));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
		} else {
			poseStack.m_252880_(0.5F, 2.0F, 0.5F);
			poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
			if (context == ItemDisplayContext.FIXED) {
				poseStack.m_252781_(Axis.f_252392_.m_252977_(90.0F));
			}
		}
		poseStack.m_85841_(fitScale, fitScale, fitScale);
		// Translating by the negated bounds center after scaling puts the middle of the model at
		// the point set up above.
		poseStack.m_252880_(-center.x, -center.y, -center.z);
		// Anchor capture in CharmRenderContext is paused while the charm's own parts are drawn and
		// resumed in finally, so an exception during drawing cannot leave it paused. The same
		// pattern wraps every charm draw in this class.
		CharmRenderContext.suspendAnchorCapture();
		try {
			renderModelIntoBuffer(
					model,
					poseStack,
					buffer,
					context,
					cutoutRenderType(definition.get().texture()),
					light,
					safeOverlay(overlay),
					tint
			);
		} finally {
			CharmRenderContext.resumeAnchorCapture();
		}
		poseStack.m_85849_();
	}

	/**
	 * Renders the charm for the frame that CharmRenderContext currently holds, in the space of its
	 * captured anchor pose, and returns whether it drew. It returns false when there is no frame,
	 * binding, anchor pose, definition or model. Unlike render, this path uses the rigid physics
	 * state, gun collision boxes from the frame, and rotated probes and convex compounds.
	 */
	public static boolean renderCapturedOnCurrentFrame(PoseStack poseStack) {
		CharmRenderContext.Frame frame = CharmRenderContext.current();
		if (frame == null) {
			return false;
		}
		GunCharmData binding = frame.binding();
		if (binding == null || frame.anchorPose() == null || frame.anchorNormal() == null) {
			logMissingAnchor(frame, binding);
			return false;
		}
		// The frame's physics claim is taken before the definition and model checks, so it is used
		// up even when those checks then return false.
		boolean updatePhysics = frame.claimPhysicsUpdate();
		Optional<CharmDefinition> definition = CharmDefinitionManager.INSTANCE.get(binding.charmId());
		if (definition.isEmpty()) {
			return false;
		}
		BedrockModel model = model(definition.get());
		if (model == null) {
			return false;
		}
		CharmDefinition.Render renderSettings = definition.get().render();
		float[] tint = safeTint(renderSettings.tint());
		Vector3f forwardAxis = safeForwardAxis(renderSettings.forwardAxis());
		Vector3f anchor = new Vector3f(binding.localHit()).mul(0.0625F);
		Vector3f basePosition = CharmAnchorPlacement.initialPosition(
				anchor,
				binding.localOffset(),
				binding.localNormal(),
				renderSettings.anchorClearancePixels().floatValue()
		);
		LayoutCache layoutCache = layoutCache(model, definition.get(), binding.localNormal(), forwardAxis);
		LayerOffsets offsets = layoutCache.offsets();
		CollisionProfile collisionProfile = layoutCache.collisionProfile();
		CollisionShape collisionShape = collisionShape(model, definition.get(), binding.localNormal(), forwardAxis, collisionProfile);
		List<CharmCollisionProbe> restCollisionProbes = collisionShape.probes();
		CharmCollisionCompound restCollisionCompound = collisionShape.compound();
		CharmLayerPlacement placement = CharmLayerPlacement.fromAnchor(
				basePosition,
				offsets.anchor(),
				offsets.fixedPivot(),
				offsets.dynamicPivot(),
				massOffset(offsets, collisionProfile)
		);
		Vector3f physicsAnchor = placement.fixedPivotPosition();
		Vector3f initialPhysicsPosition = placement.massRestPosition();
		Vector3f renderPosition = new Vector3f(initialPhysicsPosition);
		Vector3f totalAcceleration = new Vector3f();
		if (TaczCharmsConfig.enablePhysics()) {
			CharmRigidPhysicsState state = CharmRenderStateCache.getRigid(binding);
			// Stepping needs both the frame's claim and a per-state claim for this render frame
			// key, so a charm drawn more than once for the same key steps only once. Draws that do
			// not step reuse the state's last render position.
			updatePhysics = updatePhysics && CharmRenderStateCache.claimPhysicsFrame(state, frame.renderFrameKey());
			if (!updatePhysics) {
				renderPosition = state.renderPosition();
			}
			CharmPhysicsSettings settings = effectiveSwingSettings(
					clampIterations(definition.get().physics()),
					physicsAnchor,
					initialPhysicsPosition
			);
			float deltaSeconds = Minecraft.m_91087_().m_91297_() / 20.0F;
			// The physics anchor is carried into render space through the captured pose so the
			// state can track its motion over time. That inertial acceleration, times 3.15, makes
			// the charm lag when the gun itself moves.
			Vector3f renderAnchor = CharmFrameForces.localPositionToRender(frame.anchorPose(), physicsAnchor);
			Vector3f renderAnchorInertia = state.anchorInertialAcceleration(renderAnchor, deltaSeconds)
					.mul(ANCHOR_INERTIA_GAIN);
			Vector3f gravity = viewGravity(frame.partialTick(), settings.gravityScale());
			// Camera and anchor inertia are both scaled by massInertiaScale before they are
			// combined, so light charms react more than heavy ones; gravity is not scaled.
			// capturedTotalAcceleration combines the three using the anchor pose.
			float inertiaScale = massInertiaScale(settings.mass());
			totalAcceleration = CharmFrameForces.capturedTotalAcceleration(
					frame.anchorPose(),
					gravity,
					cameraAcceleration(frame.partialTick(), deltaSeconds).mul(inertiaScale),
					renderAnchorInertia.mul(inertiaScale)
			);
			// On draws that do not step, acceleration is zeroed so the body roll below gets no
			// push from forces that were not simulated.
			if (!updatePhysics) {
				totalAcceleration.zero();
			}
			// Collision queries center on the midpoint between the current and rest mass positions
			// and widen with the current displacement, so a swinging charm still finds boxes near
			// both ends of its travel.
			Vector3f collisionFocus = collisionFocus(state, initialPhysicsPosition);
			float collisionSearchRadius = collisionSearchRadius(
					state,
					initialPhysicsPosition,
					collisionProfile.radius()
			);
			// Collision shapes are posed where the mass is expected to be after this step: the
			// current position advanced by half of dt squared times the acceleration. Before the
			// first step the rest position is used.
			Vector3f predictedMassPosition = state.initialized()
					? predictedMassPosition(state.position(), totalAcceleration, deltaSeconds)
					: initialPhysicsPosition;
			// Probes and the compound are rotated about the predicted dynamic pivot by the swing
			// that carries the body's unrotated rest mass onto the predicted mass position.
			Vector3f predictedDynamicPivot = currentDynamicPivot(
					placement.fixedPivotPosition(),
					placement.dynamicPivotRestPosition(),
					predictedMassPosition
			);
			List<CharmCollisionProbe> swingCollisionProbes = rotatedCollisionProbes(
					restCollisionProbes,
					predictedDynamicPivot,
					restBodyMassPosition(
							predictedDynamicPivot,
							placement.dynamicPivotRestPosition(),
							placement.massRestPosition()
					),
					predictedMassPosition
			);
			CharmCollisionCompound swingCollisionCompound = rotatedCollisionCompound(
					restCollisionCompound,
					predictedDynamicPivot,
					restBodyMassPosition(
							predictedDynamicPivot,
							placement.dynamicPivotRestPosition(),
							placement.massRestPosition()
					),
					predictedMassPosition
			);
			// Asks the frame for at most 48 gun collision boxes, plus its compound, within the
			// search radius, in the same anchor space as the physics positions.
			CharmRenderContext.CollisionQuery gunCollision = frame.collisionQueryInAnchorSpace(
					collisionFocus,
					collisionSearchRadius,
					MAX_COLLISION_BOXES
			);

			// Only the stepping draw advances the state. Its result is checked the same way as in
			// render and reset to rest when it is out of range.
			if (updatePhysics) {
				state.step(
						physicsAnchor,
						initialPhysicsPosition,
						totalAcceleration,
						settings,
						deltaSeconds,
						swingCollisionProbes,
						gunCollision.boxes(),
						swingCollisionCompound,
						gunCollision.compound()
				);
				renderPosition = state.renderPosition();
				if (!renderPositionInSafeRange(
						physicsAnchor,
						initialPhysicsPosition,
						renderPosition,
						settings,
						collisionProfile.radius()
				)) {
					state.reset(physicsAnchor, initialPhysicsPosition);
					renderPosition = initialPhysicsPosition;
				}
			}
			// With debug collision on, probes and debug vertices are posed for the drawn position
			// rather than the predicted one and drawn in the anchor pose's space; the compound is
			// drawn as it was predicted.
			if (TaczCharmsConfig.debugCollision()) {
				Vector3f renderDynamicPivot = currentDynamicPivot(
						placement.fixedPivotPosition(),
						placement.dynamicPivotRestPosition(),
						renderPosition
				);
				List<CharmCollisionProbe> debugProbes = rotatedCollisionProbes(
						restCollisionProbes,
						renderDynamicPivot,
						restBodyMassPosition(
								renderDynamicPivot,
								placement.dynamicPivotRestPosition(),
								placement.massRestPosition()
						),
						renderPosition
				);
				List<Vector3f> debugVertices = rotatedCollisionVertices(
						collisionShape.debugVertices(),
						renderDynamicPivot,
						restBodyMassPosition(
								renderDynamicPivot,
								placement.dynamicPivotRestPosition(),
								placement.massRestPosition()
						),
						renderPosition
				);
				poseStack.m_85836_();
				// The current pose and normal matrices are replaced with the captured ones, so the
				// debug shapes and the charm are drawn in anchor space whatever transforms the
				// caller had applied.
				poseStack.m_85850_().m_252922_().set(frame.anchorPose());
				poseStack.m_85850_().m_252943_().set(frame.anchorNormal());
				CharmDebugRenderer.render(
						poseStack,
						frame.buffer(),
						renderPosition,
						physicsAnchor,
						binding.localNormal(),
						debugProbes,
						gunCollision.boxes(),
						debugVertices,
						swingCollisionCompound
				);
				poseStack.m_85849_();
			}
		}
		poseStack.m_85836_();
		poseStack.m_85850_().m_252922_().set(frame.anchorPose());
		poseStack.m_85850_().m_252943_().set(frame.anchorNormal());
		// totalAcceleration is forwarded so the body roll state can respond to it; on draws that
		// do not step it is zero.
		renderCharmOnBone(
				model,
				definition.get(),
				poseStack,
				frame.buffer(),
				frame.displayContext(),
				frame.light(),
				frame.overlay(),
				renderPosition,
				basePosition,
				binding.localNormal(),
				tint,
				forwardAxis,
				binding,
				Minecraft.m_91087_().m_91297_() / 20.0F,
				totalAcceleration
		);
		poseStack.m_85849_();
		return true;
	}

	/**
	 * Time of the last missing-anchor debug message, shared by all charms, used to throttle it.
	 */
	private static long lastMissingAnchorLogMillis;

	/**
	 * Logs nothing for a frame without a binding. Otherwise it logs at most once per 2500 ms
	 * across all charms: after a message at t=1000 ms, calls up to t=3499 stay silent.
	 */
	private static void logMissingAnchor(CharmRenderContext.Frame frame, GunCharmData binding) {
		if (binding == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastMissingAnchorLogMillis < 2500L) {
			return;
		}
		lastMissingAnchorLogMillis = now;
		TaczCharms.LOGGER.debug(
				"Skipped charm render: no captured anchor pose. context={}, bone={}, cube={}, display={}",
				frame.displayContext(),
				binding.boneName(),
				binding.cubeIndex(),
				binding.displayId()
		);
	}

	/**
	 * Lengthens the configured rope to at least the rest distance between anchor and mass, so the
	 * constraint does not pull the charm up out of its rest pose: a rope of 0.05 with a rest
	 * distance of 0.12 becomes 0.12. Non-finite positions count as distance 0 and keep the
	 * configured rope. The other settings are copied unchanged.
	 */
	private static CharmPhysicsSettings effectiveSwingSettings(
			CharmPhysicsSettings settings,
			Vector3f anchor,
			Vector3f restMassPosition
	) {
		float restLength = finite(anchor) && finite(restMassPosition)
				? anchor.distance(restMassPosition)
				: 0.0F;
		float ropeLength = Math.max(settings.ropeLength(), restLength);
		return new CharmPhysicsSettings(
				settings.mass(),
				ropeLength,
				settings.damping(),
				settings.stiffness(),
				settings.solverIterations(),
				settings.gravityScale()
		);
	}

	/**
	 * Caps solver iterations at the configured maximum, so 12 requested with a cap of 8 gives 8;
	 * the other settings pass through.
	 */
	private static CharmPhysicsSettings clampIterations(CharmPhysicsSettings settings) {
		return new CharmPhysicsSettings(
				settings.mass(),
				settings.ropeLength(),
				settings.damping(),
				settings.stiffness(),
				Math.min(settings.solverIterations(), TaczCharmsConfig.maxSolverIterations()),
				settings.gravityScale()
		);
	}

	/**
	 * Upper bound on gun collision boxes requested per charm per frame.
	 */
	private static final int MAX_COLLISION_BOXES = 48;
	/**
	 * Paired with cachedCameraPartialTickBits as the key that cachedCameraAcceleration belongs to.
	 */
	private static long cachedCameraTick = Long.MIN_VALUE;
	private static int cachedCameraPartialTickBits;
	private static final Vector3f cachedCameraAcceleration = new Vector3f();
	/**
	 * False until a sample has been taken. The first sample only records yaw and pitch and yields
	 * zero, so there is no spike from differencing against an unknown earlier angle.
	 */
	private static boolean cameraInitialized;
	private static float lastYaw;
	private static float lastPitch;

	// Result is cached per game tick and partial tick so several charms in one frame share it.
	private static Vector3f cameraAcceleration(float partialTick, float deltaSeconds) {
		Minecraft minecraft = Minecraft.m_91087_();
		// When the field read here is null the tracker is marked uninitialized and zero is
		// returned, so the next sample starts fresh instead of differencing against an old angle.
		if (minecraft.f_91074_ == null) {
			cameraInitialized = false;
			return new Vector3f();
		}
		long tick = minecraft.f_91073_ == null ? Long.MIN_VALUE : minecraft.f_91073_.m_46467_();
		// The partial tick is compared by its bit pattern, so the cache hits only when the same
		// tick and the exact same float come back; a change in either resamples.
		int partialTickBits = Float.floatToIntBits(partialTick);
		// Callers get a copy, so they can change the result without touching the shared cache.
		if (tick == cachedCameraTick && partialTickBits == cachedCameraPartialTickBits) {
			return new Vector3f(cachedCameraAcceleration);
		}
		float yaw = minecraft.f_91074_.m_5675_(partialTick);
		float pitch = minecraft.f_91074_.m_5686_(partialTick);
		if (!cameraInitialized) {
			lastYaw = yaw;
			lastPitch = pitch;
			cachedCameraTick = tick;
			cachedCameraPartialTickBits = partialTickBits;
			cameraInitialized = true;
			cachedCameraAcceleration.zero();
			return new Vector3f();
		}
		// Yaw differences are wrapped into [-180, 180] so crossing the wrap point reads as a small
		// turn: 179 to -179 gives -358, wrapped to 2. The pitch delta is tracked, but
		// cameraMotionAcceleration uses only yaw.
		float yawDelta = wrapDegrees(yaw - lastYaw);
		float pitchDelta = pitch - lastPitch;
		lastYaw = yaw;
		lastPitch = pitch;
		cachedCameraTick = tick;
		cachedCameraPartialTickBits = partialTickBits;
		cachedCameraAcceleration.set(cameraMotionAcceleration(yawDelta, pitchDelta, deltaSeconds));
		return new Vector3f(cachedCameraAcceleration);
	}

	/**
	 * Same response at the 0.05 s reference step, where frameScale is 1.
	 */
	static Vector3f cameraMotionAcceleration(float yawDelta, float pitchDelta) {
		return cameraMotionAcceleration(yawDelta, pitchDelta, CAMERA_REFERENCE_DELTA_SECONDS);
	}

	// Uses the weaker of a linear response and a tanh-saturated flick response to yaw motion.
	static Vector3f cameraMotionAcceleration(float yawDelta, float pitchDelta, float deltaSeconds) {
		// Normalizes the yaw change to a 0.05 s step, so frameScale is 2 at 0.025 s and the same
		// turn speed gives the same response at any frame rate. dt is floored at 0.0001 to avoid
		// dividing by zero.
		float frameScale = CAMERA_REFERENCE_DELTA_SECONDS / Math.max(0.0001F, deltaSeconds);
		float normalizedYawDelta = yawDelta * frameScale;
		float moderateAcceleration = -normalizedYawDelta * CAMERA_MOTION_ACCELERATION;
		float flickAcceleration = -CAMERA_FLICK_ACCELERATION
				* (float) Math.tanh(normalizedYawDelta / CAMERA_FLICK_DEGREES);
		// At dt 0.025 a 2 degree turn normalizes to 4: moderate is -5.4 and flick is -29 *
		// tanh(0.25) = -7.1, so -5.4 is used. A 20 degree turn at dt 0.05 gives moderate -27 and
		// flick -29 * tanh(1.25) = -24.6, so the flick cap wins. Only x is set; y and z are always
		// zero.
		return new Vector3f(
				Math.abs(moderateAcceleration) < Math.abs(flickAcceleration) ? moderateAcceleration : flickAcceleration,
				0.0F,
				0.0F
		);
	}

	/**
	 * Scales inertia by 1 / sqrt(mass / 0.08) clamped to [0.42, 1.18]. Mass 0.08 gives 1, 0.16
	 * gives 0.71, 0.02 gives 2 capped at 1.18, and 0.5 gives 0.4 raised to 0.42. Mass is floored
	 * at 0.001, so zero or negative mass cannot divide by zero.
	 */
	private static float massInertiaScale(float mass) {
		float normalized = Math.max(0.001F, mass) / 0.08F;
		return Math.max(0.42F, Math.min(1.18F, (float) (1.0D / Math.sqrt(normalized))));
	}

	/**
	 * Base collision search reach, and also the cap on how much the current displacement can add
	 * to it.
	 */
	private static final float COLLISION_SEARCH_RADIUS = 0.24F;
	/**
	 * Multiplier and padding for the largest allowed anchor-to-render distance in
	 * renderPositionInSafeRange; the per-frame constant is extra slack on the distance from rest.
	 */
	private static final float MAX_RENDER_DISTANCE_MULTIPLIER = 2.35F;
	private static final float MAX_RENDER_DISTANCE_PADDING = 0.18F;
	private static final float MAX_RENDER_DISPLACEMENT_PER_FRAME = 0.42F;
	/**
	 * Camera response constants: linear gain per normalized degree of yaw, the ceiling of the tanh
	 * flick response, the degrees at which tanh reaches about 0.76 of that ceiling, and the
	 * reference step in seconds.
	 */
	private static final float CAMERA_MOTION_ACCELERATION = 1.35F;
	private static final float CAMERA_FLICK_ACCELERATION = 29.0F;
	private static final float CAMERA_FLICK_DEGREES = 16.0F;
	private static final float CAMERA_REFERENCE_DELTA_SECONDS = 0.05F;
	/**
	 * Gain on the anchor's own inertial acceleration in renderCapturedOnCurrentFrame.
	 */
	private static final float ANCHOR_INERTIA_GAIN = 3.15F;

	static float surfaceCollisionRadius(List<CharmCollisionBox> collisionBoxes) {
		return 0.0F;
	}

	/**
	 * With no initialized state the focus is the rest position; otherwise it is the midpoint of
	 * the current and rest positions, so current (0, -0.2, 0) and rest (0, -0.1, 0) give (0,
	 * -0.15, 0).
	 */
	static Vector3f collisionFocus(CharmPhysicsState state, Vector3f restPosition) {
		if (state == null || !state.initialized()) {
			return new Vector3f(restPosition);
		}
		return state.position().add(restPosition).mul(0.5F);
	}

	/**
	 * Same midpoint rule for the rigid state used by renderCapturedOnCurrentFrame.
	 */
	static Vector3f collisionFocus(CharmRigidPhysicsState state, Vector3f restPosition) {
		if (state == null || !state.initialized()) {
			return new Vector3f(restPosition);
		}
		return state.position().add(restPosition).mul(0.5F);
	}

	/**
	 * The radius is 0.24 plus the collision radius, plus the current distance from rest capped at
	 * 0.24. A collision radius of 0.03 with a displacement of 0.1 gives 0.37, and the result
	 * cannot exceed 0.48 plus the collision radius. A negative collision radius counts as zero.
	 */
	static float collisionSearchRadius(CharmPhysicsState state, Vector3f restPosition, float collisionRadius) {
		float radius = COLLISION_SEARCH_RADIUS + Math.max(0.0F, collisionRadius);
		if (state != null && state.initialized()) {
			radius += Math.min(state.position().distance(restPosition), COLLISION_SEARCH_RADIUS);
		}
		return radius;
	}

	/**
	 * Same rule for the rigid state.
	 */
	static float collisionSearchRadius(CharmRigidPhysicsState state, Vector3f restPosition, float collisionRadius) {
		float radius = COLLISION_SEARCH_RADIUS + Math.max(0.0F, collisionRadius);
		if (state != null && state.initialized()) {
			radius += Math.min(state.position().distance(restPosition), COLLISION_SEARCH_RADIUS);
		}
		return radius;
	}

	/**
	 * Advances by 0.5 * dt^2 * a with dt clamped to [0.001, 0.05] and velocity ignored: a = (0,
	 * -9.8, 0) at dt 0.05 moves the point down 0.01225. Non-finite acceleration returns the
	 * current position unchanged.
	 */
	private static Vector3f predictedMassPosition(Vector3f currentPosition, Vector3f totalAcceleration, float deltaSeconds) {
		Vector3f prediction = new Vector3f(currentPosition);
		if (!finite(totalAcceleration)) {
			return prediction;
		}
		float dt = Math.max(0.001F, Math.min(deltaSeconds, 0.05F));
		return prediction.fma(0.5F * dt * dt, totalAcceleration);
	}

	/**
	 * Rejects any non-finite position, then allows the render position up to maxDistance from the
	 * anchor and maxDistance + 0.42 from rest. With a rest distance of 0.1, a rope of 0.08 and a
	 * collision radius of 0.03, maxDistance = 0.1 * 2.35 + 0.18 + 0.03 = 0.445, so more than 0.445
	 * from the anchor or 0.865 from rest is out of range. maxDistance is never below 0.08.
	 */
	private static boolean renderPositionInSafeRange(
			Vector3f anchor,
			Vector3f restPosition,
			Vector3f renderPosition,
			CharmPhysicsSettings settings,
			float collisionRadius
	) {
		if (!finite(anchor) || !finite(restPosition) || !finite(renderPosition)) {
			return false;
		}
		float restDistance = Math.max(anchor.distance(restPosition), settings.ropeLength());
		float maxDistance = Math.max(
				0.08F,
				restDistance * MAX_RENDER_DISTANCE_MULTIPLIER
						+ MAX_RENDER_DISTANCE_PADDING
						+ Math.max(0.0F, collisionRadius)
		);
		if (anchor.distance(renderPosition) > maxDistance) {
			return false;
		}
		return renderPosition.distance(restPosition) <= maxDistance + MAX_RENDER_DISPLACEMENT_PER_FRAME;
	}

	/**
	 * Keeps the rest length of the arm from the fixed pivot to the dynamic pivot but points it at
	 * the mass, so the ring layer follows the swing rigidly. Fixed (0,0,0), rest dynamic
	 * (0,-0.1,0) and mass (0.1,-0.1,0) give (0.0707,-0.0707,0). A zero-length arm or non-finite
	 * mass returns the rest pivot, and a mass sitting on the fixed pivot keeps the rest direction.
	 */
	private static Vector3f currentDynamicPivot(
			Vector3f fixedPivot,
			Vector3f restDynamicPivot,
			Vector3f massPosition
	) {
		Vector3f restDelta = new Vector3f(restDynamicPivot).sub(fixedPivot);
		float length = restDelta.length();
		if (!Float.isFinite(length) || length < 0.000001F || !finite(massPosition)) {
			return new Vector3f(restDynamicPivot);
		}
		Vector3f direction = new Vector3f(massPosition).sub(fixedPivot);
		if (!finite(direction) || direction.lengthSquared() < 0.00000001F) {
			direction.set(restDelta);
		}
		return new Vector3f(fixedPivot).fma(length, direction.normalize());
	}

	/**
	 * Where the body's mass would sit if the body hung unrotated from the current dynamic pivot:
	 * the rest mass shifted by however far the dynamic pivot moved. Body swing rotations are
	 * measured from this point to the actual mass.
	 */
	private static Vector3f restBodyMassPosition(
			Vector3f currentDynamicPivot,
			Vector3f restDynamicPivot,
			Vector3f restMassPosition
	) {
		return new Vector3f(currentDynamicPivot).add(new Vector3f(restMassPosition).sub(restDynamicPivot));
	}

	/**
	 * Body parts are the dynamic parts minus null, blank and the dynamic pivot part. If that
	 * filter leaves nothing, the unfiltered dynamic list is returned, so a layout whose only
	 * dynamic part is the pivot still has a body.
	 */
	private static List<String> bodyPartNames(CharmModelLayout layout) {
		if (layout == null) {
			return List.of();
		}
		List<String> parts = layout.dynamicParts().stream()
				.filter(name -> name != null && !name.isBlank() && !name.equals(layout.dynamicPivotPart()))
				.toList();
		return parts.isEmpty() ? layout.dynamicParts() : parts;
	}

	/**
	 * The first non-blank body part name, else the fallback, else the empty string; partOffset
	 * treats a blank name as no part and returns zero.
	 */
	private static String bodyPivotPart(List<String> bodyParts, String fallback) {
		if (bodyParts != null) {
			for (String part : bodyParts) {
				if (part != null && !part.isBlank()) {
					return part;
				}
			}
		}
		return fallback == null ? "" : fallback;
	}

	/**
	 * Gravity from CharmFrameForces for the current view pitch, or for pitch 0 when the field read
	 * here is null.
	 */
	private static Vector3f viewGravity(float partialTick, float gravityScale) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) {
			return CharmFrameForces.viewPitchGravity(0.0F, gravityScale);
		}
		return CharmFrameForces.viewPitchGravity(minecraft.f_91074_.m_5686_(partialTick), gravityScale);
	}

	/**
	 * Brings an angle into [-180, 180] by whole turns: 350 becomes -10 and -190 becomes 170.
	 */
	private static float wrapDegrees(float value) {
		while (value > 180.0F) {
			value -= 360.0F;
		}
		while (value < -180.0F) {
			value += 360.0F;
		}
		return value;
	}

	/**
	 * Loaded charm models by model id. computeIfAbsent stores nothing for a null result, so a
	 * model that fails to load is retried on the next call.
	 */
	private static final Map<ResourceLocation, BedrockModel> MODELS = new HashMap<>();
	/**
	 * Gun display models by display id, used only to resolve anchors in render.
	 */
	private static final Map<ResourceLocation, BedrockModel> GUN_MODELS = new HashMap<>();
	/**
	 * Collision shapes and layout caches, keyed by model, part names, render transform and
	 * quantized directions; only reloadDefinitions clears them.
	 */
	private static final Map<CollisionShapeKey, CollisionShape> COLLISION_SHAPES = new HashMap<>();
	private static final Map<LayoutCacheKey, LayoutCache> LAYOUT_CACHES = new HashMap<>();
	/**
	 * Cutout render type per texture id.
	 */
	private static final Map<ResourceLocation, RenderType> CUTOUT_RENDER_TYPES = new HashMap<>();
	/**
	 * Collision profile radius bounds: the default used when no bounds exist, which is also the
	 * floor, and the ceiling for the half diagonal of the collision parts.
	 */
	private static final float DEFAULT_MODEL_COLLISION_RADIUS = 0.03F;
	private static final float MAX_MODEL_COLLISION_RADIUS = 0.055F;
	/**
	 * Range for per-cube probe radii, applied in probeRadius and surfaceProbeRadius.
	 */
	private static final float MIN_PROBE_RADIUS = 0.00075F;
	private static final float MAX_PROBE_RADIUS = 0.0043F;
	private static final float CYLINDER_MANIFOLD_INSET = 0.01F;
	private static final float CYLINDER_HEIGHT_WINDOW = 0.018F;
	private static final int CYLINDER_HEIGHT_LAYERS = 5;
	private static final int CYLINDER_RADIAL_SEGMENTS = 8;
	/**
	 * Caps on probes per shape, convex parts in a compound, and proxy boxes before merging stops.
	 */
	private static final int MAX_COLLISION_PROBES = 18;
	private static final int MAX_CONVEX_COLLISION_PARTS = 10;
	private static final int MAX_PROXY_BOXES = 14;
	/**
	 * A proxy merge is refused only when its fill ratio is under 0.68 and its empty volume is also
	 * over 0.000035.
	 */
	private static final float PROXY_MERGE_MIN_FILL_RATIO = 0.68F;
	private static final float PROXY_MERGE_MAX_EMPTY_VOLUME = 0.000035F;
	/**
	 * Edge floor used by elongatedRatio so very thin boxes do not give huge ratios; boxes whose
	 * ratio is at or above 3.2 get probes spread along their longest axis.
	 */
	private static final float PROXY_MIN_EDGE = 0.0025F;
	private static final float PROXY_ELONGATED_RATIO = 3.2F;
	/**
	 * Padding added to each proxy contact radius, and the range that the padded radius is clamped
	 * to.
	 */
	private static final float PROXY_CONTACT_SKIN = 0.00045F;
	private static final float PROXY_MIN_CONTACT_RADIUS = 0.0011F;
	private static final float PROXY_MAX_CONTACT_RADIUS = 0.0050F;

	/**
	 * Loads the model through ClientAssetsManager on first use, picks the new or legacy Bedrock
	 * format from the file, and caches the result.
	 */
	private static BedrockModel model(CharmDefinition definition) {
		return MODELS.computeIfAbsent(definition.model(), id -> {
			BedrockModelPOJO pojo = ClientAssetsManager.INSTANCE.getBedrockModelPOJO(id);
			if (pojo == null) {
				return null;
			}
			BedrockVersion version = BedrockVersion.isNewVersion(pojo) ? BedrockVersion.NEW : BedrockVersion.LEGACY;
			return new BedrockModel(pojo, version);
		});
	}

	/**
	 * Builds the gun's animated display model once per display id and returns its root node. A
	 * missing display, model location or file stores nothing and gives empty, so it is retried the
	 * next time.
	 */
	private static Optional<BedrockPart> gunRoot(ResourceLocation displayId) {
		BedrockModel model = GUN_MODELS.computeIfAbsent(displayId, id -> {
			GunDisplay display = ClientAssetsManager.INSTANCE.getGunDisplay(id);
			if (display == null || display.getModelLocation() == null) {
				return null;
			}
			BedrockModelPOJO pojo = ClientAssetsManager.INSTANCE.getBedrockModelPOJO(display.getModelLocation());
			if (pojo == null) {
				return null;
			}
			BedrockVersion version = BedrockVersion.isNewVersion(pojo) ? BedrockVersion.NEW : BedrockVersion.LEGACY;
			return new BedrockAnimatedModel(pojo, version);
		});
		if (model instanceof BedrockAnimatedModel animatedModel) {
			return Optional.ofNullable(animatedModel.getRootNode());
		}
		return Optional.empty();
	}

	/**
	 * With a resolved anchor, the physics displacement from base to mass is moved onto the
	 * resolved anchor plus offset: base (0.5, 0.25, 0) and mass (0.5, 0.2, 0.01) add (0, -0.05,
	 * 0.01) to that point, and the resolved normal orients the charm. Without one, the base
	 * position and binding normal are used directly.
	 */
	private static void renderCharm(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f massPosition,
			Vector3f basePosition,
			GunAnchorResolver.ResolvedAnchor resolved,
			float[] tint,
			Vector3f forwardAxis,
			GunCharmData binding,
			float deltaSeconds,
			Vector3f totalAcceleration
	) {
		poseStack.m_85836_();

		if (resolved != null) {
			Vector3f delta = new Vector3f(massPosition).sub(basePosition);
			Vector3f fixedPosition = new Vector3f(resolved.anchor()).add(resolved.offset());
			Vector3f finalPosition = new Vector3f(fixedPosition).add(delta);

			renderCharmLayered(
					model,
					definition,
					poseStack,
					buffer,
					context,
					light,
					overlay,
					fixedPosition,
					finalPosition,
					resolved.normal(),
					tint,
					forwardAxis,
					binding,
					deltaSeconds,
					totalAcceleration
			);
		} else {
			Vector3f fixedPosition = new Vector3f(basePosition);
			renderCharmLayered(
					model,
					definition,
					poseStack,
					buffer,
					context,
					light,
					overlay,
					fixedPosition,
					massPosition,
					binding.localNormal(),
					tint,
					forwardAxis,
					binding,
					deltaSeconds,
					totalAcceleration
			);
		}

		poseStack.m_85849_();
	}

	/**
	 * Used when the pose already holds the captured anchor pose, so positions are drawn as given,
	 * with the binding's normal.
	 */
	private static void renderCharmOnBone(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f massPosition,
			Vector3f basePosition,
			Vector3f localNormal,
			float[] tint,
			Vector3f forwardAxis,
			GunCharmData binding,
			float deltaSeconds,
			Vector3f totalAcceleration
	) {
		poseStack.m_85836_();

		renderCharmLayered(
				model,
				definition,
				poseStack,
				buffer,
				context,
				light,
				overlay,
				basePosition,
				massPosition,
				localNormal,
				tint,
				forwardAxis,
				binding,
				deltaSeconds,
				totalAcceleration
		);

		poseStack.m_85849_();
	}

	/**
	 * Draws three layers that share one placement: fixed parts at the model root, dynamic pivot
	 * (ring) parts swinging about the fixed pivot, and body parts swinging about the current
	 * dynamic pivot. Non-layered layouts, and layered ones where no layer has parts or a mesh,
	 * fall back to drawing the whole model at the mass position.
	 */
	private static void renderCharmLayered(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f fixedPosition,
			Vector3f massPosition,
			Vector3f orientationNormal,
			float[] tint,
			Vector3f forwardAxis,
			GunCharmData binding,
			float deltaSeconds,
			Vector3f totalAcceleration
	) {
		CharmModelLayout layout = definition.layout();
		if (!layout.isLayered()) {
			renderCharmWhole(model, definition, poseStack, buffer, context, light, overlay, massPosition, orientationNormal, tint, forwardAxis);
			return;
		}

		// The layout cache is looked up with this call's orientation normal, which for a resolved
		// anchor can differ from the binding normal used when the physics ran.
		LayoutCache layoutCache = layoutCache(model, definition, orientationNormal, forwardAxis);
		LayerOffsets offsets = layoutCache.offsets();
		CollisionProfile collisionProfile = layoutCache.collisionProfile();
		CharmLayerPlacement placement = CharmLayerPlacement.fromAnchor(
				fixedPosition,
				offsets.anchor(),
				offsets.fixedPivot(),
				offsets.dynamicPivot(),
				massOffset(offsets, collisionProfile)
		);
		// The ring rotation takes the rest dynamic pivot to its current position around the fixed
		// pivot; the body rotation takes the unrotated body mass to the actual mass around the
		// dynamic pivot.
		Vector3f dynamicPivotPosition = currentDynamicPivot(
				placement.fixedPivotPosition(),
				placement.dynamicPivotRestPosition(),
				massPosition
		);
		Vector3f restBodyMassPosition = restBodyMassPosition(
				dynamicPivotPosition,
				placement.dynamicPivotRestPosition(),
				placement.massRestPosition()
		);
		Quaternionf ringSwingRotation = CharmLayerPlacement.swingRotation(
				placement.fixedPivotPosition(),
				placement.dynamicPivotRestPosition(),
				dynamicPivotPosition
		);
		Quaternionf bodySwingRotation = CharmLayerPlacement.swingRotation(
				dynamicPivotPosition,
				restBodyMassPosition,
				massPosition
		);
		// With a binding, twist comes from per-binding hinge and body roll states that receive
		// deltaSeconds; without one, a stateless hinge twist is computed. The body's contact bias
		// is 1.45 times its raw value, and only the body roll also gets the eccentric offset and
		// the acceleration.
		float contactTwistBias = contactTwistBias(
				binding,
				placement.fixedPivotPosition(),
				placement.dynamicPivotRestPosition()
		);
		Quaternionf hingeTwistRotation = binding == null
				? CharmLayerPlacement.hingeTwistRotation(
				placement.fixedPivotPosition(),
				placement.dynamicPivotRestPosition(),
				dynamicPivotPosition,
				orientationNormal
		)
				: CharmRenderStateCache.getHinge(binding).rotation(
				placement.fixedPivotPosition(),
				placement.dynamicPivotRestPosition(),
				dynamicPivotPosition,
				orientationNormal,
				deltaSeconds,
				contactTwistBias
		);
		float bodyContactTwistBias = contactTwistBias(binding, dynamicPivotPosition, restBodyMassPosition) * 1.45F;
		Quaternionf bodyTwistRotation = binding == null
				? CharmLayerPlacement.hingeTwistRotation(
				dynamicPivotPosition,
				restBodyMassPosition,
				massPosition,
				orientationNormal
		)
				: CharmRenderStateCache.getBodyRoll(binding).rotation(
				dynamicPivotPosition,
				restBodyMassPosition,
				massPosition,
				orientationNormal,
				deltaSeconds,
				bodyContactTwistBias,
				layoutCache.bodyEccentricOffset(),
				totalAcceleration
		);

		// Each layer reports whether it had anything to draw, so the whole-model fallback below
		// runs only when all three were empty.
		boolean renderedFixed = renderNamedParts(
				model,
				definition,
				poseStack,
				buffer,
				context,
				light,
				overlay,
				placement.modelRootPosition(),
				orientationNormal,
				layoutCache.fixedParts(),
				layoutCache.fixedMesh(),
				tint,
				forwardAxis
		);

		boolean renderedRing = renderNamedPartsWithSwing(
				model,
				definition,
				poseStack,
				buffer,
				context,
				light,
				overlay,
				placement.fixedPivotPosition(),
				layoutCache.fixedPivotOffset(),
				layoutCache.dynamicPivotOffset(),
				ringSwingRotation,
				hingeTwistRotation,
				orientationNormal,
				layoutCache.dynamicPivotParts(),
				layoutCache.dynamicPivotMesh(),
				tint,
				forwardAxis
		);

		boolean renderedBody = renderNamedPartsWithSwing(
				model,
				definition,
				poseStack,
				buffer,
				context,
				light,
				overlay,
				dynamicPivotPosition,
				layoutCache.dynamicPivotOffset(),
				layoutCache.bodyPivotOffset(),
				bodySwingRotation,
				bodyTwistRotation,
				orientationNormal,
				layoutCache.bodyParts(),
				layoutCache.bodyMesh(),
				tint,
				forwardAxis
		);

		if (!renderedFixed && !renderedRing && !renderedBody) {
			renderCharmWhole(model, definition, poseStack, buffer, context, light, overlay, massPosition, orientationNormal, tint, forwardAxis);
		}
	}

	/**
	 * Draws every renderable part of the model at one position: move there, face the surface,
	 * apply the render rotation, then the scale.
	 */
	private static void renderCharmWhole(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f position,
			Vector3f orientationNormal,
			float[] tint,
			Vector3f forwardAxis
	) {
		poseStack.m_85836_();
		poseStack.m_252880_(position.x, position.y, position.z);
		orientFacingSurface(poseStack, orientationNormal, forwardAxis);
		CharmDefinition.Render render = definition.render();
		applyRenderRotation(poseStack, render.rotation());
		poseStack.m_85841_(render.scale()[0], render.scale()[1], render.scale()[2]);
		CharmRenderContext.suspendAnchorCapture();
		try {
			renderModelIntoBuffer(
					model,
					poseStack,
					buffer,
					context,
					cutoutRenderType(definition.texture()),
					light,
					safeOverlay(overlay),
					tint
			);
		} finally {
			CharmRenderContext.resumeAnchorCapture();
		}
		poseStack.m_85849_();
	}

	/**
	 * Draws a layer without swing. It returns false only when the layer has neither parts nor a
	 * mesh, which renderCharmLayered counts as not drawn.
	 */
	private static boolean renderNamedParts(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f position,
			Vector3f orientationNormal,
			List<BedrockPart> renderParts,
			CharmBakedMesh bakedMesh,
			float[] tint,
			Vector3f forwardAxis
	) {
		if ((renderParts == null || renderParts.isEmpty()) && (bakedMesh == null || bakedMesh.isEmpty())) {
			return false;
		}
		poseStack.m_85836_();
		poseStack.m_252880_(position.x, position.y, position.z);
		orientFacingSurface(poseStack, orientationNormal, forwardAxis);
		CharmDefinition.Render render = definition.render();
		applyRenderRotation(poseStack, render.rotation());
		poseStack.m_85841_(render.scale()[0], render.scale()[1], render.scale()[2]);
		CharmRenderContext.suspendAnchorCapture();
		try {
			renderBakedOrPartsIntoBuffer(
					bakedMesh,
					renderParts,
					poseStack,
					buffer,
					context,
					cutoutRenderType(definition.texture()),
					light,
					safeOverlay(overlay),
					tint
			);
		} finally {
			CharmRenderContext.resumeAnchorCapture();
		}
		poseStack.m_85849_();
		return true;
	}

	/**
	 * Draws a swinging layer in this order: move to the pivot, apply swing and then twist, face
	 * the surface, apply the render rotation, shift by the difference of the two raw pivots, apply
	 * the dynamic rotation, shift back by the raw dynamic pivot, then scale. For the body layer
	 * the raw offsets are the dynamic and body pivots, matching bodyRestTransform, so collision
	 * shapes line up with the drawn body.
	 */
	private static boolean renderNamedPartsWithSwing(
			BedrockModel model,
			CharmDefinition definition,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			int light,
			int overlay,
			Vector3f pivotPosition,
			Vector3f rawFixedPivotOffset,
			Vector3f rawDynamicPivotOffset,
			Quaternionf swingRotation,
			Quaternionf hingeTwistRotation,
			Vector3f orientationNormal,
			List<BedrockPart> renderParts,
			CharmBakedMesh bakedMesh,
			float[] tint,
			Vector3f forwardAxis
	) {
		if ((renderParts == null || renderParts.isEmpty()) && (bakedMesh == null || bakedMesh.isEmpty())) {
			return false;
		}

		poseStack.m_85836_();

		poseStack.m_252880_(pivotPosition.x, pivotPosition.y, pivotPosition.z);
		poseStack.m_252781_(swingRotation);
		poseStack.m_252781_(hingeTwistRotation);

		orientFacingSurface(poseStack, orientationNormal, forwardAxis);

		CharmDefinition.Render render = definition.render();
		applyRenderRotation(poseStack, render.rotation());

		// The two shifts together amount to minus the raw fixed pivot, but with the dynamic
		// rotation between them the parts turn about the raw dynamic pivot. With fixed (0,1,0) and
		// dynamic (0,0.5,0), the parts shift by (0,-0.5,0), rotate, then shift by (0,-0.5,0).
		Vector3f dynamicDelta = new Vector3f(rawDynamicPivotOffset).sub(rawFixedPivotOffset);
		poseStack.m_252880_(dynamicDelta.x, dynamicDelta.y, dynamicDelta.z);
		applyRenderRotation(poseStack, render.dynamicRotation());
		poseStack.m_252880_(-rawDynamicPivotOffset.x, -rawDynamicPivotOffset.y, -rawDynamicPivotOffset.z);
		poseStack.m_85841_(render.scale()[0], render.scale()[1], render.scale()[2]);

		CharmRenderContext.suspendAnchorCapture();
		try {
			renderBakedOrPartsIntoBuffer(
					bakedMesh,
					renderParts,
					poseStack,
					buffer,
					context,
					cutoutRenderType(definition.texture()),
					light,
					safeOverlay(overlay),
					tint
			);
		} finally {
			CharmRenderContext.resumeAnchorCapture();
		}
		poseStack.m_85849_();
		return true;
	}

	/**
	 * Zero without a binding; otherwise the binding's rigid physics state supplies the bias for
	 * this pivot and rest mass.
	 */
	private static float contactTwistBias(GunCharmData binding, Vector3f pivotPosition, Vector3f restMassPosition) {
		if (binding == null) {
			return 0.0F;
		}
		return CharmRenderStateCache.getRigid(binding).contactTwistBias(pivotPosition, restMassPosition);
	}

	/**
	 * Resolves names to parts, skipping null, blank and unknown names and keeping first-seen order
	 * without duplicates, then reduces the set with HierarchySelection.topLevelSelected using each
	 * part's parent.
	 */
	private static List<BedrockPart> selectedTopLevelParts(BedrockModel model, List<String> partNames) {
		if (partNames == null || partNames.isEmpty()) {
			return List.of();
		}
		Set<BedrockPart> parts = new LinkedHashSet<>();
		for (String partName : partNames) {
			if (partName == null || partName.isBlank()) {
				continue;
			}
			BedrockPart part = model.getNode(partName);
			if (part != null) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) {
			return List.of();
		}
		return HierarchySelection.topLevelSelected(parts, BedrockPart::getParent);
	}

	/**
	 * Shader color is reset to white before drawing and again in finally, so the tint travels only
	 * in the per-vertex color arguments and does not leak into later draws.
	 */
	private static void renderModelIntoBuffer(
			BedrockModel model,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			RenderType renderType,
			int light,
			int overlay,
			float[] tint
	) {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		try {
			VertexConsumer consumer = buffer.m_6299_(renderType);
			poseStack.m_85836_();
			for (BedrockPart part : model.getShouldRender()) {
				part.render(poseStack, context, consumer, light, overlay, tint[0], tint[1], tint[2], 1.0F);
			}
			poseStack.m_85849_();
		} finally {
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Same as renderModelIntoBuffer but for a chosen part list; an empty list draws nothing.
	 */
	private static void renderPartsIntoBuffer(
			List<BedrockPart> parts,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			RenderType renderType,
			int light,
			int overlay,
			float[] tint
	) {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		try {
			VertexConsumer consumer = buffer.m_6299_(renderType);
			poseStack.m_85836_();
			for (BedrockPart part : parts) {
				part.render(poseStack, context, consumer, light, overlay, tint[0], tint[1], tint[2], 1.0F);
			}
			poseStack.m_85849_();
		} finally {
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Uses the baked mesh only when it is non-empty and complete; otherwise it renders the parts,
	 * treating null as an empty list.
	 */
	private static void renderBakedOrPartsIntoBuffer(
			CharmBakedMesh bakedMesh,
			List<BedrockPart> parts,
			PoseStack poseStack,
			MultiBufferSource buffer,
			ItemDisplayContext context,
			RenderType renderType,
			int light,
			int overlay,
			float[] tint
	) {
		if (bakedMesh != null && !bakedMesh.isEmpty() && bakedMesh.complete()) {
			renderBakedMeshIntoBuffer(bakedMesh, poseStack, buffer, renderType, light, overlay, tint);
			return;
		}
		renderPartsIntoBuffer(parts == null ? List.of() : parts, poseStack, buffer, context, renderType, light, overlay, tint);
	}

	/**
	 * Offers the mesh to AcceleratedRenderingBridge first and draws it through the consumer only
	 * when the bridge returns false, so the mesh is not drawn twice.
	 */
	private static void renderBakedMeshIntoBuffer(
			CharmBakedMesh bakedMesh,
			PoseStack poseStack,
			MultiBufferSource buffer,
			RenderType renderType,
			int light,
			int overlay,
			float[] tint
	) {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		try {
			VertexConsumer consumer = buffer.m_6299_(renderType);
			if (!AcceleratedRenderingBridge.renderBakedMesh(
                    bakedMesh,
                    poseStack.m_85850_(),
                    consumer,
                    light,
                    overlay,
                    tint[0],
                    tint[1],
                    tint[2],
                    1.0F
            )) {
				bakedMesh.render(
						poseStack.m_85850_(),
						consumer,
						light,
						overlay,
						tint[0],
						tint[1],
						tint[2],
						1.0F
				);
			}
		} finally {
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Applies index 2, then 1, then 0, in degrees, skipping zero entries; arrays shorter than
	 * three are ignored.
	 */
	private static void applyRenderRotation(PoseStack poseStack, float[] rotation) {
		if (rotation == null || rotation.length < 3) {
			return;
		}
		if (rotation[2] != 0.0F) {
			poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation[2]));
		}
		if (rotation[1] != 0.0F) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation[1]));
		}
		if (rotation[0] != 0.0F) {
			poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation[0]));
		}
	}

	/**
	 * Builds the same rotation as applyRenderRotation, in the same index order, as a quaternion
	 * for matrix work such as bodyRestTransform.
	 */
	private static Quaternionf rotation(float[] rotation) {
		Quaternionf result = new Quaternionf();
		if (rotation == null || rotation.length < 3) {
			return result;
		}
		if (rotation[2] != 0.0F) {
			result.rotateZ((float) Math.toRadians(rotation[2]));
		}
		if (rotation[1] != 0.0F) {
			result.rotateY((float) Math.toRadians(rotation[1]));
		}
		if (rotation[0] != 0.0F) {
			result.rotateX((float) Math.toRadians(rotation[0]));
		}
		return result;
	}

	private static void orientFacingSurface(PoseStack poseStack, Vector3f normal, Vector3f forwardAxis) {
		poseStack.m_252781_(CharmAnchorPlacement.surfaceOrientation(forwardAxis, normal));
	}

	/**
	 * Maps a texture id to its file under textures/ with a .png suffix, keeping the namespace:
	 * ns:charms/star becomes ns:textures/charms/star.png.
	 */
	private static ResourceLocation texturePath(ResourceLocation texture) {
		return new ResourceLocation(texture.m_135827_(), "textures/" + texture.m_135815_() + ".png");
	}

	/**
	 * Builds the render type for that file once per texture id and keeps it until reload.
	 */
	private static RenderType cutoutRenderType(ResourceLocation texture) {
		return CUTOUT_RENDER_TYPES.computeIfAbsent(texture, id -> RenderType.m_110452_(texturePath(id)));
	}

	// The incoming overlay is ignored; charms always render without the damage/hurt overlay.
	static int safeOverlay(int overlay) {
		return OverlayTexture.f_118083_;
	}

	/**
	 * Each finite channel is clamped to [0.7, 1.12]; missing or non-finite channels stay at 1.
	 * {0.5, NaN} gives {0.7, 1.0, 1.0}, and any fourth element is ignored. A fresh array is
	 * returned on every call.
	 */
	static float[] safeTint(float[] tint) {
		float[] result = new float[] {1.0F, 1.0F, 1.0F};
		if (tint == null) {
			return result;
		}
		for (int i = 0; i < Math.min(tint.length, 3); i++) {
			if (Float.isFinite(tint[i])) {
				result[i] = clampTint(tint[i]);
			}
		}
		return result;
	}

	private static float clampTint(float value) {
		return Math.max(0.7F, Math.min(value, 1.12F));
	}

	/**
	 * Normalizes the configured axis, so (0, 0, 2) becomes (0, 0, 1). Null, short, non-finite or
	 * near-zero input (length squared under 0.000001) falls back to (0, 0, 1).
	 */
	private static Vector3f safeForwardAxis(float[] forwardAxis) {
		if (forwardAxis == null || forwardAxis.length < 3) {
			return new Vector3f(0.0F, 0.0F, 1.0F);
		}
		Vector3f axis = new Vector3f(forwardAxis[0], forwardAxis[1], forwardAxis[2]);
		if (!finite(axis) || axis.lengthSquared() < 0.000001F) {
			return new Vector3f(0.0F, 0.0F, 1.0F);
		}
		return axis.normalize();
	}

	/**
	 * Pivot offsets of the anchor, fixed pivot and dynamic pivot parts, rotated onto the surface
	 * for this normal and forward axis; non-layered layouts give all zeros.
	 */
	private static LayerOffsets layerOffsets(
			BedrockModel model,
			CharmModelLayout layout,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		if (!layout.isLayered()) {
			return LayerOffsets.ZERO;
		}
		return new LayerOffsets(
				orientedModelOffset(
						partOffset(model, layout.anchorPart()),
						orientationNormal,
						forwardAxis
				),
				orientedModelOffset(
						partOffset(model, layout.fixedPivotPart()),
						orientationNormal,
						forwardAxis
				),
				orientedModelOffset(
						partOffset(model, layout.dynamicPivotPart()),
						orientationNormal,
						forwardAxis
				)
		);
	}

	/**
	 * Entries are keyed by model id, the joined layout part names with the render transform, and
	 * normal and forward rounded to thousandths. The model argument is only used when an entry is
	 * missing.
	 */
	private static LayoutCache layoutCache(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		LayoutCacheKey key = LayoutCacheKey.of(definition, orientationNormal, forwardAxis);
		return LAYOUT_CACHES.computeIfAbsent(
				key,
				ignored -> buildLayoutCache(model, definition, orientationNormal, forwardAxis)
		);
	}

	/**
	 * Builds everything renderCharmLayered needs for one key: oriented layer offsets, collision
	 * profile, raw pivot offsets, the body's eccentric offset, top-level parts for each layer, and
	 * baked meshes of those parts. The raw offsets stay unrotated because
	 * renderNamedPartsWithSwing applies them after the surface orientation.
	 */
	private static LayoutCache buildLayoutCache(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		CharmModelLayout layout = definition.layout();
		List<String> bodyPartNames = bodyPartNames(layout);
		List<BedrockPart> fixedParts = selectedTopLevelParts(model, layout.fixedParts());
		List<BedrockPart> dynamicPivotParts = selectedTopLevelParts(model, List.of(layout.dynamicPivotPart()));
		List<BedrockPart> bodyParts = selectedTopLevelParts(model, bodyPartNames);
		return new LayoutCache(
				layerOffsets(model, layout, orientationNormal, forwardAxis),
				collisionProfile(model, definition, orientationNormal, forwardAxis),
				partOffset(model, layout.fixedPivotPart()),
				partOffset(model, layout.dynamicPivotPart()),
				partOffset(model, bodyPivotPart(bodyPartNames, layout.dynamicPivotPart())),
				bodyEccentricOffset(model, definition, layout, orientationNormal, forwardAxis),
				fixedParts,
				dynamicPivotParts,
				bodyParts,
				CharmBakedMesh.ofParts(fixedParts),
				CharmBakedMesh.ofParts(dynamicPivotParts),
				CharmBakedMesh.ofParts(bodyParts)
		);
	}

	/**
	 * Pivot of the named part from BedrockModelTree, or zero when the model or name is missing or
	 * no such part exists.
	 */
	private static Vector3f partOffset(BedrockModel model, String partName) {
		if (model == null || partName == null || partName.isBlank()) {
			return new Vector3f();
		}
		return BedrockModelTree.pivotOffset(model, partName).orElseGet(Vector3f::new);
	}

	private static Vector3f orientedModelOffset(
			Vector3f offset,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		return CharmAnchorPlacement.orientVectorToSurface(offset, orientationNormal, forwardAxis);
	}

	/**
	 * Mass offset from the anchor: the dynamic pivot offset plus the collision profile offset.
	 */
	private static Vector3f massOffset(LayerOffsets offsets, CollisionProfile collisionProfile) {
		return new Vector3f(offsets.dynamicPivot()).add(collisionProfile.offset());
	}

	/**
	 * Offset of the collision parts' volume-weighted center from the body pivot, both mapped
	 * through the body rest transform; zero when there is nothing to measure or either point is
	 * not finite.
	 */
	private static Vector3f bodyEccentricOffset(
			BedrockModel model,
			CharmDefinition definition,
			CharmModelLayout layout,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		if (model == null || definition == null || layout == null || !layout.isLayered()) {
			return new Vector3f();
		}
		Optional<Vector3f> center = volumeWeightedCenter(model, collisionPartNames(layout));
		if (center.isEmpty()) {
			return new Vector3f();
		}
		Matrix4f transform = bodyRestTransform(model, definition, layout, orientationNormal, forwardAxis);
		Vector3f massCenter = transformPosition(transform, center.get());
		Vector3f pivot = transformPosition(transform, partOffset(
				model,
				bodyPivotPart(bodyPartNames(layout), layout.dynamicPivotPart())
		));
		return finite(massCenter) && finite(pivot) ? massCenter.sub(pivot) : new Vector3f();
	}

	/**
	 * The radius is the half diagonal of the collision parts' bounds clamped to [0.03, 0.055], so
	 * a 0.1 cube's 0.0866 becomes 0.055. The offset is the volume-weighted center, or the bounds
	 * center when no cube has volume, mapped through the body rest transform. Non-layered layouts
	 * and parts without bounds get radius 0.03 and a zero offset.
	 */
	private static CollisionProfile collisionProfile(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		CharmModelLayout layout = definition == null ? null : definition.layout();
		if (model == null || layout == null || !layout.isLayered()) {
			return new CollisionProfile(DEFAULT_MODEL_COLLISION_RADIUS, new Vector3f());
		}
		List<String> collisionParts = collisionPartNames(layout);
		ModelBounds bounds = modelBounds(model, collisionParts);
		if (bounds == null || !bounds.isValid()) {
			return new CollisionProfile(DEFAULT_MODEL_COLLISION_RADIUS, new Vector3f());
		}
		Vector3f center = volumeWeightedCenter(model, collisionParts).orElseGet(bounds::center);
		Vector3f offset = transformPosition(
				bodyRestTransform(model, definition, layout, orientationNormal, forwardAxis),
				center
		);
		float radius = Math.max(DEFAULT_MODEL_COLLISION_RADIUS, Math.min(bounds.radius(), MAX_MODEL_COLLISION_RADIUS));
		return new CollisionProfile(radius, offset);
	}

	/**
	 * Cached per CollisionShapeKey; the fallback is used only when the shape is first built, so
	 * the profile passed on later calls is ignored.
	 */
	private static CollisionShape collisionShape(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis,
			CollisionProfile fallback
	) {
		CollisionShapeKey key = CollisionShapeKey.of(definition, orientationNormal, forwardAxis);
		return COLLISION_SHAPES.computeIfAbsent(
				key,
				ignored -> buildCollisionShape(model, definition, orientationNormal, forwardAxis, fallback)
		);
	}

	/**
	 * Builds probes and the convex compound from the same cubes, which are already expressed
	 * relative to the rest mass center.
	 */
	private static CollisionShape buildCollisionShape(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis,
			CollisionProfile fallback
	) {
		CollisionGeometry geometry = collisionGeometry(model, definition, orientationNormal, forwardAxis);
		List<CharmCollisionProbe> probes = collisionProbes(geometry.cubes(), fallback);
		CharmCollisionCompound compound = collisionCompound(geometry.cubes());
		return new CollisionShape(probes, geometry.debugVertices(), compound);
	}

	private static List<CharmCollisionProbe> collisionProbes(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis,
			CollisionProfile fallback
	) {
		return collisionProbes(collisionGeometry(model, definition, orientationNormal, forwardAxis).cubes(), fallback);
	}

	/**
	 * Prefers probes from merged proxy boxes, then per-cube surface probes, then a single centered
	 * probe of the fallback radius, so the result is never empty.
	 */
	private static List<CharmCollisionProbe> collisionProbes(List<SurfaceCube> cubes, CollisionProfile fallback) {
		if (cubes == null || cubes.isEmpty()) {
			return List.of(CharmCollisionProbe.centered(fallback.radius()));
		}
		List<CharmCollisionProbe> probes = proxyBodyProbes(cubes);
		if (probes.isEmpty()) {
			probes = surfaceManifoldProbes(cubes);
		}
		return probes.isEmpty() ? List.of(CharmCollisionProbe.centered(fallback.radius())) : probes;
	}

	/**
	 * Collects the collision parts' cubes transformed into rest mass space, plus a deduplicated
	 * vertex list for debug drawing; non-layered layouts and parts without valid bounds give
	 * EMPTY.
	 */
	private static CollisionGeometry collisionGeometry(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		CharmModelLayout layout = definition == null ? null : definition.layout();
		if (model == null || layout == null || !layout.isLayered()) {
			return CollisionGeometry.EMPTY;
		}
		List<String> collisionParts = collisionPartNames(layout);
		ModelBounds bounds = modelBounds(model, collisionParts);
		if (bounds == null || !bounds.isValid()) {
			return CollisionGeometry.EMPTY;
		}
		// Here the mass center is the bounds center, while collisionProfile uses the
		// volume-weighted center when it can.
		Vector3f massCenter = bounds.center();
		Matrix4f modelToMass = restCollisionModelToMassTransform(
				model,
				definition,
				layout,
				orientationNormal,
				forwardAxis,
				massCenter
		);
		List<SurfaceCube> cubes = new ArrayList<>();
		collectSurfaceCubes(model, collisionParts, modelToMass, cubes);
		return new CollisionGeometry(cubes, debugVertices(cubes));
	}

	private static List<Vector3f> rawCollisionVertices(
			BedrockModel model,
			CharmDefinition definition,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		CharmModelLayout layout = definition == null ? null : definition.layout();
		if (model == null || layout == null || !layout.isLayered()) {
			return List.of();
		}
		List<String> collisionParts = collisionPartNames(layout);
		ModelBounds bounds = modelBounds(model, collisionParts);
		if (bounds == null || !bounds.isValid()) {
			return List.of();
		}
		return debugVertices(collisionGeometry(model, definition, orientationNormal, forwardAxis).cubes());
	}

	/**
	 * Gathers cube vertices, skipping any within 0.003 of one already kept, and stops at 96.
	 */
	private static List<Vector3f> debugVertices(List<SurfaceCube> cubes) {
		if (cubes == null || cubes.isEmpty()) {
			return List.of();
		}
		List<Vector3f> vertices = new ArrayList<>();
		for (SurfaceCube cube : cubes) {
			for (Vector3f vertex : cube.geometry().vertices()) {
				addUniqueVertex(vertices, vertex, 0.003F);
				if (vertices.size() >= 96) {
					return vertices;
				}
			}
		}
		return vertices;
	}

	/**
	 * Keeps the ten largest valid cubes by volume as convex parts weighted by their volume. Ids
	 * count only shapes that were built, so a cube whose shape is null leaves no gap in cube_0,
	 * cube_1 and so on.
	 */
	private static CharmCollisionCompound collisionCompound(List<SurfaceCube> cubes) {
		if (cubes == null || cubes.isEmpty()) {
			return new CharmCollisionCompound(List.of());
		}
		List<SurfaceCube> selected = cubes.stream()
				.filter(cube -> cube != null && cube.geometry().valid())
				.sorted(Comparator.comparingDouble(SurfaceCube::volume).reversed())
				.limit(MAX_CONVEX_COLLISION_PARTS)
				.toList();
		List<CharmCollisionCompound.Part> parts = new ArrayList<>();
		int index = 0;
		for (SurfaceCube cube : selected) {
			ConvexPolytopeShape shape = convexCubeShape(cube.geometry());
			if (shape == null) {
				continue;
			}
			parts.add(new CharmCollisionCompound.Part(
					"cube_" + index,
					shape,
					cube.volume()
			));
			index++;
		}
		return new CharmCollisionCompound(parts);
	}

	private static ConvexPolytopeShape convexCubeShape(BedrockCubeGeometry.Geometry geometry) {
		return BedrockConvexShapes.fromGeometry(geometry);
	}

	/**
	 * The body rest transform followed by a translation that sends the transformed mass center to
	 * the origin, so collision offsets are measured from the mass.
	 */
	private static Matrix4f restCollisionModelToMassTransform(
			BedrockModel model,
			CharmDefinition definition,
			CharmModelLayout layout,
			Vector3f orientationNormal,
			Vector3f forwardAxis,
			Vector3f massCenter
	) {
		Matrix4f modelToAnchor = bodyRestTransform(model, definition, layout, orientationNormal, forwardAxis);
		Vector3f transformedMass = transformPosition(modelToAnchor, massCenter);
		return new Matrix4f()
				.translate(new Vector3f(transformedMass).negate())
				.mul(modelToAnchor);
	}

	/**
	 * Matrix form of the body layer's draw chain in renderNamedPartsWithSwing without the pivot
	 * move and swing: surface orientation, render rotation, shift by body minus dynamic pivot,
	 * dynamic rotation, shift by minus the body pivot, then scale. Keeping both in the same order
	 * makes collision geometry match the drawn body.
	 */
	private static Matrix4f bodyRestTransform(
			BedrockModel model,
			CharmDefinition definition,
			CharmModelLayout layout,
			Vector3f orientationNormal,
			Vector3f forwardAxis
	) {
		CharmDefinition.Render render = definition.render();
		Vector3f dynamicPivotOffset = partOffset(model, layout.dynamicPivotPart());
		Vector3f bodyPivotOffset = partOffset(
				model,
				bodyPivotPart(bodyPartNames(layout), layout.dynamicPivotPart())
		);
		Vector3f dynamicDelta = new Vector3f(bodyPivotOffset).sub(dynamicPivotOffset);
		return new Matrix4f()
				.rotate(CharmAnchorPlacement.surfaceOrientation(forwardAxis, orientationNormal))
				.rotate(rotation(render.rotation()))
				.translate(dynamicDelta)
				.rotate(rotation(render.dynamicRotation()))
				.translate(new Vector3f(bodyPivotOffset).negate())
				.scale(render.scale()[0], render.scale()[1], render.scale()[2]);
	}

	/**
	 * An explicit collision list wins after null, blank and locator names are removed, even if
	 * that leaves it empty. Otherwise the dynamic parts minus the dynamic pivot and locators are
	 * used, and if none remain, the unfiltered dynamic list.
	 */
	private static List<String> collisionPartNames(CharmModelLayout layout) {
		if (layout == null) {
			return List.of();
		}
		if (!layout.collisionParts().isEmpty()) {
			return layout.collisionParts().stream()
					.filter(name -> name != null && !name.isBlank() && !isNonPhysicalPartName(name))
					.toList();
		}
		List<String> preferredParts = layout.dynamicParts().stream()
				.filter(name -> name != null && !name.isBlank() && !name.equals(layout.dynamicPivotPart()) && !isNonPhysicalPartName(name))
				.toList();
		return preferredParts.isEmpty() ? layout.dynamicParts() : preferredParts;
	}

	/**
	 * Visits each selected subtree and transforms every cube of every non-locator part by
	 * modelToMass times that part's root transform, keeping the valid results.
	 */
	private static void collectSurfaceCubes(
			BedrockModel model,
			List<String> collisionParts,
			Matrix4f modelToMass,
			List<SurfaceCube> cubes
	) {
		if (model == null || collisionParts == null || collisionParts.isEmpty() || cubes == null) {
			return;
		}
		BedrockModelTree.visitSelectedSubtrees(model, collisionParts, (part, partToRoot) -> {
			if (isNonPhysicalPartName(part.name)) {
				return;
			}
			Matrix4f partToMass = new Matrix4f(modelToMass).mul(partToRoot);
			for (BedrockCube cube : part.cubes) {
				BedrockCubeGeometry.Geometry geometry = BedrockCubeGeometry.geometry(cube).transformed(partToMass);
				if (geometry.valid()) {
					addSurfaceCube(geometry, cubes);
				}
			}
		});
	}

	// Locator bones only mark positions and carry no physical geometry.
	private static boolean isNonPhysicalPartName(String partName) {
		// Matching is case-insensitive: Chain_Locator and locator match, while a name such as
		// locatorTop does not.
		if (partName == null) {
			return false;
		}
		String lower = partName.toLowerCase(Locale.ROOT);
		return lower.endsWith("locator") || lower.contains("_locator");
	}

	/**
	 * Drops cubes with invalid or non-finite bounds and flat ones with zero volume; the probe
	 * radius comes from the smallest edge.
	 */
	private static void addSurfaceCube(BedrockCubeGeometry.Geometry geometry, List<SurfaceCube> cubes) {
		BedrockCubeGeometry.Bounds bounds = geometry.bounds();
		if (bounds == null || !bounds.valid()) {
			return;
		}
		Vector3f localSize = bounds.size();
		if (!finite(localSize)) {
			return;
		}
		float radius = probeRadius(localSize);
		float volume = cubeVolume(localSize);
		if (volume <= 0.0F) {
			return;
		}
		cubes.add(new SurfaceCube(geometry, radius, volume));
	}

	private static Vector3f connectionAxis(
			BedrockModel model,
			CharmModelLayout layout,
			Matrix4f modelToMass
	) {
		Vector3f pivot = transformPosition(modelToMass, partOffset(model, layout.dynamicPivotPart()));
		if (!finite(pivot) || pivot.lengthSquared() < 0.00000001F) {
			return new Vector3f(0.0F, -1.0F, 0.0F);
		}
		return new Vector3f(pivot).negate().normalize();
	}

	private static List<CharmCollisionProbe> cylindricalManifoldProbes(List<SurfaceCube> cubes, Vector3f connectionAxis) {
		if (cubes == null || cubes.isEmpty()) {
			return List.of();
		}
		CylinderFrame frame = cylinderFrame(cubes, connectionAxis);
		if (frame == null) {
			return List.of();
		}
		List<ProbeCandidate> candidates = new ArrayList<>();
		for (int layer = 0; layer < CYLINDER_HEIGHT_LAYERS; layer++) {
			float t = layer / (float) (CYLINDER_HEIGHT_LAYERS - 1);
			for (int segment = 0; segment < CYLINDER_RADIAL_SEGMENTS; segment++) {
				float angle = (float) (6.28318530717958647692D * segment / CYLINDER_RADIAL_SEGMENTS);
				addUniqueProbeCandidate(candidates, cylindricalSupportProbe(cubes, frame, t, angle, false), 0.0025F);
			}
		}
		for (int segment = 0; segment < CYLINDER_RADIAL_SEGMENTS; segment++) {
			float angle = (float) (6.28318530717958647692D * (segment + 0.5F) / CYLINDER_RADIAL_SEGMENTS);
			addUniqueProbeCandidate(candidates, cylindricalSupportProbe(cubes, frame, 1.0F, angle, true), 0.0025F);
		}
		return selectProbeCloud(candidates);
	}

	/**
	 * Turns cubes into axis-aligned proxy boxes, merges them toward at most 14 where merges are
	 * allowed, then samples probe candidates from each box.
	 */
	private static List<CharmCollisionProbe> proxyBodyProbes(List<SurfaceCube> cubes) {
		if (cubes == null || cubes.isEmpty()) {
			return List.of();
		}
		List<ProxyBox> proxies = mergedProxyBoxes(cubes);
		if (proxies.isEmpty()) {
			return List.of();
		}
		List<ProbeCandidate> candidates = new ArrayList<>();
		for (ProxyBox proxy : proxies) {
			addProxyProbeCandidates(candidates, proxy);
		}
		return selectSurfaceProbeCloud(candidates);
	}

	/**
	 * Merging stops once 14 or fewer boxes remain or no pair may merge, so a model with many
	 * scattered cubes can stay above 14.
	 */
	private static List<ProxyBox> mergedProxyBoxes(List<SurfaceCube> cubes) {
		List<ProxyBox> proxies = new ArrayList<>();
		for (SurfaceCube cube : cubes) {
			ProxyBox proxy = ProxyBox.from(cube);
			if (proxy != null) {
				proxies.add(proxy);
			}
		}
		boolean merged = true;
		while (merged && proxies.size() > MAX_PROXY_BOXES) {
			merged = mergeBestProxyPair(proxies);
		}
		return proxies;
	}

	/**
	 * Tries every pair and merges the lowest-scoring one. The higher index is removed first so the
	 * lower index still names the right box, and the merged box goes to the end.
	 */
	private static boolean mergeBestProxyPair(List<ProxyBox> proxies) {
		ProxyMerge best = null;
		for (int i = 0; i < proxies.size(); i++) {
			for (int j = i + 1; j < proxies.size(); j++) {
				ProxyMerge merge = ProxyMerge.of(i, j, proxies.get(i), proxies.get(j));
				if (merge != null && (best == null || merge.score() < best.score())) {
					best = merge;
				}
			}
		}
		if (best == null) {
			return false;
		}
		int high = Math.max(best.a(), best.b());
		int low = Math.min(best.a(), best.b());
		proxies.remove(high);
		proxies.remove(low);
		proxies.add(best.box());
		return true;
	}

	/**
	 * Boxes at least 3.2 times longer than their shortest side get probes spread along the long
	 * axis; the others get up to eight representative samples. Candidates within 0.002 of one
	 * already kept are dropped.
	 */
	private static void addProxyProbeCandidates(List<ProbeCandidate> candidates, ProxyBox proxy) {
		if (proxy == null || !proxy.valid()) {
			return;
		}
		float radius = proxyContactRadius(proxy.sampleRadius(), proxy.size());
		float elongated = elongatedRatio(proxy.size());
		if (elongated >= PROXY_ELONGATED_RATIO) {
			addElongatedProxyProbes(candidates, proxy, radius);
			return;
		}
		List<Vector3f> samples = representativeProxySamples(proxy, 8);
		for (Vector3f sample : samples) {
			addUniqueProbeCandidate(candidates, new ProbeCandidate(
					new CharmCollisionProbe(sample, radius),
					proxy.filledVolume()
			), 0.0020F);
		}
	}

	/**
	 * Sorts samples along the longest axis and picks up to eight spaced evenly by index: with 12
	 * samples, index = round(i * 11 / 7) gives 0, 2, 3, 5, 6, 8, 9, 11. A single pick uses the
	 * middle sample.
	 */
	private static void addElongatedProxyProbes(
			List<ProbeCandidate> candidates,
			ProxyBox proxy,
			float radius
	) {
		int axis = proxy.longestAxis();
		List<Vector3f> samples = proxy.samples().stream()
				.sorted(Comparator.comparingDouble(sample -> component(sample, axis)))
				.toList();
		if (samples.isEmpty()) {
			return;
		}
		int count = Math.min(8, samples.size());
		for (int i = 0; i < count; i++) {
			int index = count == 1 ? samples.size() / 2 : Math.round((i * (samples.size() - 1)) / (float) (count - 1));
			Vector3f sample = samples.get(index);
			addUniqueProbeCandidate(candidates, new ProbeCandidate(
					new CharmCollisionProbe(sample, radius),
					proxy.filledVolume()
			), 0.0020F);
		}
	}

	// Farthest-point sampling seeded with the sample nearest the box center.
	private static List<Vector3f> representativeProxySamples(ProxyBox proxy, int maxSamples) {
		if (proxy == null || proxy.samples().isEmpty() || maxSamples <= 0) {
			return List.of();
		}
		List<Vector3f> samples = proxy.samples();
		// Boxes with no more than maxSamples samples return them all without selection.
		if (samples.size() <= maxSamples) {
			return samples;
		}
		List<Vector3f> selected = new ArrayList<>();
		Vector3f center = proxy.center();
		Vector3f nearestCenter = samples.stream()
				.min(Comparator.comparingDouble(sample -> sample.distanceSquared(center)))
				.orElse(samples.get(0));
		selected.add(new Vector3f(nearestCenter));
		// Each round adds the sample whose nearest selected point is farthest away, spreading
		// picks over the box. It stops early when the best remaining distance is essentially zero,
		// so lists full of duplicates can return fewer than maxSamples.
		while (selected.size() < maxSamples) {
			Vector3f best = null;
			float bestDistance = -1.0F;
			for (Vector3f sample : samples) {
				float distance = nearestDistanceSquared(sample, selected);
				if (distance > bestDistance) {
					bestDistance = distance;
					best = sample;
				}
			}
			if (best == null || bestDistance < 0.00000001F) {
				break;
			}
			selected.add(new Vector3f(best));
		}
		return selected;
	}

	private static List<CharmCollisionProbe> surfaceManifoldProbes(List<SurfaceCube> cubes) {
		if (cubes == null || cubes.isEmpty()) {
			return List.of();
		}
		List<ProbeCandidate> candidates = new ArrayList<>();
		for (SurfaceCube cube : cubes) {
			addSurfaceProbeCandidates(candidates, cube);
		}
		return selectSurfaceProbeCloud(candidates);
	}

	/**
	 * Candidates are every vertex plus the points one third and two thirds along each edge, all
	 * with 0.72 times the cube's probe radius. Edges with out-of-range indices are skipped, and
	 * points within 0.0018 of a kept one are dropped.
	 */
	private static void addSurfaceProbeCandidates(List<ProbeCandidate> candidates, SurfaceCube cube) {
		if (candidates == null || cube == null || cube.geometry() == null || !cube.geometry().valid()) {
			return;
		}
		float radius = surfaceProbeRadius(cube.radius());
		for (Vector3f vertex : cube.geometry().vertices()) {
			addUniqueProbeCandidate(candidates, new ProbeCandidate(
					new CharmCollisionProbe(vertex, radius),
					cube.volume()
			), 0.0018F);
		}
		List<Vector3f> vertices = cube.geometry().vertices();
		for (BedrockCubeGeometry.Edge edge : cube.geometry().edges()) {
			if (edge.a() < 0 || edge.b() < 0 || edge.a() >= vertices.size() || edge.b() >= vertices.size()) {
				continue;
			}
			Vector3f a = vertices.get(edge.a());
			Vector3f b = vertices.get(edge.b());
			addUniqueProbeCandidate(candidates, new ProbeCandidate(
					new CharmCollisionProbe(new Vector3f(a).lerp(b, 0.33F), radius),
					cube.volume()
			), 0.0018F);
			addUniqueProbeCandidate(candidates, new ProbeCandidate(
					new CharmCollisionProbe(new Vector3f(a).lerp(b, 0.66F), radius),
					cube.volume()
			), 0.0018F);
		}
	}

	// Keeps the six axis extremes and the most central probe, then fills up by farthest-point selection.
	private static List<CharmCollisionProbe> selectSurfaceProbeCloud(List<ProbeCandidate> candidates) {
		if (candidates == null || candidates.isEmpty()) {
			return List.of();
		}
		List<ProbeCandidate> valid = candidates.stream()
				.filter(candidate -> candidate != null
						&& candidate.probe() != null
						&& finite(candidate.probe().offset())
						&& candidate.probe().radius() > 0.0F)
				.toList();
		// Candidates with non-finite offsets or non-positive radii are removed first; up to 18
		// valid ones are returned as they are.
		if (valid.size() <= MAX_COLLISION_PROBES) {
			return valid.stream().map(ProbeCandidate::probe).toList();
		}
		List<ProbeCandidate> selected = new ArrayList<>();
		addDirectionalExtreme(selected, valid, new Vector3f(1.0F, 0.0F, 0.0F));
		addDirectionalExtreme(selected, valid, new Vector3f(-1.0F, 0.0F, 0.0F));
		addDirectionalExtreme(selected, valid, new Vector3f(0.0F, 1.0F, 0.0F));
		addDirectionalExtreme(selected, valid, new Vector3f(0.0F, -1.0F, 0.0F));
		addDirectionalExtreme(selected, valid, new Vector3f(0.0F, 0.0F, 1.0F));
		addDirectionalExtreme(selected, valid, new Vector3f(0.0F, 0.0F, -1.0F));
		ProbeCandidate center = valid.stream()
				.min(Comparator.comparingDouble(candidate -> candidate.probe().offset().lengthSquared()))
				.orElse(valid.get(0));
		addUniqueProbeCandidate(selected, center);
		// The extremes and the center count toward the 18, and the two-argument
		// addUniqueProbeCandidate refuses anything past 18 or within 0.0001 of a kept probe.
		while (selected.size() < MAX_COLLISION_PROBES) {
			ProbeCandidate best = null;
			float bestScore = -1.0F;
			for (ProbeCandidate candidate : valid) {
				if (selected.contains(candidate)) {
					continue;
				}
				float score = nearestSelectedDistanceSquared(candidate, selected);
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best == null) {
				break;
			}
			addUniqueProbeCandidate(selected, best);
		}
		return selected.stream().map(ProbeCandidate::probe).toList();
	}

	/**
	 * Picks the candidate farthest along the direction; on a tie the earlier candidate stays.
	 */
	private static void addDirectionalExtreme(
			List<ProbeCandidate> selected,
			List<ProbeCandidate> candidates,
			Vector3f direction
	) {
		ProbeCandidate best = null;
		float bestScore = Float.NEGATIVE_INFINITY;
		for (ProbeCandidate candidate : candidates) {
			float score = candidate.probe().offset().dot(direction);
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		addUniqueProbeCandidate(selected, best);
	}

	private static ProbeCandidate cylindricalSupportProbe(
			List<SurfaceCube> cubes,
			CylinderFrame frame,
			float layerT,
			float angle,
			boolean bottomBias
	) {
		Vector3f radial = new Vector3f(frame.radialX()).mul((float) Math.cos(angle))
				.fma((float) Math.sin(angle), frame.radialZ())
				.normalize();
		float targetHeight = lerp(frame.top(), frame.bottom(), layerT);
		SurfaceSupport best = null;
		for (SurfaceCube cube : cubes) {
			SurfaceSupport support = cylindricalSupportPoint(cube, frame, radial, targetHeight, bottomBias);
			if (support != null && (best == null || support.score() > best.score())) {
				best = support;
			}
		}
		if (best == null) {
			return null;
		}
		Vector3f insetDirection = bottomBias
				? new Vector3f(radial).add(new Vector3f(frame.axis()).mul(0.45F)).normalize()
				: radial;
		Vector3f insetPoint = new Vector3f(best.point()).fma(-CYLINDER_MANIFOLD_INSET, insetDirection);
		return new ProbeCandidate(new CharmCollisionProbe(insetPoint, best.radius()), best.volume());
	}

	private static SurfaceSupport cylindricalSupportPoint(
			SurfaceCube cube,
			CylinderFrame frame,
			Vector3f radial,
			float targetHeight,
			boolean bottomBias
	) {
		Vector3f bestPoint = null;
		float bestScore = Float.NEGATIVE_INFINITY;
		for (Vector3f point : sectionPoints(cube, frame.axis(), targetHeight)) {
			float score = point.dot(radial);
			if (score > bestScore) {
				bestScore = score;
				bestPoint = point;
			}
		}
		if (bestPoint == null) {
			for (Vector3f point : cube.geometry().vertices()) {
				float height = point.dot(frame.axis());
				float heightError = Math.abs(height - targetHeight);
				if (!bottomBias && heightError > CYLINDER_HEIGHT_WINDOW) {
					continue;
				}
				float radialScore = point.dot(radial);
				float bottomScore = bottomBias ? -heightError * 0.25F : 0.0F;
				float score = radialScore + bottomScore - heightError * 3.4F;
				if (score > bestScore) {
					bestScore = score;
					bestPoint = point;
				}
			}
		}
		if (bestPoint == null) {
			return null;
		}
		return new SurfaceSupport(bestPoint, bestScore, cube.radius(), cube.volume());
	}

	// Intersects the cube's edges with the plane at targetHeight along the axis.
	private static List<Vector3f> sectionPoints(SurfaceCube cube, Vector3f axis, float targetHeight) {
		List<Vector3f> points = new ArrayList<>();
		List<Vector3f> vertices = cube.geometry().vertices();
		for (BedrockCubeGeometry.Edge edge : cube.geometry().edges()) {
			if (edge.a() < 0 || edge.b() < 0 || edge.a() >= vertices.size() || edge.b() >= vertices.size()) {
				continue;
			}
			Vector3f a = vertices.get(edge.a());
			Vector3f b = vertices.get(edge.b());
			float ha = a.dot(axis);
			float hb = b.dot(axis);
			float da = ha - targetHeight;
			float db = hb - targetHeight;
			if (Math.abs(da) < 0.00001F) {
				points.add(new Vector3f(a));
			}
			if (Math.abs(db) < 0.00001F) {
				points.add(new Vector3f(b));
			}
			if (da * db > 0.0F || Math.abs(ha - hb) < 0.000001F) {
				continue;
			}
			float t = (targetHeight - ha) / (hb - ha);
			if (t >= 0.0F && t <= 1.0F) {
				points.add(new Vector3f(a).lerp(b, t));
			}
		}
		return points;
	}

	private static CylinderFrame cylinderFrame(List<SurfaceCube> cubes, Vector3f preferredAxis) {
		Vector3f axis = finite(preferredAxis) && preferredAxis.lengthSquared() > 0.00000001F
				? new Vector3f(preferredAxis)
				: principalAxis(cubes);
		if (!finite(axis) || axis.lengthSquared() < 0.00000001F) {
			axis = new Vector3f(0.0F, -1.0F, 0.0F);
		} else {
			axis.normalize();
		}
		float top = Float.NEGATIVE_INFINITY;
		float bottom = Float.POSITIVE_INFINITY;
		for (SurfaceCube cube : cubes) {
			for (Vector3f point : cube.geometry().vertices()) {
				float height = point.dot(axis);
				top = Math.max(top, height);
				bottom = Math.min(bottom, height);
			}
		}
		if (!Float.isFinite(top) || !Float.isFinite(bottom)) {
			return null;
		}
		Vector3f radialX = stablePerpendicular(axis);
		Vector3f radialZ = new Vector3f(axis).cross(radialX).normalize();
		return new CylinderFrame(axis, radialX, radialZ, top, bottom);
	}

	private static Vector3f principalAxis(List<SurfaceCube> cubes) {
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		for (SurfaceCube cube : cubes) {
			for (Vector3f point : cube.geometry().vertices()) {
				min.min(point);
				max.max(point);
			}
		}
		Vector3f size = new Vector3f(max).sub(min);
		if (!finite(size)) {
			return new Vector3f(0.0F, -1.0F, 0.0F);
		}
		if (size.y >= size.x && size.y >= size.z) {
			return new Vector3f(0.0F, size.y >= 0.0F ? -1.0F : 1.0F, 0.0F);
		}
		if (size.z >= size.x) {
			return new Vector3f(0.0F, 0.0F, size.z >= 0.0F ? 1.0F : -1.0F);
		}
		return new Vector3f(size.x >= 0.0F ? 1.0F : -1.0F, 0.0F, 0.0F);
	}

	private static Vector3f stablePerpendicular(Vector3f axis) {
		Vector3f basis = Math.abs(axis.y) < 0.86F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
		Vector3f radial = new Vector3f(axis).cross(basis);
		if (radial.lengthSquared() < 0.00000001F) {
			return new Vector3f(1.0F, 0.0F, 0.0F);
		}
		return radial.normalize();
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static List<CharmCollisionProbe> selectProbeCloud(List<ProbeCandidate> candidates) {
		if (candidates == null || candidates.isEmpty()) {
			return List.of();
		}
		List<ProbeCandidate> valid = candidates.stream()
				.filter(candidate -> candidate != null
						&& candidate.probe() != null
						&& finite(candidate.probe().offset())
						&& candidate.probe().radius() > 0.0F)
				.sorted(Comparator.comparingDouble(ProbeCandidate::volume).reversed())
				.toList();
		if (valid.size() <= MAX_COLLISION_PROBES) {
			return valid.stream().map(ProbeCandidate::probe).toList();
		}

		List<ProbeCandidate> selected = new ArrayList<>();
		ProbeCandidate center = valid.stream()
				.min(Comparator.comparingDouble(candidate -> candidate.probe().offset().lengthSquared()))
				.orElse(valid.get(0));
		addUniqueProbeCandidate(selected, center);

		while (selected.size() < MAX_COLLISION_PROBES) {
			ProbeCandidate best = null;
			float bestDistance = -1.0F;
			for (ProbeCandidate candidate : valid) {
				if (selected.contains(candidate)) {
					continue;
				}
				float distance = nearestSelectedDistanceSquared(candidate, selected);
				if (distance > bestDistance) {
					bestDistance = distance;
					best = candidate;
				}
			}
			if (best == null) {
				break;
			}
			addUniqueProbeCandidate(selected, best);
		}
		return selected.stream().map(ProbeCandidate::probe).toList();
	}

	/**
	 * Ignored once 18 are selected, or when the offset lies within 0.0001 of a selected one, since
	 * 0.00000001 is compared with the squared distance.
	 */
	private static void addUniqueProbeCandidate(List<ProbeCandidate> selected, ProbeCandidate candidate) {
		if (candidate == null || selected == null || selected.size() >= MAX_COLLISION_PROBES) {
			return;
		}
		Vector3f offset = candidate.probe().offset();
		for (ProbeCandidate existing : selected) {
			if (existing.probe().offset().distanceSquared(offset) < 0.00000001F) {
				return;
			}
		}
		selected.add(candidate);
	}

	/**
	 * Positive infinity when nothing is selected, so the first candidate scored always wins.
	 */
	private static float nearestSelectedDistanceSquared(ProbeCandidate candidate, List<ProbeCandidate> selected) {
		float nearest = Float.POSITIVE_INFINITY;
		Vector3f offset = candidate.probe().offset();
		for (ProbeCandidate selectedCandidate : selected) {
			float distance = offset.distanceSquared(selectedCandidate.probe().offset());
			nearest = Math.min(nearest, distance);
		}
		return nearest;
	}

	/**
	 * Unlike the two-argument form this has no cap and takes a spacing: 0.002 rejects candidates
	 * within 0.002 units of any kept one.
	 */
	private static void addUniqueProbeCandidate(List<ProbeCandidate> selected, ProbeCandidate candidate, float minDistance) {
		if (candidate == null || selected == null) {
			return;
		}
		float minDistanceSquared = minDistance * minDistance;
		Vector3f offset = candidate.probe().offset();
		for (ProbeCandidate existing : selected) {
			if (existing.probe().offset().distanceSquared(offset) < minDistanceSquared) {
				return;
			}
		}
		selected.add(candidate);
	}

	/**
	 * Stores a copy of the vertex so later changes to the source do not alter the list; non-finite
	 * vertices are skipped.
	 */
	private static void addUniqueVertex(List<Vector3f> selected, Vector3f candidate, float minDistance) {
		if (selected == null || !finite(candidate)) {
			return;
		}
		float minDistanceSquared = minDistance * minDistance;
		for (Vector3f existing : selected) {
			if (existing.distanceSquared(candidate) < minDistanceSquared) {
				return;
			}
		}
		selected.add(new Vector3f(candidate));
	}

	/**
	 * Rotates probe offsets by the swing that takes restMass to currentMass about fixedPivot. The
	 * offsets are relative to the mass, so only their directions turn.
	 */
	private static List<CharmCollisionProbe> rotatedCollisionProbes(
			List<CharmCollisionProbe> probes,
			Vector3f fixedPivot,
			Vector3f restMass,
			Vector3f currentMass
	) {
		if (probes == null || probes.isEmpty()) {
			return List.of();
		}
		Quaternionf swingRotation = CharmLayerPlacement.swingRotation(fixedPivot, restMass, currentMass);
		return probes.stream()
				.map(probe -> probe.rotated(swingRotation))
				.toList();
	}

	/**
	 * Wraps each convex part in a TransformedVertexConvexShape using the same swing rotation,
	 * keeping its id and weight.
	 */
	private static CharmCollisionCompound rotatedCollisionCompound(
			CharmCollisionCompound compound,
			Vector3f fixedPivot,
			Vector3f restMass,
			Vector3f currentMass
	) {
		if (compound == null || compound.isEmpty()) {
			return new CharmCollisionCompound(List.of());
		}
		Quaternionf swingRotation = CharmLayerPlacement.swingRotation(fixedPivot, restMass, currentMass);
		List<CharmCollisionCompound.Part> parts = new ArrayList<>();
		for (CharmCollisionCompound.Part part : compound.parts()) {
			parts.add(new CharmCollisionCompound.Part(
					part.id(),
					new TransformedVertexConvexShape(part.shape(), new Matrix4f().rotate(swingRotation)),
					part.weight()
			));
		}
		return new CharmCollisionCompound(parts);
	}

	/**
	 * Debug counterpart for vertices; non-finite vertices are dropped.
	 */
	private static List<Vector3f> rotatedCollisionVertices(
			List<Vector3f> vertices,
			Vector3f fixedPivot,
			Vector3f restMass,
			Vector3f currentMass
	) {
		if (vertices == null || vertices.isEmpty()) {
			return List.of();
		}
		Quaternionf swingRotation = CharmLayerPlacement.swingRotation(fixedPivot, restMass, currentMass);
		return vertices.stream()
				.filter(CharmRenderer::finite)
				.map(vertex -> new Vector3f(vertex).rotate(swingRotation))
				.toList();
	}

	private static List<Vector3f> collisionProbeCenters(Vector3f center, List<CharmCollisionProbe> probes) {
		if (!finite(center)) {
			return List.of();
		}
		if (probes == null || probes.isEmpty()) {
			return List.of(new Vector3f(center));
		}
		return probes.stream()
				.filter(probe -> probe != null && finite(probe.offset()))
				.map(probe -> new Vector3f(center).add(probe.offset()))
				.toList();
	}

	/**
	 * The radius is 0.16 of the smallest edge clamped to [0.00075, 0.0043]: an edge of 0.01 gives
	 * 0.0016, and 0.0625 gives 0.01 capped to 0.0043. Any zero or negative edge gives the minimum.
	 */
	private static float probeRadius(Vector3f size) {
		float min = Math.min(Math.max(0.0F, size.x), Math.min(Math.max(0.0F, size.y), Math.max(0.0F, size.z)));
		if (!Float.isFinite(min) || min <= 0.0F) {
			return MIN_PROBE_RADIUS;
		}
		return Math.max(MIN_PROBE_RADIUS, Math.min(min * 0.16F, MAX_PROBE_RADIUS));
	}

	/**
	 * 0.72 of the cube radius within the same range, so 0.0016 gives 0.00115.
	 */
	private static float surfaceProbeRadius(float cubeRadius) {
		if (!Float.isFinite(cubeRadius) || cubeRadius <= 0.0F) {
			return MIN_PROBE_RADIUS;
		}
		return Math.max(MIN_PROBE_RADIUS, Math.min(cubeRadius * 0.72F, MAX_PROBE_RADIUS));
	}

	/**
	 * Starts from the sample radius, raises it to 4.5 percent of the smallest box edge, adds the
	 * 0.00045 skin and clamps to [0.0011, 0.005]. A sample radius of 0.0016 with a smallest edge
	 * of 0.05 gives max(0.0016, 0.00225) + 0.00045 = 0.0027.
	 */
	private static float proxyContactRadius(float sampleRadius, Vector3f proxySize) {
		float radius = Float.isFinite(sampleRadius) && sampleRadius > 0.0F
				? sampleRadius
				: MIN_PROBE_RADIUS;
		if (finite(proxySize)) {
			float minEdge = Math.min(
					Math.abs(proxySize.x),
					Math.min(Math.abs(proxySize.y), Math.abs(proxySize.z))
			);
			if (Float.isFinite(minEdge) && minEdge > 0.0F) {
				radius = Math.max(radius, minEdge * 0.045F);
			}
		}
		return Math.max(
				PROXY_MIN_CONTACT_RADIUS,
				Math.min(radius + PROXY_CONTACT_SKIN, PROXY_MAX_CONTACT_RADIUS)
		);
	}

	/**
	 * Negative extents count as zero, so an inverted box has no volume.
	 */
	private static float cubeVolume(Vector3f size) {
		if (!finite(size)) {
			return 0.0F;
		}
		return Math.max(0.0F, size.x) * Math.max(0.0F, size.y) * Math.max(0.0F, size.z);
	}

	/**
	 * Longest edge over shortest, each floored at 0.0025: (0.1, 0.01, 0.01) gives 10, and (0.1,
	 * 0.001, 0.01) treats the thin edge as 0.0025 and gives 40.
	 */
	private static float elongatedRatio(Vector3f size) {
		if (!finite(size)) {
			return 1.0F;
		}
		float x = Math.max(PROXY_MIN_EDGE, Math.abs(size.x));
		float y = Math.max(PROXY_MIN_EDGE, Math.abs(size.y));
		float z = Math.max(PROXY_MIN_EDGE, Math.abs(size.z));
		float max = Math.max(x, Math.max(y, z));
		float min = Math.min(x, Math.min(y, z));
		return max / min;
	}

	/**
	 * Axis 0 is x, 1 is y and any other value z; non-finite vectors give 0.
	 */
	private static float component(Vector3f vector, int axis) {
		if (!finite(vector)) {
			return 0.0F;
		}
		if (axis == 0) {
			return vector.x;
		}
		return axis == 1 ? vector.y : vector.z;
	}

	/**
	 * Smallest squared distance to any finite selected point; infinity when there is none or the
	 * sample is not finite.
	 */
	private static float nearestDistanceSquared(Vector3f sample, List<Vector3f> selected) {
		if (!finite(sample) || selected == null || selected.isEmpty()) {
			return Float.POSITIVE_INFINITY;
		}
		float best = Float.POSITIVE_INFINITY;
		for (Vector3f existing : selected) {
			if (finite(existing)) {
				best = Math.min(best, sample.distanceSquared(existing));
			}
		}
		return best;
	}

	/**
	 * Axis-aligned bounds of every valid non-locator cube in the selected subtrees, in model root
	 * space; null when nothing valid was found.
	 */
	private static ModelBounds modelBounds(BedrockModel model, List<String> partNames) {
		if (model == null || partNames == null || partNames.isEmpty()) {
			return null;
		}
		ModelBounds bounds = new ModelBounds();
		BedrockModelTree.visitSelectedSubtrees(model, partNames, (part, partToRoot) -> {
			if (isNonPhysicalPartName(part.name)) {
				return;
			}
			for (BedrockCube cube : part.cubes) {
				BedrockCubeGeometry.Geometry geometry = BedrockCubeGeometry.geometry(cube).transformed(partToRoot);
				if (geometry.valid()) {
					bounds.includeGeometry(geometry);
				}
			}
		});
		return bounds.isValid() ? bounds : null;
	}

	/**
	 * Average of cube centers weighted by volume: a cube of volume 8 at (0,0,0) and one of volume
	 * 2 at (1,0,0) give (0.2,0,0). Flat cubes count for nothing, and a zero total gives empty. The
	 * total is a one-element array so the visitor lambda can add to it.
	 */
	private static Optional<Vector3f> volumeWeightedCenter(BedrockModel model, List<String> partNames) {
		if (model == null || partNames == null || partNames.isEmpty()) {
			return Optional.empty();
		}
		Vector3f weighted = new Vector3f();
		float[] total = {0.0F};
		BedrockModelTree.visitSelectedSubtrees(model, partNames, (part, partToRoot) -> {
			if (isNonPhysicalPartName(part.name)) {
				return;
			}
			for (BedrockCube cube : part.cubes) {
				BedrockCubeGeometry.Geometry geometry = BedrockCubeGeometry.geometry(cube).transformed(partToRoot);
				if (geometry.valid() && geometry.bounds() != null && geometry.bounds().valid()) {
					float volume = cubeVolume(geometry.bounds().size());
					if (volume <= 0.0F) {
						continue;
					}
					weighted.fma(volume, geometry.center());
					total[0] += volume;
				}
			}
		});
		if (total[0] <= 0.0F) {
			return Optional.empty();
		}
		return Optional.of(weighted.div(total[0]));
	}

	/**
	 * False for null as well as for any NaN or infinite component.
	 */
	private static boolean finite(Vector3f value) {
		return value != null
				&& Float.isFinite(value.x)
				&& Float.isFinite(value.y)
				&& Float.isFinite(value.z);
	}

	private static Vector3f transformPosition(Matrix4f matrix, Vector3f position) {
		return BedrockPartTransforms.transformPosition(matrix, position);
	}

	private static Quaternionf safe(Quaternionf rotation) {
		if (rotation == null
				|| !Float.isFinite(rotation.x)
				|| !Float.isFinite(rotation.y)
				|| !Float.isFinite(rotation.z)
				|| !Float.isFinite(rotation.w)) {
			return new Quaternionf();
		}
		return new Quaternionf(rotation);
	}

	/**
	 * Copies the offset, so a cached profile cannot be changed through the vector passed in.
	 */
	private record CollisionProfile(float radius, Vector3f offset) {
		private CollisionProfile {
			offset = new Vector3f(offset);
		}
	}

	/**
	 * The layout string in this key joins only the collision part names. LayoutCacheKey joins
	 * every layout part name. Both end with the render transform, which places the collision parts.
	 */
	private record CollisionShapeKey(
			ResourceLocation model,
			String layout,
			int normalX,
			int normalY,
			int normalZ,
			int forwardX,
			int forwardY,
			int forwardZ
	) {
		private static CollisionShapeKey of(CharmDefinition definition, Vector3f normal, Vector3f forward) {
			ResourceLocation model = definition == null ? null : definition.model();
			String layout = definition == null
					? ""
					: String.join("|", collisionPartNames(definition.layout())) + renderTransformKey(definition);
			return new CollisionShapeKey(
					model,
					layout,
					quantized(normal, 0),
					quantized(normal, 1),
					quantized(normal, 2),
					quantized(forward, 0),
					quantized(forward, 1),
					quantized(forward, 2)
			);
		}

		// Rounds to thousandths so nearly equal directions share a cache entry.
		private static int quantized(Vector3f vector, int axis) {
			if (!finite(vector)) {
				return 0;
			}
			float value = axis == 0 ? vector.x : (axis == 1 ? vector.y : vector.z);
			return Math.round(value * 1000.0F);
		}
	}

	/**
	 * Keeps probes with finite offsets and non-negative radii, rebuilt as new probes, copies
	 * finite debug vertices, and replaces a null compound with an empty one.
	 */
	private record CollisionShape(
			List<CharmCollisionProbe> probes,
			List<Vector3f> debugVertices,
			CharmCollisionCompound compound
	) {
		private CollisionShape {
			probes = probes == null ? List.of() : probes.stream()
					.filter(probe -> probe != null && finite(probe.offset()) && probe.radius() >= 0.0F)
					.map(probe -> new CharmCollisionProbe(probe.offset(), probe.radius()))
					.toList();
			debugVertices = debugVertices == null ? List.of() : debugVertices.stream()
					.filter(CharmRenderer::finite)
					.map(Vector3f::new)
					.toList();
			compound = compound == null
					? new CharmCollisionCompound(List.of())
					: compound;
		}
	}

	/**
	 * Same quantized directions as CollisionShapeKey, but the layout string covers every layout
	 * part name, so changing any of them misses the cache.
	 */
	private record LayoutCacheKey(
			ResourceLocation model,
			String layout,
			int normalX,
			int normalY,
			int normalZ,
			int forwardX,
			int forwardY,
			int forwardZ
	) {
		private static LayoutCacheKey of(CharmDefinition definition, Vector3f normal, Vector3f forward) {
			return new LayoutCacheKey(
					definition == null ? null : definition.model(),
					definition == null ? "" : String.join("|", layoutPartNames(definition.layout())) + renderTransformKey(definition),
					CollisionShapeKey.quantized(normal, 0),
					CollisionShapeKey.quantized(normal, 1),
					CollisionShapeKey.quantized(normal, 2),
					CollisionShapeKey.quantized(forward, 0),
					CollisionShapeKey.quantized(forward, 1),
					CollisionShapeKey.quantized(forward, 2)
			);
		}
	}

	/**
	 * The Arrays.toString forms of scale, rotation and dynamic rotation joined together, e.g.
	 * [1.0, 1.0, 1.0][0.0, 90.0, 0.0][0.0, 0.0, 0.0], so any change to them gives a new key.
	 */
	private static String renderTransformKey(CharmDefinition definition) {
		CharmDefinition.Render render = definition.render();
		return Arrays.toString(render.scale()) + Arrays.toString(render.rotation()) + Arrays.toString(render.dynamicRotation());
	}

	/**
	 * Anchor, fixed pivot and dynamic pivot names, then the fixed, dynamic and collision lists,
	 * with null and blank names removed; duplicates are kept.
	 */
	private static List<String> layoutPartNames(CharmModelLayout layout) {
		if (layout == null) {
			return List.of();
		}
		List<String> names = new ArrayList<>();
		names.add(layout.anchorPart());
		names.add(layout.fixedPivotPart());
		names.add(layout.dynamicPivotPart());
		names.addAll(layout.fixedParts());
		names.addAll(layout.dynamicParts());
		names.addAll(layout.collisionParts());
		return names.stream()
				.filter(name -> name != null && !name.isBlank())
				.toList();
	}

	/**
	 * Layout data for one key, shared by every binding with the same model, part names, transform
	 * and quantized directions.
	 */
	private record LayoutCache(
			LayerOffsets offsets,
			CollisionProfile collisionProfile,
			Vector3f fixedPivotOffset,
			Vector3f dynamicPivotOffset,
			Vector3f bodyPivotOffset,
			Vector3f bodyEccentricOffset,
			List<BedrockPart> fixedParts,
			List<BedrockPart> dynamicPivotParts,
			List<BedrockPart> bodyParts,
			CharmBakedMesh fixedMesh,
			CharmBakedMesh dynamicPivotMesh,
			CharmBakedMesh bodyMesh
	) {
		/**
		 * Nulls become zero vectors, empty lists or empty meshes, and vectors and lists are
		 * copied, so a cached entry cannot be changed through its inputs.
		 */
		private LayoutCache {
			offsets = offsets == null ? LayerOffsets.ZERO : offsets;
			collisionProfile = collisionProfile == null
					? new CollisionProfile(DEFAULT_MODEL_COLLISION_RADIUS, new Vector3f())
					: collisionProfile;
			fixedPivotOffset = fixedPivotOffset == null ? new Vector3f() : new Vector3f(fixedPivotOffset);
			dynamicPivotOffset = dynamicPivotOffset == null ? new Vector3f() : new Vector3f(dynamicPivotOffset);
			bodyPivotOffset = bodyPivotOffset == null ? new Vector3f() : new Vector3f(bodyPivotOffset);
			bodyEccentricOffset = bodyEccentricOffset == null ? new Vector3f() : new Vector3f(bodyEccentricOffset);
			fixedParts = fixedParts == null ? List.of() : List.copyOf(fixedParts);
			dynamicPivotParts = dynamicPivotParts == null ? List.of() : List.copyOf(dynamicPivotParts);
			bodyParts = bodyParts == null ? List.of() : List.copyOf(bodyParts);
			fixedMesh = fixedMesh == null ? CharmBakedMesh.of(null, List.of()) : fixedMesh;
			dynamicPivotMesh = dynamicPivotMesh == null ? CharmBakedMesh.of(null, List.of()) : dynamicPivotMesh;
			bodyMesh = bodyMesh == null ? CharmBakedMesh.of(null, List.of()) : bodyMesh;
		}
	}

	/**
	 * Keeps only cubes with valid geometry and copies of finite debug vertices.
	 */
	private record CollisionGeometry(List<SurfaceCube> cubes, List<Vector3f> debugVertices) {
		private static final CollisionGeometry EMPTY = new CollisionGeometry(List.of(), List.of());

		private CollisionGeometry {
			cubes = cubes == null ? List.of() : cubes.stream()
					.filter(cube -> cube != null && cube.geometry().valid())
					.toList();
			debugVertices = debugVertices == null ? List.of() : debugVertices.stream()
					.filter(CharmRenderer::finite)
					.map(Vector3f::new)
					.toList();
		}
	}

	/**
	 * Running axis-aligned bounds. min starts at positive infinity and max at negative infinity,
	 * so isValid stays false until a vertex is included.
	 */
	private static final class ModelBounds {
		private final Vector3f min = new Vector3f(
				Float.POSITIVE_INFINITY,
				Float.POSITIVE_INFINITY,
				Float.POSITIVE_INFINITY
		);
		private final Vector3f max = new Vector3f(
				Float.NEGATIVE_INFINITY,
				Float.NEGATIVE_INFINITY,
				Float.NEGATIVE_INFINITY
		);

		void includeGeometry(BedrockCubeGeometry.Geometry geometry) {
			for (Vector3f vertex : geometry.vertices()) {
				min.x = Math.min(min.x, vertex.x);
				min.y = Math.min(min.y, vertex.y);
				min.z = Math.min(min.z, vertex.z);
				max.x = Math.max(max.x, vertex.x);
				max.y = Math.max(max.y, vertex.y);
				max.z = Math.max(max.z, vertex.z);
			}
		}

		boolean isValid() {
			return Float.isFinite(min.x)
					&& Float.isFinite(min.y)
					&& Float.isFinite(min.z)
					&& Float.isFinite(max.x)
					&& Float.isFinite(max.y)
					&& Float.isFinite(max.z)
					&& min.x <= max.x
					&& min.y <= max.y
					&& min.z <= max.z;
		}

		ModelBounds union(ModelBounds other) {
			ModelBounds merged = new ModelBounds();
			merged.min.x = Math.min(min.x, other.min.x);
			merged.min.y = Math.min(min.y, other.min.y);
			merged.min.z = Math.min(min.z, other.min.z);
			merged.max.x = Math.max(max.x, other.max.x);
			merged.max.y = Math.max(max.y, other.max.y);
			merged.max.z = Math.max(max.z, other.max.z);
			return merged;
		}

		Vector3f center() {
			return new Vector3f(
					(min.x + max.x) * 0.5F,
					(min.y + max.y) * 0.5F,
					(min.z + max.z) * 0.5F
			);
		}

		/**
		 * Half the diagonal, so a box of size (0.1, 0.1, 0.1) gives 0.0866.
		 */
		float radius() {
			return new Vector3f(max).sub(min).length() * 0.5F;
		}

		Vector3f size() {
			return new Vector3f(max).sub(min);
		}
	}

	/**
	 * Six axis normals warmed by preload; exact axis values quantize to keys such as (0, 0, 1000),
	 * the same keys renders with those normals produce.
	 */
	private static final List<Vector3f> PRELOAD_NORMALS = List.of(
			new Vector3f(0.0F, 0.0F, 1.0F),
			new Vector3f(0.0F, 0.0F, -1.0F),
			new Vector3f(1.0F, 0.0F, 0.0F),
			new Vector3f(-1.0F, 0.0F, 0.0F),
			new Vector3f(0.0F, 1.0F, 0.0F),
			new Vector3f(0.0F, -1.0F, 0.0F)
	);

	private record CylinderFrame(Vector3f axis, Vector3f radialX, Vector3f radialZ, float top, float bottom) {
		private CylinderFrame {
			axis = new Vector3f(axis);
			radialX = new Vector3f(radialX);
			radialZ = new Vector3f(radialZ);
		}
	}

	/**
	 * A probe together with the volume of the cube or box it came from.
	 */
	private record ProbeCandidate(CharmCollisionProbe probe, float volume) {
	}

	/**
	 * Scores a merge of two boxes. It is refused only when the merged box is under 68 percent
	 * filled and also has more than 0.000035 of empty volume. The score is the empty volume plus
	 * 0.00001 times the elongation, so among equally tight merges the squarer box wins. Two 0.02
	 * cubes side by side fill a 0.04 by 0.02 by 0.02 box exactly and score 0 + 2 * 0.00001 =
	 * 0.00002.
	 */
	private record ProxyMerge(int a, int b, ProxyBox box, float score) {
		private static ProxyMerge of(int a, int b, ProxyBox first, ProxyBox second) {
			if (first == null || second == null) {
				return null;
			}
			ProxyBox merged = first.union(second);
			if (merged == null || !merged.valid()) {
				return null;
			}
			float emptyVolume = merged.volume() - first.filledVolume() - second.filledVolume();
			float fillRatio = merged.filledVolume() / Math.max(0.00000001F, merged.volume());
			if (fillRatio < PROXY_MERGE_MIN_FILL_RATIO && emptyVolume > PROXY_MERGE_MAX_EMPTY_VOLUME) {
				return null;
			}
			float sizePenalty = elongatedRatio(merged.size()) * 0.00001F;
			return new ProxyMerge(a, b, merged, Math.max(0.0F, emptyVolume) + sizePenalty);
		}
	}

	private record ProxyBox(
			Vector3f min,
			Vector3f max,
			float filledVolume,
			List<Vector3f> samples,
			float sampleRadius
	) {
		/**
		 * Swaps components so min is not above max on any axis, clamps the filled volume at zero,
		 * and falls back to the minimum probe radius.
		 */
		private ProxyBox {
			min = min == null ? new Vector3f() : new Vector3f(min);
			max = max == null ? new Vector3f() : new Vector3f(max);
			Vector3f normalizedMin = new Vector3f(
					Math.min(min.x, max.x),
					Math.min(min.y, max.y),
					Math.min(min.z, max.z)
			);
			Vector3f normalizedMax = new Vector3f(
					Math.max(min.x, max.x),
					Math.max(min.y, max.y),
					Math.max(min.z, max.z)
			);
			min = normalizedMin;
			max = normalizedMax;
			filledVolume = Math.max(0.0F, filledVolume);
			samples = samples == null ? List.of() : samples.stream()
					.filter(CharmRenderer::finite)
					.map(Vector3f::new)
					.toList();
			sampleRadius = Float.isFinite(sampleRadius) && sampleRadius > 0.0F
					? sampleRadius
					: MIN_PROBE_RADIUS;
		}

		/**
		 * Null when the cube has no valid bounds.
		 */
		private static ProxyBox from(SurfaceCube cube) {
			if (cube == null || cube.geometry() == null) {
				return null;
			}
			BedrockCubeGeometry.Bounds bounds = cube.geometry().bounds();
			if (bounds == null || !bounds.valid()) {
				return null;
			}
			return new ProxyBox(
					bounds.min(),
					bounds.max(),
					cube.volume(),
					cube.geometry().vertices(),
					cube.radius()
			);
		}

		private boolean valid() {
			return finite(min) && finite(max) && volume() > 0.0F;
		}

		private Vector3f size() {
			return new Vector3f(max).sub(min);
		}

		private float volume() {
			return cubeVolume(size());
		}

		private Vector3f center() {
			return new Vector3f(min).add(max).mul(0.5F);
		}

		/**
		 * Bounds are joined and filled volumes added; the other box's samples within 0.0025 of one
		 * already present are dropped.
		 */
		private ProxyBox union(ProxyBox other) {
			if (other == null) {
				return this;
			}
			List<Vector3f> mergedSamples = new ArrayList<>(samples);
			for (Vector3f sample : other.samples()) {
				addUniqueVertex(mergedSamples, sample, 0.0025F);
			}
			float mergedRadius = Math.max(sampleRadius, other.sampleRadius());
			return new ProxyBox(
					new Vector3f(min).min(other.min()),
					new Vector3f(max).max(other.max()),
					filledVolume + other.filledVolume(),
					mergedSamples,
					mergedRadius
			);
		}

		/**
		 * Ties favor x, then y.
		 */
		private int longestAxis() {
			Vector3f size = size();
			if (size.x >= size.y && size.x >= size.z) {
				return 0;
			}
			return size.y >= size.z ? 1 : 2;
		}

		private float componentMin(int axis) {
			return axis == 0 ? min.x : (axis == 1 ? min.y : min.z);
		}

		private float componentMax(int axis) {
			return axis == 0 ? max.x : (axis == 1 ? max.y : max.z);
		}
	}

	/**
	 * A transformed cube with its probe radius and volume; null geometry becomes EMPTY.
	 */
	private record SurfaceCube(BedrockCubeGeometry.Geometry geometry, float radius, float volume) {
		private SurfaceCube {
			geometry = geometry == null ? BedrockCubeGeometry.Geometry.EMPTY : geometry;
		}
	}

	private record SurfaceSupport(Vector3f point, float score, float radius, float volume) {
		private SurfaceSupport {
			point = new Vector3f(point);
		}
	}

	/**
	 * Surface-oriented offsets of the anchor, fixed pivot and dynamic pivot parts, copied on
	 * construction.
	 */
	private record LayerOffsets(Vector3f anchor, Vector3f fixedPivot, Vector3f dynamicPivot) {
		private static final LayerOffsets ZERO = new LayerOffsets(new Vector3f(), new Vector3f(), new Vector3f());

		private LayerOffsets {
			anchor = new Vector3f(anchor);
			fixedPivot = new Vector3f(fixedPivot);
			dynamicPivot = new Vector3f(dynamicPivot);
		}
	}
}
