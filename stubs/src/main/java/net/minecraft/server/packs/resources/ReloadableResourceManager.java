// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;

/** The client's resources, with what reloads when they change, in registration order. */
public class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every listener that reloads in one step, in order. */
    public void reload() {
        for (PreparableReloadListener listener : List.copyOf(listeners)) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(this);
            }
        }
    }
}
