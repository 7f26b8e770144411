// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkDataEvent extends Event {
    private final ChunkAccess chunk;
    private final CompoundTag data;

    public ChunkDataEvent(ChunkAccess chunk, CompoundTag data) {
        this.chunk = chunk;
        this.data = data;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** The chunk's saved tag; handlers may add their own entries on save. */
    public CompoundTag getData() {
        return data;
    }

    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk, CompoundTag data) {
            super(chunk, data);
        }
    }

    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, CompoundTag data) {
            super(chunk, data);
        }
    }
}
