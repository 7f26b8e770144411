// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

/** A level that blocks can be read from. */
public interface LevelReader extends BlockGetter {
}
