/*
 * Brings a single pocket-space chunk to full status through ServerLevel.getChunk, after checking
 * that it lies inside the realm's build bounds. The chunk is then flagged unsaved so it is written
 * out.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Generates single realm chunks through Minecraft's production chunk pipeline. */
public final class RealmTerrainGenerator {
    private RealmTerrainGenerator() {
    }

    public static void generateChunk(
            ServerLevel level,
            RealmCreationTransaction transaction,
            RealmBounds bounds,
            int chunkX,
            int chunkZ) {
        if (level == null || transaction == null || bounds == null) {
            throw new IllegalArgumentException("Realm generation context must be complete");
        }
        // Bounds are converted to inclusive chunk ranges with floorDiv, so blocks -1 and 31 give
        // chunks -1 and 1.
        int minChunkX = Math.floorDiv(bounds.minX(), 16);
        int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
        int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
        if (chunkX < minChunkX || chunkX > maxChunkX
                || chunkZ < minChunkZ || chunkZ > maxChunkZ) {
            throw new IllegalArgumentException(
                    "Requested generation chunk is outside the realm build bounds");
        }
        // Passing true requires a loaded chunk at FULL status, generating it first if needed.
        ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
        if (chunk == null) {
            throw new IllegalStateException(
                    "Minecraft did not produce the requested realm chunk");
        }
        chunk.setUnsaved(true);
    }
}
