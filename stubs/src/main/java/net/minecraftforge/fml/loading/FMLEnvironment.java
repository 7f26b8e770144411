// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this process runs as; set by the host when it starts, null before. */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
