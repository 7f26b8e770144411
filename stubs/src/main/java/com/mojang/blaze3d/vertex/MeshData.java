// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.joml.Vector3f;

/** The finished vertices of one buffer builder. */
public class MeshData {
    private final List<Vector3f> positions;

    MeshData(List<Vector3f> positions) {
        this.positions = List.copyOf(positions);
    }

    /** The vertex positions in the order they were given. */
    public List<Vector3f> positions() {
        return positions;
    }

    public int vertexCount() {
        return positions.size();
    }
}
