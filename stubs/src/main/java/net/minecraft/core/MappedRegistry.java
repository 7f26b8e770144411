// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry that holds its values by id and ids by value, in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registers at any time in this stub, unlike Minecraft's MappedRegistry, which refuses writes
     * once the registry is frozen; this stub has no frozen state.
     */
    synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        }
        byId.put(id, value);
        byValue.put(value, id);
        holders.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
    }

    @Override
    public synchronized Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entry) {
        Holder.Reference<T> holder = holders.get(entry.location());
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + entry);
        }
        return holder;
    }

    @Override
    public synchronized java.util.stream.Stream<Holder.Reference<T>> holders() {
        return List.copyOf(holders.values()).stream();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return entry -> {
            synchronized (this) {
                return Optional.ofNullable(holders.get(entry.location()));
            }
        };
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Optional<T> getOptional(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized java.util.Set<ResourceLocation> keySet() {
        // This stub returns a copy, so later registrations don't show in it, unlike Minecraft,
        // which returns an unmodifiable live view of the keys.
        return java.util.Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
