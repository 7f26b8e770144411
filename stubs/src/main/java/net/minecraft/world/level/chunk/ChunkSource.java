// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** Where a level's chunks come from: loaded ones, or, when asked to load, read or generated ones. */
public abstract class ChunkSource {
    /** The chunk; with load false, null unless it is loaded already. */
    @Nullable
    public abstract ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return (LevelChunk) getChunk(chunkX, chunkZ, ChunkStatus.FULL, load);
    }

    /** The chunk if it is loaded now, else null; never loads it. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }
}
