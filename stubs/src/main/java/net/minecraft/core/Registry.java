// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    /** The holder of a registered entry; throws when the key is not registered. */
    Holder.Reference<T> getHolderOrThrow(net.minecraft.resources.ResourceKey<T> key);

    /** The holders of every entry, in registration order. */
    java.util.stream.Stream<Holder.Reference<T>> holders();

    /** This registry as a lookup of holders by key. */
    HolderLookup.RegistryLookup<T> asLookup();

    /** Adds the value under the id; the registry must be one the stand-in can write to. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    /** The id of a registered value, or null. */
    @Nullable
    ResourceLocation getKey(T value);

    Optional<T> getOptional(@Nullable ResourceLocation id);

    /** The ids of every registered value. */
    java.util.Set<ResourceLocation> keySet();

    /** True when a value is registered under the id. */
    boolean containsKey(ResourceLocation id);
}
