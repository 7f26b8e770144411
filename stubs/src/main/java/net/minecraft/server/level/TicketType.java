// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** A reason to keep chunks loaded, and how many ticks such a ticket lasts. */
public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal", 300);

    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    /** Ticks a ticket of this type lasts; 0 for one that lasts until removed. */
    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
