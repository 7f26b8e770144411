// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, AQUA, LIGHT_PURPLE
}
