// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    /** The player's own inventory menu, open whenever no other menu is. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu();
    /** The open menu. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;
    private final GameProfile gameProfile;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private final List<Component> clientMessages = new ArrayList<>();

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        setYRot(yRot);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** True when the player's permission level is at least the given one (2 is an operator). */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Shows a message to the player, on the action bar when overlay is true, else in chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        clientMessages.add(message);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The selected hotbar stack for the main hand, the offhand stack for the other. */
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    /** Closes the open menu; the inventory menu is open again. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Why a player cannot sleep. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE
    }
}
