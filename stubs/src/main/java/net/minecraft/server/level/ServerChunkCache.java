// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** The chunks of a server level and the tickets that keep them loaded. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The generator that makes the level's new chunks. */
    public ChunkGenerator getGenerator() {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** The chunk if it is loaded now, else null; never loads it. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Keeps the chunks within the radius of the centre loaded until the same ticket is removed. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos centre, int radius, T value) {
        tickets.add(new Ticket<>(type, centre, radius, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos centre, int radius, T value) {
        tickets.remove(new Ticket<>(type, centre, radius, value));
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos centre, int radius, T value) {
    }
}
