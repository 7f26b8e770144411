// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client;

public class Minecraft {
    /** The open screen; null while the world is shown. */
    public net.minecraft.client.gui.screens.Screen screen;
    /** The client's player; null while no world is loaded. */
    public net.minecraft.client.player.LocalPlayer player;
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();

    /** Shows the screen, or the world when it is null. */
    public void setScreen(net.minecraft.client.gui.screens.Screen screen) {
        this.screen = screen;
    }

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    private static final Minecraft INSTANCE = new Minecraft();

    /** The level the client shows; null while no world is loaded. */
    public net.minecraft.client.multiplayer.ClientLevel level;
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer =
            new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    /** Null until resources are loaded. */
    private net.minecraft.server.packs.resources.ResourceManager resourceManager;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }
}
