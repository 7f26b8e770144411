// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** A player's items: 36 main slots, the first 9 the hotbar, and the offhand. */
public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    /** The selected hotbar slot. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** The first empty main slot, or -1 when there is none. */
    public int getFreeSlot() {
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Moves the stack into the main slots: first onto stacks of the same item and components up to
     * their maximum, the rest into the first empty slot. The given stack keeps what found no room;
     * true when all of it went in, false when it is empty or some is left.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (ItemStack held : items) {
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)
                    && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
                if (stack.isEmpty()) {
                    return true;
                }
            }
        }
        int slot = getFreeSlot();
        if (slot < 0) {
            return false;
        }
        items.set(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    /** Writes each non-empty stack with its slot: 0 to 35 the main slots, 150 the offhand. */
    public ListTag save(ListTag list) {
        for (int slot = 0; slot < items.size(); slot++) {
            saveSlot(list, slot, items.get(slot));
        }
        saveSlot(list, 150, offhand.get(0));
        return list;
    }

    private void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (!stack.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(player.registryAccess(), tag));
        }
    }

    /** Empties the inventory, then reads what save wrote; unknown items are left out. */
    public void load(ListTag list) {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(offhand, ItemStack.EMPTY);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompound(index);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot == 150) {
                offhand.set(0, stack);
            }
        }
    }

    /** Every stack goes into the level as an item entity where the player is; the slots are left empty. */
    public void dropAll() {
        for (List<ItemStack> compartment : List.of(items, offhand)) {
            for (int slot = 0; slot < compartment.size(); slot++) {
                if (!compartment.get(slot).isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel level) {
                    level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(player.level(),
                            player.getX(), player.getY(), player.getZ(), compartment.get(slot)));
                    compartment.set(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    /** True when a main or offhand slot holds the same item with the same components. */
    public boolean contains(ItemStack stack) {
        for (List<ItemStack> compartment : List.of(items, offhand)) {
            for (ItemStack held : compartment) {
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    return true;
                }
            }
        }
        return false;
    }
}
