/*
 * Draws a Create moving contraption through Create's own rendering classes, reached by reflection
 * so the mod runs without Create present. The first render call resolves every class and method
 * once; if any is missing the entity type stays null and every render returns false. Otherwise
 * render walks entity to contraption to client contraption, prepares its matrices from the
 * caller's pose, then draws each non-empty chunk layer buffer into the matching buffer source.
 * Failures are logged and reported as false so the caller can draw by other means.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix4f;

/** Optional Create API adapter for moving-contraption draws. */
public final class CreateContraptionRenderBridge {
    /**
     * Set before lookup starts, so a failed lookup is never retried.
     */
    private static boolean initialized;
    /**
     * Null means Create is absent or its API did not match; every other Method field is only used
     * when this is non-null.
     */
    private static Class<?> contraptionEntityType;
    private static Method getContraption;
    private static Method getClientContraption;
    private static Method getRenderLevel;
    private static Method getMatrices;
    private static Method setupMatrices;
    private static Method getModel;
    private static Method getWorld;
    private static Method clearMatrices;
    private static Method getBuffer;
    private static Method isEmpty;
    private static Method transform;
    private static Method useLevelLight;
    private static Method renderInto;
    /**
     * Limits warning output to the first failure; later ones go to debug.
     */
    private static boolean failureLogged;

    public static boolean render(Entity entity, PoseStack pose, MultiBufferSource buffers) {
        initialize();
        // Any entity that is not a Create contraption entity is left to the caller.
        if (contraptionEntityType == null || !contraptionEntityType.isInstance(entity)) return false;
        Object matrices = null;
        try {
            Object contraption = getContraption.invoke(entity);
            // A contraption entity with no contraption yet draws nothing and returns false before
            // matrices exist, so the finally block has nothing to clear.
            if (contraption == null) return false;
            Object clientContraption = getClientContraption.invoke(contraption);
            Object renderLevel = getRenderLevel.invoke(clientContraption);
            matrices = getMatrices.invoke(clientContraption);
            // setup must run before getModel and getWorld, which read the pose and transforms it
            // prepares.
            setupMatrices.invoke(matrices, pose, entity);
            PoseStack modelPose = (PoseStack) getModel.invoke(matrices);
            Matrix4f worldTransform = (Matrix4f) getWorld.invoke(matrices);
            for (RenderType renderType : RenderType.chunkBufferLayers()) {
                // getBuffer is static on the renderer, hence the null receiver.
                Object buffer = getBuffer.invoke(null, contraption, renderLevel, renderType);
                if ((Boolean) isEmpty.invoke(buffer)) continue;
                // The model pose positions the buffer, and the world transform is then used to
                // look up light from the entity's real level rather than the virtual render level.
                transform.invoke(buffer, modelPose);
                useLevelLight.invoke(buffer, entity.level(), worldTransform);
                // The caller's pose is passed here, while positioning was applied to the buffer
                // itself beforehand.
                renderInto.invoke(buffer, pose, buffers.getBuffer(renderType));
            }
            // True even when every layer was empty, since the contraption was handled.
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logFailure(entity, exception);
            return false;
        } finally {
            // Clears the matrices on every exit once they were obtained, including after a draw
            // failure; errors from clear itself are dropped so they cannot mask the result.
            if (matrices != null && clearMatrices != null) {
                try { clearMatrices.invoke(matrices); } catch (ReflectiveOperationException ignored) {}
            }
        }
    }

    private static void logFailure(Entity entity, Exception exception) {
        // Reflection wraps exceptions thrown by Create in InvocationTargetException, so the inner
        // cause is logged when present.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : exception;
        if (!failureLogged) {
            failureLogged = true;
            PocketRealmsMod.LOGGER.warn("Create contraption projection fallback failed; subsequent failures will be debug-only", cause);
        } else {
            PocketRealmsMod.LOGGER.debug("Create contraption projection fallback failed for {}", entity.getType(), cause);
        }
    }

    /**
     * Synchronized so two threads cannot resolve the reflection handles at the same time.
     */
    private static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            ClassLoader loader = CreateContraptionRenderBridge.class.getClassLoader();
            // Classes are loaded without running their static initializers.
            contraptionEntityType = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity", false, loader);
            Class<?> contraptionType = Class.forName("com.simibubi.create.content.contraptions.Contraption", false, loader);
            Class<?> clientType = Class.forName("com.simibubi.create.content.contraptions.render.ClientContraption", false, loader);
            Class<?> renderLevelType = Class.forName("com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld", false, loader);
            Class<?> matricesType = Class.forName("com.simibubi.create.content.contraptions.render.ContraptionMatrices", false, loader);
            Class<?> rendererType = Class.forName("com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer", false, loader);
            Class<?> bufferType = Class.forName("net.createmod.catnip.render.SuperByteBuffer", false, loader);
            getContraption = contraptionEntityType.getMethod("getContraption");
            getClientContraption = contraptionType.getMethod("getOrCreateClientContraptionLazy");
            getRenderLevel = clientType.getMethod("getRenderLevel");
            getMatrices = clientType.getMethod("getMatrices");
            setupMatrices = matricesType.getMethod("setup", PoseStack.class, contraptionEntityType);
            getModel = matricesType.getMethod("getModel");
            getWorld = matricesType.getMethod("getWorld");
            clearMatrices = matricesType.getMethod("clear");
            getBuffer = rendererType.getMethod("getBuffer", contraptionType, renderLevelType, RenderType.class);
            isEmpty = bufferType.getMethod("isEmpty");
            transform = bufferType.getMethod("transform", PoseStack.class);
            useLevelLight = bufferType.getMethod("useLevelLight", BlockAndTintGetter.class, Matrix4f.class);
            renderInto = bufferType.getMethod("renderInto", PoseStack.class, VertexConsumer.class);
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            // One missing class or method disables the whole bridge, even if earlier lookups
            // succeeded.
            contraptionEntityType = null;
        }
    }

    private CreateContraptionRenderBridge() {}
}
