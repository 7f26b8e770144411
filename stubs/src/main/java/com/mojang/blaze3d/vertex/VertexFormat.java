// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** The layout of a render type's vertices; only the primitive mode is told apart here. */
public class VertexFormat {
    public enum Mode {
        LINES,
        QUADS
    }
}
