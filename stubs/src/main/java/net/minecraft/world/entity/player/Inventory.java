// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    /** Puts the stack into the first empty main slot; false when it is empty or there is no room. */
    public boolean add(ItemStack stack) {
        int slot = getFreeSlot();
        if (stack.isEmpty() || slot < 0) {
            return false;
        }
        items.set(slot, stack);
        return true;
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
