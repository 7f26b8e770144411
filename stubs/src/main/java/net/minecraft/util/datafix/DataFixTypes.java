// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.util.datafix;

/** The kinds of saved data the game's data fixer can upgrade; the mod's data names none. */
public enum DataFixTypes {
}
