// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen;

/** The steps of chunk generation. */
public final class GenerationStep {
    /** The carving passes: one carves air, the other fluid. */
    public enum Carving {
        AIR,
        LIQUID
    }

    private GenerationStep() {
    }
}
