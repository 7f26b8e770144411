// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Entries of one registry for one mod, named now and made when the registry runs: each factory
 * is called then, in the order the entries were added, and its value goes to its RegistryObject.
 */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> forgeRegistry;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<ResourceLocation, Entry<? extends T>> entries = new LinkedHashMap<>();
    private IEventBus bus;

    private DeferredRegister(IForgeRegistry<T> forgeRegistry, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.forgeRegistry = forgeRegistry;
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, null, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(null, key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id);
        if (entries.putIfAbsent(id, new Entry<>(object, factory)) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return object;
    }

    /** Puts the register on the mod bus, where the host runs it. */
    public void register(IEventBus bus) {
        this.bus = bus;
    }

    private record Entry<I>(RegistryObject<I> object, Supplier<? extends I> factory) {
    }
}
