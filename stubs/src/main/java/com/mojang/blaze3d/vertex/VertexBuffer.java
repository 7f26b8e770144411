// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * A retained vertex buffer: keeps the vertices uploaded to it until closed; a draw adds its vertex count to a
 * running tally of drawn vertices (in place of a screen).
 */
public class VertexBuffer implements AutoCloseable {
    private static long drawnVertices;
    private final List<Vector3f> positions = new ArrayList<>();
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /** Replaces the held vertices with the mesh's. */
    public void upload(MeshData mesh) {
        if (closed) {
            throw new IllegalStateException("Vertex buffer is closed");
        }
        positions.clear();
        positions.addAll(mesh.positions());
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        synchronized (VertexBuffer.class) {
            drawnVertices += positions.size();
        }
    }

    /** Stand-in only: the vertices drawn from all vertex buffers since the start. */
    public static synchronized long drawnVertexCount() {
        return drawnVertices;
    }

    public int vertexCount() {
        return positions.size();
    }

    @Override
    public void close() {
        closed = true;
        positions.clear();
    }

    public enum Usage {
        STATIC
    }
}
