// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The mods that are loaded, by mod id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> modIds = new LinkedHashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it reads from mods.toml. */
    synchronized void add(String modId) {
        modIds.add(modId);
    }

    public synchronized boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
