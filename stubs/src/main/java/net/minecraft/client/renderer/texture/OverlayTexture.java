// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** The packed overlay for "no hurt flash, no white flash". */
    public static final int NO_OVERLAY = 0;
}
