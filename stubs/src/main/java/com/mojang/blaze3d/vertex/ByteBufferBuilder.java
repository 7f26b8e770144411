// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** The memory a buffer builder writes into; the stand-in builder keeps its vertices itself. */
public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
    }
}
