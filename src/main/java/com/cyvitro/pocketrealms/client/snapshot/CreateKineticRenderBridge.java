/*
 * Draws Create rotating kinetic block entities through Create's static helper
 * renderRotatingKineticBlock, reached by reflection so Create stays optional. initialize resolves
 * the block-entity class and helper once; render then asks the block entity's own renderer for the
 * state it draws, if it has a matching getRenderedBlockState, picks a chunk layer from that
 * state's model, and passes everything to the helper. Any lookup or draw failure leaves the caller
 * to draw the block entity some other way, with only the first failure logged as a warning.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Optional Create API adapter.
 *
 * <p>Uses Create's public static kinetic block-entity renderer helper.
 * Reflection keeps optional Create out of this mod's compile-time dependency
 * set; {@link #initialize()} confirms the helper's signature and that it is
 * static before use.
 */
public final class CreateKineticRenderBridge {
    private static final String KINETIC_BLOCK_ENTITY =
            "com.simibubi.create.content.kinetics.base.KineticBlockEntity";
    private static final String KINETIC_RENDERER =
            "com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer";

    /**
     * Set before lookup runs, so a failed lookup is never retried.
     */
    private static boolean initialized;
    private static Class<?> kineticType;
    private static Method renderRotatingBlock;
    private static boolean failureLogged;

    /**
     * True only when Create loaded and the block entity is one of its kinetic ones; it does not
     * require the helper to have been found.
     */
    public static boolean isCreateKinetic(BlockEntity blockEntity) {
        initialize();
        return kineticType != null && kineticType.isInstance(blockEntity);
    }

    public static boolean render(BlockEntity blockEntity, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        initialize();
        // The helper is checked separately because initialize clears it when it is not static.
        if (kineticType == null || renderRotatingBlock == null || !kineticType.isInstance(blockEntity))
            return false;
        try {
            // The rendered state may differ from the world state, so it is resolved before the
            // layer is chosen from its model.
            BlockState renderedState = renderedState(blockEntity);
            RenderType renderType = renderType(renderedState);
            VertexConsumer consumer = buffers.getBuffer(renderType);
            // Invoked with a null receiver, which only works because initialize kept the method
            // only if it is static.
            renderRotatingBlock.invoke(null, blockEntity, renderedState, pose, consumer, packedLight);
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            if (!failureLogged) {
                failureLogged = true;
                // Reflection wraps Create's own exceptions in InvocationTargetException, so the
                // inner cause is logged on the first failure.
                Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                        ? invocation.getCause()
                        : exception;
                PocketRealmsMod.LOGGER.warn("Create kinetic projection fallback failed; subsequent failures will be debug-only", cause);
            } else {
                PocketRealmsMod.LOGGER.debug("Create kinetic projection fallback failed for {}", blockEntity.getType(), exception);
            }
            return false;
        }
    }

    private static BlockState renderedState(BlockEntity blockEntity)
            throws InvocationTargetException, IllegalAccessException {
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher()
                .getRenderer(blockEntity);
        // With no registered renderer the block entity's own state is used.
        if (renderer == null) return blockEntity.getBlockState();
        Method method = findRenderedStateMethod(renderer.getClass());
        if (method == null) return blockEntity.getBlockState();
        // Needed because the matched method may be protected or private.
        method.setAccessible(true);
        Object result = method.invoke(renderer, blockEntity);
        // Any result that is not a BlockState, including null, falls back to the block entity's
        // state.
        return result instanceof BlockState state ? state : blockEntity.getBlockState();
    }

    private static Method findRenderedStateMethod(Class<?> rendererClass) {
        // Walks up from the concrete renderer class because the method may be declared on a
        // superclass.
        for (Class<?> type = rendererClass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Matches by name, one parameter that accepts a kinetic block entity, and a
                // BlockState return, whatever its visibility.
                if (method.getName().equals("getRenderedBlockState") && method.getParameterCount() == 1
                        && BlockState.class.isAssignableFrom(method.getReturnType())
                        && method.getParameterTypes()[0].isAssignableFrom(kineticType))
                    return method;
            }
        }
        return null;
    }

    private static RenderType renderType(BlockState state) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        // A fixed seed keeps the chosen layer the same from frame to frame.
        ChunkRenderTypeSet types = model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY);
        List<RenderType> layers = RenderType.chunkBufferLayers();
        // Scans from the end of the chunk layer list, so when a model lists several layers the one
        // latest in that list is used.
        for (int index = layers.size() - 1; index >= 0; index--) {
            RenderType candidate = layers.get(index);
            if (types.contains(candidate)) return candidate;
        }
        // A model listing none of the chunk layers is drawn as solid.
        return RenderType.solid();
    }

    /**
     * Synchronized so concurrent first calls resolve the handles only once.
     */
    private static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            kineticType = Class.forName(KINETIC_BLOCK_ENTITY, false, CreateKineticRenderBridge.class.getClassLoader());
            Class<?> renderer = Class.forName(KINETIC_RENDERER, false, CreateKineticRenderBridge.class.getClassLoader());
            renderRotatingBlock = renderer.getMethod("renderRotatingKineticBlock", kineticType,
                    BlockState.class, PoseStack.class, VertexConsumer.class, int.class);
            // The helper is called with a null receiver, so an instance method with the same
            // signature is discarded.
            if (!Modifier.isStatic(renderRotatingBlock.getModifiers())) renderRotatingBlock = null;
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            kineticType = null;
            renderRotatingBlock = null;
        }
    }

    private CreateKineticRenderBridge() {}
}
