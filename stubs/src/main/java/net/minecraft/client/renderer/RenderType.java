// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing: its vertex format and primitive mode; its render state is plumbing. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", VertexFormat.Mode.QUADS);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", VertexFormat.Mode.QUADS);
    private static final RenderType LINES = new RenderType("lines", VertexFormat.Mode.LINES);
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(SOLID, TRANSLUCENT);

    private final String name;
    private final VertexFormat.Mode mode;
    private final VertexFormat format = new VertexFormat();
    private final ShaderInstance shader = new ShaderInstance();

    private RenderType(String name, VertexFormat.Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent[" + texture + "]", VertexFormat.Mode.QUADS);
    }

    /** The layers block models are drawn in, in drawing order. */
    public static List<RenderType> chunkBufferLayers() {
        return CHUNK_BUFFER_LAYERS;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    /** Sets this type's shader as the current one; the rest of its render state is plumbing. */
    public void setupRenderState() {
        RenderSystem.setShader(() -> shader);
    }

    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
