// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

public abstract class Player extends LivingEntity {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Inventory inventory = new Inventory(this);
    /** The player's own inventory menu, open whenever no other menu is. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu();
    /** The open menu. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;
    private final GameProfile gameProfile;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private final List<Component> clientMessages = new ArrayList<>();
    public int experienceLevel;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) {
            setUUID(gameProfile.getId());
        }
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

    /**
     * Shows a message to the player, on the action bar when overlay is true, else in chat. The
     * message is kept in the player's list of messages and logged.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        clientMessages.add(message);
        LOGGER.info("[{} {}] {}", gameProfile.getName(), overlay ? "action bar" : "chat", message.getString());
    }

    /** The messages displayClientMessage showed this player, oldest first. Stand-in entry point of the host. */
    public List<Component> getClientMessages() {
        return Collections.unmodifiableList(clientMessages);
    }

    /**
     * One tick of the player: PlayerTickEvent START, the tick count, on the server the items a
     * living player touches go into its inventory, then PlayerTickEvent END.
     */
    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.tick();
        if (level() instanceof net.minecraft.server.level.ServerLevel level && isAlive()) {
            for (net.minecraft.world.entity.Entity touched : level.getEntities(this, getBoundingBox().inflate(1.0D),
                    entity -> entity instanceof net.minecraft.world.entity.item.ItemEntity && !entity.isRemoved())) {
                ((net.minecraft.world.entity.item.ItemEntity) touched).playerTouch(this);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** On death: the inventory drops unless keepInventory holds. */
    protected void dropEquipment() {
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            inventory.dropAll();
        }
    }

    /** On death: the experience that drops, seven points a level up to 100; none where keepInventory holds. */
    protected int getBaseExperienceReward() {
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) && !isSpectator()) {
            return Math.min(experienceLevel * 7, 100);
        }
        return 0;
    }

    /** The inventory, the selected hotbar slot and the experience level. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The selected hotbar stack for the main hand, the offhand stack for the other. */
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /** Puts the stack into the selected hotbar slot for the main hand, the offhand slot for the other. */
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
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
