// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The player of this client. There is no sync layer: it mirrors the local player's server side,
 * taking its position, rotation, level and inventory each client tick.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, BlockPos.ZERO, 0.0F, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        mirrorServerPlayer(level);
    }

    /** The server side of this player. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Takes the server player's position, rotation and inventory, in the given client level. */
    public void mirrorServerPlayer(ClientLevel level) {
        if (level() != level) {
            setLevel(level);
        }
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        Inventory source = serverPlayer.getInventory();
        Inventory inventory = getInventory();
        for (int slot = 0; slot < source.items.size(); slot++) {
            inventory.items.set(slot, source.items.get(slot));
        }
        for (int slot = 0; slot < source.offhand.size(); slot++) {
            inventory.offhand.set(slot, source.offhand.get(slot));
        }
        inventory.selected = source.selected;
    }

    /** After death: asks the server to respawn the player; the client takes the new player on its next tick. */
    public void respawn() {
        serverPlayer.server.execute(() -> serverPlayer.server.getPlayerList().respawn(serverPlayer, false));
    }

    /** The server closed the menu: it closes here too, with its screen, and nothing goes back. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    /**
     * Closes the menu on this client and tells the server, which closes its side of the same
     * menu on its main thread.
     */
    @Override
    public void closeContainer() {
        int containerId = containerMenu.containerId;
        super.closeContainer();
        if (containerId != 0) {
            serverPlayer.server.execute(() -> {
                if (serverPlayer.containerMenu.containerId == containerId) {
                    serverPlayer.doCloseContainer();
                }
            });
        }
    }
}
