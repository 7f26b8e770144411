// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure that world generation may place. */
public abstract class Structure {
}
