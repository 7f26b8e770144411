// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core.particles;

/** A particle that needs no options beyond its type. */
public class SimpleParticleType implements ParticleOptions {
    protected SimpleParticleType() {
    }
}
