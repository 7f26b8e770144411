// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    /** The server level this accessor reads and writes. */
    net.minecraft.server.level.ServerLevel getLevel();
}
