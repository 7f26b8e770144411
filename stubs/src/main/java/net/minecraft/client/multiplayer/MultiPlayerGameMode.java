// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The local player's actions as the client starts them: the client side runs first in the
 * client's level, then the same action runs for the server player on the server's main thread.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Uses the stack in the hand in the air: its Item.use on the client, then the server player's useItem. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = stack.getItem().use(minecraft.level, player, hand).getResult();
        ServerPlayer serverPlayer = ((LocalPlayer) player).serverPlayer();
        serverPlayer.server.execute(() -> serverPlayer.gameMode.useItem(serverPlayer, serverPlayer.serverLevel(),
                serverPlayer.getItemInHand(hand), hand));
        return result;
    }
}
