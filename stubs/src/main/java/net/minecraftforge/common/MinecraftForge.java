// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game bus: server, level, entity and player events. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}
