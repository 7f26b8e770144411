/*
 * Backs the screen for reconnecting an unbound Realm Door to an existing realm, holding one page
 * of reconnect options. It has no item slots, and its only synced state is a data slot: report
 * stores an outcome and result decodes it. The buffer constructor and the direct one both pass
 * through the same validation. stillValid ties the menu's lifetime to the player staying near that
 * door while the door stays unbound.
 */
package com.cyvitro.pocketrealms.menu;

import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.door.management.RealmReconnectOption;
import com.cyvitro.pocketrealms.registry.ModMenus;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RealmDoorReconnectMenu extends AbstractContainerMenu {
    private final BlockPos lowerPosition;
    private final UUID doorId;
    private final ResourceKey<Level> dimension;
    private final int page;
    private final int totalPages;
    private final List<RealmReconnectOption> options;
    private final DataSlot result = DataSlot.standalone();

    public RealmDoorReconnectMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads fields in the order the opener must have written them: position, door UUID, page,
        // total pages, then the option list.
        this(containerId, inventory, buffer.readBlockPos(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), RealmReconnectOption.readList(buffer));
    }

    public RealmDoorReconnectMenu(int containerId, Inventory inventory, BlockPos lowerPosition, UUID doorId, int page, int totalPages, List<RealmReconnectOption> options) {
        super(ModMenus.REALM_DOOR_RECONNECT.get(), containerId);
        // Requires 0 <= page < totalPages and at most PAGE_SIZE options. For example, page 2 with
        // totalPages 2 fails, and so does any page when totalPages is 0.
        if (page < 0 || totalPages < 1 || page >= totalPages || options.size() > RealmReconnectOption.PAGE_SIZE) throw new IllegalArgumentException("Invalid reconnect page");
        this.lowerPosition = lowerPosition.immutable();
        this.doorId = doorId;
        // Fixed to the opener's dimension at construction. stillValid closes the menu if the player
        // leaves it.
        this.dimension = inventory.player.level().dimension();
        this.page = page;
        this.totalPages = totalPages;
        this.options = List.copyOf(options);
        // Registering the slot lets the server's result value sync to the client's copy of this
        // menu.
        addDataSlot(result);
    }

    public BlockPos lowerPosition() { return lowerPosition; }
    public UUID doorId() { return doorId; }
    public int page() { return page; }
    public int totalPages() { return totalPages; }
    public List<RealmReconnectOption> options() { return options; }
    // The slot stores ordinal + 1 so that 0 means no result yet.
    public void report(RealmManagementResult value) { result.set(value.ordinal() + 1); }
    /**
     * A raw 0 gives index -1 and so null; a raw 3 gives values()[2]; any raw value past the enum's
     * length also gives null.
     */
    public RealmManagementResult result() { int index = result.get() - 1; return index < 0 || index >= RealmManagementResult.values().length ? null : RealmManagementResult.values()[index]; }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * The limit of 64 compares squared distance, so the player may stand at most 8 blocks from the
     * block centre.
     */
    @Override public boolean stillValid(Player player) {
        // Closes when the player changes dimension or when distanceToSqr to the door block's centre
        // exceeds 64.
        if (!dimension.equals(player.level().dimension()) || player.distanceToSqr(lowerPosition.getX() + 0.5, lowerPosition.getY() + 0.5, lowerPosition.getZ() + 0.5) > 64) return false;
        // When isClientSide holds, only the dimension and distance checks apply.
        if (player.level().isClientSide) return true;
        // On the server the menu also closes in three cases: the chunk is not loaded (checked
        // first, before the block entity is read), the block is no longer a Realm Door with this
        // doorId, or that door has become bound.
        return player.level().hasChunkAt(lowerPosition)
                && player.level().getBlockEntity(lowerPosition) instanceof RealmDoorBlockEntity door
                && door.binding().doorId().equals(doorId)
                && !door.binding().isBound()
                && door.binding().state() == RealmDoorState.UNBOUND;
    }
}
