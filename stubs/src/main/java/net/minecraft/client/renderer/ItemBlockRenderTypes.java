// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer;

public final class ItemBlockRenderTypes {
    /** Fluids are see-through, so they are drawn in the translucent layer. */
    public static RenderType getRenderLayer(net.minecraft.world.level.material.FluidState fluid) {
        return RenderType.translucent();
    }
}
