// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with the id it is loaded under. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
