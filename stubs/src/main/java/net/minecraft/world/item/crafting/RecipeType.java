// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    RecipeType<Recipe<Object>> CRAFTING = new RecipeType<>() {
    };
}
