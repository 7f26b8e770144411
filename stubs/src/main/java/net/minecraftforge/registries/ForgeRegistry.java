// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a game registry: the same values under the same ids. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> registryKey;
    private final Registry<V> registry;

    ForgeRegistry(ResourceKey<Registry<V>> registryKey, Registry<V> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.getOptional(key).orElse(null);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.getKey(value);
    }
}
