// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.sounds;

/** Plays the client's sounds. The stand-in plays none. */
public class SoundManager {
}
