// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

/** Render state plumbing: the current matrices and shader; nothing is drawn. */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION_MATRIX;
    }

    /** Makes the supplied shader the current one (a render type sets its own when its state is set up). */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    /** Null while no shader is set. */
    public static ShaderInstance getShader() {
        return shader;
    }
}
