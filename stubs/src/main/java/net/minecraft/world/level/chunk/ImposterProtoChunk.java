// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

/** Shows a generated chunk to code that expects one still being generated. */
public class ImposterProtoChunk extends ChunkAccess {
    private final LevelChunk wrapped;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos());
        this.wrapped = wrapped;
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return wrapped.getMinBuildHeight();
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }
}
