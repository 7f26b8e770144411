// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.world.entity.player.Player {
    /** Placed at the origin; callers load its real position from a tag. */
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, net.minecraft.core.BlockPos.ZERO, 0.0F, profile);
    }
}
