// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core;

/** Every registry of a running game, as a lookup provider. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The registry under the key; throws when this game has none. */
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** The registry under the key, if this game has it. */
    <E> java.util.Optional<Registry<E>> registry(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key);

    /** A fixed set of registries by their keys. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final java.util.Map<? extends net.minecraft.resources.ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

        public ImmutableRegistryAccess(
                java.util.Map<? extends net.minecraft.resources.ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries = java.util.Map.copyOf(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> java.util.Optional<Registry<E>> registry(
                net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
            return java.util.Optional.ofNullable((Registry<E>) registries.get(key));
        }
    }
}
