// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The value registered under the id, or null. */
    V getValue(ResourceLocation key);

    /** The id the value is registered under, or null. */
    ResourceLocation getKey(V value);

    /** The key of the game registry this one is a view of. */
    ResourceKey<Registry<V>> getRegistryKey();
}
