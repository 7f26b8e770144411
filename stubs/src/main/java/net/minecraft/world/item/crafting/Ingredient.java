// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** What one recipe slot accepts: any of its stacks. */
public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public ItemStack[] getItems() {
        return items.clone();
    }
}
