/*
 * Draws a miniature projector as a scaled-down copy of a captured block region, plus that region's
 * entities and block entities moving in it. When the projector has no display id, it gets only a
 * placement box. Otherwise each frame sends a throttled snapshot request to the server and shows a
 * placeholder until the client cache holds a mesh. The static blocks are baked once per GpuKey
 * into one vertex buffer per render layer, kept in a small least-recently-used cache, and drawn
 * under a tabletop transform. Entities and block entities are rebuilt from NBT each time a new
 * scene snapshot arrives, then blended between the last two snapshots by wall-clock time. Every
 * cache is static and keyed by display id, so all renderer instances share them, and clearGpuCache
 * resets them together.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundSnapshotRequestPacket;
import com.cyvitro.pocketrealms.snapshot.SnapshotGeometry;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlock;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;
import com.cyvitro.pocketrealms.snapshot.network.MiniatureSceneSnapshot;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Keeps no per-projector state apart from the block renderer, so two projectors showing the same
 * display id share requests, baked buffers and live scenes.
 */
public final class MiniatureProjectorRenderer implements BlockEntityRenderer<MiniatureProjectorBlockEntity> {
    /**
     * Minimum gap between snapshot requests for one display id, so at most four requests per
     * second go out per display however many frames are drawn.
     */
    private static final long REQUEST_INTERVAL_MILLIS = 250L;
    /**
     * Upper bound on baked displays kept on the GPU; retainedBuffers evicts down to this count
     * after each insert.
     */
    private static final int MAX_RETAINED_DISPLAYS = 8;
    /**
     * Wall-clock time of the last request per display id; entries are removed only by
     * clearGpuCache.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new LinkedHashMap<>();
    /**
     * The third constructor argument turns on access order, so each get or put moves that key to
     * the end and the first entry is the least recently used.
     */
    private static final LinkedHashMap<GpuKey, LayerBuffers> GPU = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * Last scene rebuilt per display, kept so entity and block entity objects carry over between
     * snapshots and can be interpolated.
     */
    private static final Map<UUID, RenderScene> LIVE_SCENES = new LinkedHashMap<>();

    private final BlockRenderDispatcher blockRenderer;

    public MiniatureProjectorRenderer(BlockEntityRendererProvider.Context ignored) {
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
    }

    @Override
    public void render(MiniatureProjectorBlockEntity projector, float partialTick, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A null id means the projector is not yet bound to a display, so only the preview box is
        // drawn.
        UUID displayId = projector.displayId();
        if (displayId == null) {
            renderPlacementPreview(projector, pose, bufferSource);
            return;
        }
        // Called every frame; requestIfNeeded itself enforces the interval.
        requestIfNeeded(displayId);
        // A request may have been sent above. The placeholder shows until the mesh arrives.
        ClientSnapshotMesh mesh = ClientSnapshotCache.mesh(displayId).orElse(null);
        if (mesh == null) {
            renderPlaceholder(pose, bufferSource);
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The block view and the scene reconstruction both need the client level, so nothing is
        // drawn without it.
        if (minecraft.level == null) {
            return;
        }

        SnapshotBlockView view = new SnapshotBlockView(mesh, minecraft.level, projector.getBlockPos());
        // The revision, the identity of the mesh object and the fluid flag are all part of the
        // key. A new revision, a replaced mesh or toggling fluids therefore misses the cache and
        // forces a rebuild. For example, going from revision 3 to 4 builds new buffers and closes
        // the ones for revision 3.
        GpuKey key = new GpuKey(displayId, ClientSnapshotCache.revision(displayId), System.identityHashCode(mesh), projector.showFluids());
        LayerBuffers retained = retainedBuffers(key, mesh, view, blockRenderer, projector.showFluids());

        pose.pushPose();
        // The tabletop transform must be on the stack before the matrix is captured below,
        // otherwise the baked blocks would be drawn at block scale and unrotated.
        applyTabletopTransform(pose, projector.getBlockState().getValue(MiniatureProjectorBlock.FACING), mesh);
        // Vertex buffers are drawn directly instead of through bufferSource, so the global
        // model-view matrix and the current pose have to be combined here by hand.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        for (Map.Entry<RenderType, VertexBuffer> entry : retained.layers.entrySet()) {
            RenderType layer = entry.getKey();
            // setupRenderState installs the layer's shader, which is why the shader is read after
            // it. The render state is cleared even when no shader is set and the draw is skipped.
            layer.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                VertexBuffer vertexBuffer = entry.getValue();
                vertexBuffer.bind();
                vertexBuffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
                VertexBuffer.unbind();
            }
            layer.clearRenderState();
        }
        // Drawn inside the same pushed pose, so entities share the tabletop placement, rotation
        // and scale.
        renderLiveScene(displayId, mesh, minecraft, partialTick, pose, bufferSource);
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(MiniatureProjectorBlockEntity projector) {
        return false;
    }

    @Override
    public int getViewDistance() {
        // Projectors stay visible up to 128 blocks away instead of the default block entity range.
        return 128;
    }

    /**
     * Closes every baked vertex buffer and forgets request times and live scenes, so the next
     * frame requests again and rebuilds everything. Uses the same class monitor as
     * retainedBuffers.
     */
    public static synchronized void clearGpuCache() {
        GPU.values().forEach(LayerBuffers::close);
        GPU.clear();
        LAST_REQUEST.clear();
        LIVE_SCENES.clear();
    }

    /**
     * Returns the cached buffers for the key, or bakes every mesh cell into per-layer vertex
     * buffers, caches them and evicts the least recently used displays above the cap.
     */
    private static synchronized LayerBuffers retainedBuffers(GpuKey key, ClientSnapshotMesh mesh,
                                                             SnapshotBlockView view,
                                                             BlockRenderDispatcher blockRenderer,
                                                             boolean showFluids) {
        // A hit also moves the key to the end of the access order, which keeps displays drawn
        // every frame from being evicted.
        LayerBuffers existing = GPU.get(key);
        if (existing != null) {
            return existing;
        }
        // Drop outdated buffers of the same display before building new ones.
        GPU.entrySet().removeIf(entry -> {
            // Only the display id is compared, so any key variant for this display is closed,
            // whether it has another revision or the other fluid setting. At most one entry per
            // display remains.
            boolean stale = entry.getKey().displayId().equals(key.displayId());
            if (stale) {
                entry.getValue().close();
            }
            return stale;
        });

        // One builder per render layer, created the first time a cell needs that layer. The byte
        // buffers behind them are collected in memory so they can be freed after upload.
        Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        List<ByteBufferBuilder> memory = new ArrayList<>();
        Function<RenderType, BufferBuilder> begin = layer -> beginBuilder(layer, memory);
        // Reused for every cell; the push and pop around each draw return it to identity.
        PoseStack modelPose = new PoseStack();
        RandomSource random = RandomSource.create();
        for (ClientSnapshotMesh.Cell cell : mesh.cells()) {
            BlockState state = cell.state();
            BlockPos local = new BlockPos(cell.x(), cell.y(), cell.z());
            if (state.getRenderShape() == RenderShape.MODEL) {
                BakedModel model = blockRenderer.getBlockModel(state);
                // Seeding from the state's seed at the cell position means a block with random
                // model variants gets the same variant each time the mesh is rebuilt.
                random.setSeed(state.getSeed(local));
                for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                    BufferBuilder builder = builders.computeIfAbsent(layer, begin);
                    modelPose.pushPose();
                    // Both the y offset and the y scale use cellHeight, so cells are flattened
                    // vertically. With cellHeight 0.5, a cell at y 4 starts at 2.0 and is 0.5
                    // tall.
                    modelPose.translate(cell.x(), cell.y() * mesh.cellHeight(), cell.z());
                    modelPose.scale(1.0F, mesh.cellHeight(), 1.0F);
                    // Passing the local cell position together with the snapshot view makes face
                    // culling and neighbour lookups read other mesh cells, not the real world.
                    blockRenderer.renderBatched(state, local, view, modelPose, builder, true, random,
                            ModelData.EMPTY, layer);
                    modelPose.popPose();
                }
            }
            // Fluids are checked for every cell whatever its render shape, so waterlogged model
            // blocks get both their model and their fluid.
            FluidState fluid = state.getFluidState();
            if (showFluids && !fluid.isEmpty()) {
                RenderType layer = ItemBlockRenderTypes.getRenderLayer(fluid);
                BufferBuilder builder = builders.computeIfAbsent(layer, begin);
                // renderLiquid takes no PoseStack, so for flattened cells the y scale is applied
                // to each emitted vertex through TransformingVertexConsumer. At full height the
                // builder is used directly.
                if (mesh.cellHeight() == 1.0F) {
                    blockRenderer.renderLiquid(local, view, builder, state, fluid);
                } else {
                    PoseStack fluidPose = new PoseStack();
                    fluidPose.scale(1.0F, mesh.cellHeight(), 1.0F);
                    blockRenderer.renderLiquid(local, view, new TransformingVertexConsumer(builder, fluidPose.last()),
                            state, fluid);
                }
            }
        }

        Map<RenderType, VertexBuffer> uploaded = new LinkedHashMap<>();
        builders.forEach((layer, builder) -> {
            // Static usage, because a baked display is only replaced, never edited in place.
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.bind();
            vertexBuffer.upload(builder.buildOrThrow());
            VertexBuffer.unbind();
            uploaded.put(layer, vertexBuffer);
        });
        // The vertex data is on the GPU by now, so the CPU-side staging memory for every layer is
        // released.
        memory.forEach(ByteBufferBuilder::close);
        LayerBuffers created = new LayerBuffers(uploaded);
        GPU.put(key, created);
        // The map is access-ordered, so the first entry is the least recently used.
        while (GPU.size() > MAX_RETAINED_DISPLAYS) {
            // The entry just added sits at the end of the access order, so with a cap above zero
            // it is never the one removed here.
            Iterator<Map.Entry<GpuKey, LayerBuffers>> iterator = GPU.entrySet().iterator();
            Map.Entry<GpuKey, LayerBuffers> oldest = iterator.next();
            oldest.getValue().close();
            iterator.remove();
        }
        return created;
    }

    /**
     * Rebuilds the scene only when the cached snapshot has a different game time from the stored
     * scene. On other frames it only advances interpolation and draws.
     */
    private static void renderLiveScene(UUID displayId, ClientSnapshotMesh mesh, Minecraft minecraft,
                                        float partialTick, PoseStack pose, MultiBufferSource bufferSource) {
        MiniatureSceneSnapshot snapshot = ClientMiniatureSceneCache.get(displayId).orElse(null);
        if (snapshot == null || minecraft.level == null) {
            return;
        }
        RenderScene scene = LIVE_SCENES.get(displayId);
        if (scene == null || scene.gameTime() != snapshot.gameTime()) {
            RenderScene previousScene = scene;
            // Previous entities are indexed by UUID so the same entity object is reused and its
            // last target position becomes the new starting point.
            Map<UUID, TrackedEntity> previousEntities = new LinkedHashMap<>();
            if (previousScene != null) {
                for (TrackedEntity tracked : previousScene.entities()) {
                    previousEntities.put(tracked.entity().getUUID(), tracked);
                }
            }

            List<TrackedEntity> entities = new ArrayList<>();
            for (CompoundTag tag : snapshot.entities()) {
                try {
                    // Tags without a UUID never match a previous entity, so such entities are
                    // recreated each snapshot and start with no motion.
                    UUID entityId = tag.hasUUID("UUID") ? tag.getUUID("UUID") : null;
                    TrackedEntity previous = entityId == null ? null : previousEntities.get(entityId);
                    Entity entity = previous == null ? createSceneEntity(tag, minecraft) : previous.entity();
                    if (entity == null) {
                        continue;
                    }
                    // Start values are read before load overwrites the entity's position with the
                    // new tag. A newly created entity already holds the tag position, so its start
                    // equals its end.
                    double previousX = previous == null ? entity.getX() : previous.currentX();
                    double previousY = previous == null ? entity.getY() : previous.currentY();
                    double previousZ = previous == null ? entity.getZ() : previous.currentZ();
                    float previousYaw = previous == null ? entity.getYRot() : previous.currentYaw();
                    float previousPitch = previous == null ? entity.getXRot() : previous.currentPitch();
                    if (previous != null) {
                        entity.load(tag);
                    }
                    // Setting the old position and rotation to the current ones stops the
                    // renderer's own partial-tick blending from adding motion, since the position
                    // is supplied explicitly below.
                    entity.setOldPosAndRot();
                    double currentX = entity.getX();
                    double currentY = entity.getY();
                    double currentZ = entity.getZ();
                    // When shouldSnap calls for a jump, start is set equal to end, so the entity
                    // jumps instead of sliding across the scene.
                    if (MiniatureSceneInterpolation.shouldSnap(previousX, previousY, previousZ, currentX, currentY, currentZ)) {
                        previousX = currentX;
                        previousY = currentY;
                        previousZ = currentZ;
                        previousYaw = entity.getYRot();
                        previousPitch = entity.getXRot();
                    }
                    // Body and head yaw come from the mod's own tag keys when present, and
                    // otherwise fall back to the plain yaw.
                    float currentBodyYaw = tag.contains("PocketRealmsBodyYaw")
                            ? tag.getFloat("PocketRealmsBodyYaw")
                            : entity.getYRot();
                    float currentHeadYaw = tag.contains("PocketRealmsHeadYaw")
                            ? tag.getFloat("PocketRealmsHeadYaw")
                            : entity.getYRot();
                    float previousBodyYaw = previous == null ? currentBodyYaw : previous.currentBodyYaw();
                    float previousHeadYaw = previous == null ? currentHeadYaw : previous.currentHeadYaw();
                    entities.add(new TrackedEntity(entity, previousX, previousY, previousZ, currentX, currentY, currentZ,
                            previousYaw, entity.getYRot(), previousPitch, entity.getXRot(), previousBodyYaw,
                            currentBodyYaw, previousHeadYaw, currentHeadYaw));
                } catch (RuntimeException exception) {
                    PocketRealmsMod.LOGGER.debug("Unable to reconstruct miniature entity {}", tag.getString("id"), exception);
                }
            }

            // Block entities are matched by cell position, the same way entities are matched by
            // UUID.
            Map<BlockPos, BlockEntity> previousBlockEntities = new LinkedHashMap<>();
            if (previousScene != null) {
                for (BlockEntity blockEntity : previousScene.blockEntities()) {
                    previousBlockEntities.put(blockEntity.getBlockPos(), blockEntity);
                }
            }

            List<BlockEntity> blockEntities = new ArrayList<>();
            for (CompoundTag tag : snapshot.blockEntities()) {
                try {
                    BlockPos position = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
                    BlockState state = mesh.state(position.getX(), position.getY(), position.getZ());
                    BlockEntity blockEntity = previousBlockEntities.get(position);
                    // An old block entity is reused only if its type accepts the mesh's state at
                    // that cell. Otherwise a new one is loaded, and loadStatic may give null,
                    // which the check below skips.
                    if (blockEntity != null && blockEntity.getType().isValid(state)) {
                        blockEntity.loadCustomOnly(tag, minecraft.level.registryAccess());
                    } else {
                        blockEntity = BlockEntity.loadStatic(position, state, tag, minecraft.level.registryAccess());
                    }
                    if (blockEntity != null) {
                        // Attaches each rebuilt block entity to the client level before it is kept
                        // for drawing.
                        blockEntity.setLevel(minecraft.level);
                        blockEntities.add(blockEntity);
                    }
                } catch (RuntimeException exception) {
                    PocketRealmsMod.LOGGER.debug("Unable to reconstruct miniature block entity {}",
                            tag.getString("id"), exception);
                }
            }

            // The first scene gets a 1 ms duration, so progress reaches the end almost at once
            // instead of animating from nothing.
            long duration = previousScene == null
                    ? 1L
                    : MiniatureSceneInterpolation.durationMillis(previousScene.gameTime(), snapshot.gameTime());
            scene = new RenderScene(snapshot.gameTime(), System.currentTimeMillis(), duration,
                    List.copyOf(entities), List.copyOf(blockEntities));
            LIVE_SCENES.put(displayId, scene);
        }

        // Progress is derived from the wall-clock time since the scene arrived, measured against
        // its duration.
        float progress = MiniatureSceneInterpolation.progress(
                scene.receivedAtMillis(), System.currentTimeMillis(), scene.interpolationDurationMillis());
        // Converts the duration to ticks at 50 ms each, with at least one tick, to find the tick
        // being blended from. With a 500 ms duration and game time 1000, the start is 990, and
        // halfway progress gives animation tick 995.
        long previousGameTime = scene.gameTime() - Math.max(1L, scene.interpolationDurationMillis() / 50L);
        int animatedTick = (int) Math.floor(MiniatureSceneInterpolation.lerp(previousGameTime, scene.gameTime(), progress));

        pose.pushPose();
        // The same vertical flattening as the baked blocks, so entities and block entities line up
        // with the mesh cells.
        pose.scale(1.0F, mesh.cellHeight(), 1.0F);
        EntityRenderDispatcher entityRenderer = minecraft.getEntityRenderDispatcher();
        // Shadows are switched off while miniature entities draw and switched back on after the
        // loop.
        entityRenderer.setRenderShadow(false);
        for (TrackedEntity tracked : scene.entities()) {
            Entity entity = tracked.entity();
            // Sets the tick count to the interpolated tick so tick-driven animations play in step
            // with the snapshots.
            entity.tickCount = animatedTick;
            double x = MiniatureSceneInterpolation.lerp(tracked.previousX(), tracked.currentX(), progress);
            double y = MiniatureSceneInterpolation.lerp(tracked.previousY(), tracked.currentY(), progress);
            double z = MiniatureSceneInterpolation.lerp(tracked.previousZ(), tracked.currentZ(), progress);
            float yaw = MiniatureSceneInterpolation.lerpDegrees(tracked.previousYaw(), tracked.currentYaw(), progress);
            float pitch = MiniatureSceneInterpolation.lerpDegrees(tracked.previousPitch(), tracked.currentPitch(), progress);
            entity.setXRot(pitch);
            if (entity instanceof LivingEntity living) {
                float bodyYaw = MiniatureSceneInterpolation.lerpDegrees(
                        tracked.previousBodyYaw(), tracked.currentBodyYaw(), progress);
                float headYaw = MiniatureSceneInterpolation.lerpDegrees(
                        tracked.previousHeadYaw(), tracked.currentHeadYaw(), progress);
                // Both the current and the old rotation fields get the same value, so the
                // renderer's partial-tick blend cannot mix in a stale angle.
                living.yBodyRot = bodyYaw;
                living.yBodyRotO = bodyYaw;
                living.yHeadRot = headYaw;
                living.yHeadRotO = headYaw;
                // Walking speed is the horizontal distance per tick times four, capped at 1.
                // Moving 1 block over 500 ms, which is 10 ticks, gives 0.1 × 4 = 0.4.
                double horizontalDistance = Math.hypot(
                        tracked.currentX() - tracked.previousX(), tracked.currentZ() - tracked.previousZ());
                living.walkAnimation.setSpeed((float) Math.min(1.0, horizontalDistance
                        / Math.max(1.0, scene.interpolationDurationMillis() / 50.0) * 4.0F));
            }
            try {
                entityRenderer.render(entity, x, y, z, yaw, partialTick, pose, bufferSource, 0xF000F0);
                // The inner pop sits in a finally block, so a failure in the bridge still leaves
                // the pose balanced before the outer catch logs it.
                pose.pushPose();
                try {
                    pose.translate(x, y, z);
                    CreateContraptionRenderBridge.render(entity, pose, bufferSource);
                } finally {
                    pose.popPose();
                }
            } catch (RuntimeException exception) {
                PocketRealmsMod.LOGGER.debug("Unable to render miniature entity {}", EntityType.getKey(entity.getType()), exception);
            }
        }
        entityRenderer.setRenderShadow(true);

        BlockEntityRenderDispatcher blockEntityRenderer = minecraft.getBlockEntityRenderDispatcher();
        for (BlockEntity blockEntity : scene.blockEntities()) {
            BlockPos position = blockEntity.getBlockPos();
            pose.pushPose();
            // Block entities are placed at their local cell coordinates inside the flattened
            // tabletop pose.
            pose.translate(position.getX(), position.getY(), position.getZ());
            try {
                // The vanilla dispatcher runs only when the bridge reports that it did not draw
                // the block entity itself.
                if (!CreateKineticRenderBridge.render(blockEntity, pose, bufferSource, 0xF000F0)) {
                    blockEntityRenderer.render(blockEntity, partialTick, pose, bufferSource);
                }
            } catch (RuntimeException exception) {
                PocketRealmsMod.LOGGER.debug("Unable to render miniature block entity {}",
                        blockEntity.getType(), exception);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Players are built as RemotePlayer from the tag's UUID and the mod's stored name, then loaded
     * from the tag. Any other tag goes through loadEntityRecursive, whose null result the caller
     * skips.
     */
    private static Entity createSceneEntity(CompoundTag tag, Minecraft minecraft) {
        if (!"minecraft:player".equals(tag.getString("id")) || !tag.hasUUID("UUID")) {
            return EntityType.loadEntityRecursive(tag, minecraft.level, entity -> entity);
        }

        Entity entity = new RemotePlayer(minecraft.level,
                new GameProfile(tag.getUUID("UUID"), tag.getString("PocketRealmsPlayerName")));
        entity.load(tag);
        return entity;
    }

    private static BufferBuilder beginBuilder(RenderType layer, List<ByteBufferBuilder> memory) {
        // Each layer starts with a 1 MiB byte buffer, kept in memory to be freed once uploaded.
        ByteBufferBuilder buffer = new ByteBufferBuilder(1024 * 1024);
        memory.add(buffer);
        // Uses the layer's own draw mode and vertex format, so the uploaded buffer matches the
        // shader that layer installs when it is drawn.
        return new BufferBuilder(buffer, layer.mode(), layer.format());
    }

    private static void requestIfNeeded(UUID displayId) {
        long now = System.currentTimeMillis();
        // The default of zero means the first call for a display always sends a request.
        long last = LAST_REQUEST.getOrDefault(displayId, 0L);
        if (now - last < REQUEST_INTERVAL_MILLIS) {
            return;
        }
        LAST_REQUEST.put(displayId, now);
        // Sends the revision the client currently holds along with the display id.
        PocketRealmsNetwork.sendToServer(new ServerboundSnapshotRequestPacket(displayId,
                ClientSnapshotCache.revision(displayId)));
    }

    private static void renderPlacementPreview(MiniatureProjectorBlockEntity projector, PoseStack pose,
                                               MultiBufferSource bufferSource) {
        // Nothing is drawn when any preview dimension is below 1. The box itself is fixed and does
        // not depend on the preview size.
        if (projector.previewWidth() < 1 || projector.previewHeight() < 1 || projector.previewDepth() < 1) {
            return;
        }
        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
        // Green when the placement is valid and red otherwise; blue and alpha stay fixed.
        float red = projector.previewValid() ? 0.1F : 1.0F;
        float green = projector.previewValid() ? 0.9F : 0.15F;
        LevelRenderer.renderLineBox(
                pose,
                lines,
                new AABB(-0.95, 1.03, -0.95, 1.95, 4.03, 1.95),
                red,
                green,
                0.25F,
                0.85F
        );
    }

    /**
     * Shows the same fixed box as the placement preview, in one fixed colour, until the mesh
     * arrives.
     */
    private static void renderPlaceholder(PoseStack pose, MultiBufferSource bufferSource) {
        LevelRenderer.renderLineBox(
                pose,
                bufferSource.getBuffer(RenderType.lines()),
                new AABB(-0.95, 1.03, -0.95, 1.95, 4.03, 1.95),
                0.2F,
                0.8F,
                1.0F,
                0.8F
        );
    }

    /**
     * PoseStack operations apply to vertices in reverse order. The mesh is first centred
     * horizontally with its lowest occupied layer at the origin, then scaled, rotated to the
     * block's facing and moved to the top centre of the block.
     */
    private static void applyTabletopTransform(PoseStack pose, Direction direction, ClientSnapshotMesh mesh) {
        // Height in mesh units after flattening; 10 occupied layers at cellHeight 0.5 give 5.0.
        double physicalHeight = (double) mesh.occupiedHeight() * mesh.cellHeight();
        SnapshotGeometry.TabletopLayout layout = SnapshotGeometry.tabletopLayout(mesh.cellsX(), physicalHeight, mesh.cellsZ());
        pose.translate(0.5, 1.03, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-direction.toYRot()));
        pose.scale((float) layout.scale(), (float) layout.scale(), (float) layout.scale());
        // With 16 cells on x, the mesh shifts by -8 so its middle falls on the rotation axis.
        pose.translate(-mesh.cellsX() * 0.5, -mesh.minOccupiedY() * mesh.cellHeight(), -mesh.cellsZ() * 0.5);
    }

    /**
     * Record equality over all four fields makes this a cache key for exactly one baked state of
     * one display.
     */
    private record GpuKey(UUID displayId, long revision, int meshIdentity, boolean showFluids) {}

    /**
     * Start and end pose of one entity for the current interpolation window, along with the reused
     * entity object.
     */
    private record TrackedEntity(Entity entity, double previousX, double previousY, double previousZ,
                                 double currentX, double currentY, double currentZ,
                                 float previousYaw, float currentYaw,
                                 float previousPitch, float currentPitch,
                                 float previousBodyYaw, float currentBodyYaw,
                                 float previousHeadYaw, float currentHeadYaw) {}
    /**
     * One rebuilt snapshot: its game time, when it arrived locally, how long to blend toward it,
     * and the objects to draw.
     */
    private record RenderScene(long gameTime, long receivedAtMillis, long interpolationDurationMillis,
                               List<TrackedEntity> entities, List<BlockEntity> blockEntities) {}

    /**
     * Owns the vertex buffers of one baked display; close releases all of them together.
     */
    private static final class LayerBuffers {
        private final Map<RenderType, VertexBuffer> layers;

        /**
         * Chunk layers are added first in their standard order. putAll then appends the remaining
         * layers, and because re-putting an existing key keeps its position, the first order is
         * not disturbed.
         */
        private LayerBuffers(Map<RenderType, VertexBuffer> layers) {
            // Drawn in the chunk layers' order, solid before translucent, then any other layer.
            Map<RenderType, VertexBuffer> ordered = new LinkedHashMap<>();
            RenderType.chunkBufferLayers().stream().filter(layers::containsKey)
                    .forEach(layer -> ordered.put(layer, layers.get(layer)));
            ordered.putAll(layers);
            this.layers = Collections.unmodifiableMap(ordered);
        }

        private void close() {
            layers.values().forEach(VertexBuffer::close);
        }
    }

    // Applies a fixed transform to positions and normals before passing vertices on.
    private static final class TransformingVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Matrix4f pose;
        private final Matrix3f normal;

        /**
         * The matrices are copied, so later changes to the PoseStack do not affect vertices sent
         * through this wrapper.
         */
        private TransformingVertexConsumer(VertexConsumer delegate, PoseStack.Pose transform) {
            this.delegate = delegate;
            this.pose = new Matrix4f(transform.pose());
            this.normal = new Matrix3f(transform.normal());
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A w of 1 makes the translation part of the matrix apply as well as the scale.
            Vector4f value = new Vector4f(x, y, z, 1.0F).mul(pose);
            delegate.addVertex(value.x(), value.y(), value.z());
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Normals are normalised again because a non-uniform scale such as a y factor of 0.5
            // changes their length.
            Vector3f value = new Vector3f(x, y, z).mul(normal).normalize();
            delegate.setNormal(value.x(), value.y(), value.z());
            return this;
        }
    }

    // Block view over the snapshot mesh; tinting uses the projector's position and light is always full.
    private record SnapshotBlockView(ClientSnapshotMesh mesh, BlockAndTintGetter delegate, BlockPos tintOrigin)
            implements BlockAndTintGetter {
        /**
         * Returns no block entities, so static baking only ever draws block models; block entities
         * are drawn live instead.
         */
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return mesh.state(pos.getX(), pos.getY(), pos.getZ());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return mesh.cellsY();
        }

        @Override
        public int getMinBuildHeight() {
            return 0;
        }

        @Override
        public float getShade(Direction direction, boolean shadeScene) {
            return delegate.getShade(direction, shadeScene);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return delegate.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
            return delegate.getBlockTint(tintOrigin, colorResolver);
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int ambientDarkening) {
            return 15;
        }
    }
}
