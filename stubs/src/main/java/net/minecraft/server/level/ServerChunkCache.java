// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkDataEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The loaded chunks of a server level and the tickets that keep them loaded. A chunk is loaded
 * when asked to load, read from its file or, the first time, generated; it stays loaded while a
 * ticket or a nearby player holds it, or until the end of the level tick after the one it was
 * last asked for in; then it is written (when changed) and dropped.
 */
public class ServerChunkCache extends ChunkSource {
    /** How many chunks around a player, in each direction, stay loaded. */
    private static final int PLAYER_CHUNK_RADIUS = 4;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Path chunkFolder;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> asked = new HashSet<>();
    /** Each ticket with the tick it runs out at (Long.MAX_VALUE for none). */
    private final Map<Ticket<?>, Long> tickets = new LinkedHashMap<>();
    private long ticks;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path chunkFolder) {
        this.level = level;
        this.generator = generator;
        this.chunkFolder = chunkFolder;
    }

    /** The generator that makes the level's new chunks. */
    public ChunkGenerator getGenerator() {
        return generator;
    }

    @Nullable
    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (load) {
            asked.add(key);
            if (chunk == null) {
                chunk = load(chunkX, chunkZ);
            }
        }
        return chunk;
    }

    /** Keeps the chunks within the radius of the centre loaded until the same ticket is removed. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos centre, int radius, T value) {
        long timeout = type.timeout();
        tickets.put(new Ticket<>(type, centre, radius, value), timeout > 0 ? ticks + timeout : Long.MAX_VALUE);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos centre, int radius, T value) {
        tickets.remove(new Ticket<>(type, centre, radius, value));
    }

    /**
     * Runs out old tickets, loads what tickets and players hold, and writes and drops the chunks
     * that nothing holds and nobody asked for since the last tick; the held chunks then take their
     * random ticks at the level's randomTickSpeed.
     */
    public void tick() {
        ticks++;
        tickets.values().removeIf(expiry -> expiry <= ticks);
        Set<Long> held = new HashSet<>();
        for (Ticket<?> ticket : tickets.keySet()) {
            hold(held, ticket.centre().x, ticket.centre().z, ticket.radius());
        }
        for (ServerPlayer player : level.players()) {
            hold(held, player.getBlockX() >> 4, player.getBlockZ() >> 4, PLAYER_CHUNK_RADIUS);
        }
        for (long key : held) {
            if (!chunks.containsKey(key)) {
                load(ChunkPos.getX(key), ChunkPos.getZ(key));
            }
        }
        for (long key : List.copyOf(chunks.keySet())) {
            if (!held.contains(key) && !asked.contains(key)) {
                unload(key);
            }
        }
        asked.clear();
        int randomTickSpeed = level.getGameRules().getInt(net.minecraft.world.level.GameRules.RULE_RANDOMTICKING);
        for (long key : held) {
            level.tickChunk(chunks.get(key), randomTickSpeed);
        }
    }

    /** Writes every changed chunk. */
    public void save() {
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            if (chunk.isUnsaved()) {
                write(chunk);
            }
        }
    }

    /** Writes every changed chunk and drops them all. */
    public void close() {
        for (long key : List.copyOf(chunks.keySet())) {
            unload(key);
        }
        tickets.clear();
        asked.clear();
    }

    private static void hold(Set<Long> held, int centreX, int centreZ, int radius) {
        for (int x = centreX - radius; x <= centreX + radius; x++) {
            for (int z = centreZ - radius; z <= centreZ + radius; z++) {
                held.add(ChunkPos.asLong(x, z));
            }
        }
    }

    private LevelChunk load(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        Path file = chunkFile(pos);
        LevelChunk chunk;
        if (Files.exists(file)) {
            CompoundTag tag;
            try {
                tag = NbtIo.readCompressed(file);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not read chunk " + file, exception);
            }
            chunk = ChunkSerializer.read(level, pos, tag);
            MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, tag));
        } else {
            chunk = new LevelChunk(level, pos);
            generator.fillFromNoise(chunk);
            chunk.setUnsaved(true);
        }
        chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
        chunk.setLoaded(true);
        return chunk;
    }

    private void unload(long key) {
        LevelChunk chunk = chunks.get(key);
        if (chunk.isUnsaved()) {
            write(chunk);
        }
        chunks.remove(key);
        chunk.setLoaded(false);
    }

    private void write(LevelChunk chunk) {
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, tag));
        Path file = chunkFile(chunk.getPos());
        try {
            NbtIo.writeCompressed(tag, file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write chunk " + file, exception);
        }
        chunk.setUnsaved(false);
    }

    private Path chunkFile(ChunkPos pos) {
        return chunkFolder.resolve("c." + pos.x + "." + pos.z + ".dat");
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos centre, int radius, T value) {
    }
}
