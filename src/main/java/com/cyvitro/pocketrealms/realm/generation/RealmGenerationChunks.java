/*
 * Keeps a per-job chunk-load window so realm generation can request the chunks it needs and back
 * off until they are present. open installs a thread-local Scope bound to the job's window.
 * requireArea, requireNeighborhood and requireChunk pass chunk keys to that window and throw the
 * shared PENDING signal while any chunk is not ready. place marks a stretch of work during which a
 * missing chunk becomes a hard error instead of a retry. Windows outlive scopes and stay in a
 * per-server map until release or stop clears them.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

// Tracks the chunk tickets each generation job holds, per server. A thread
// opens a scope for one job; chunk requests made inside that scope go
// through the job's load window and throw PENDING while chunks are missing.
final class RealmGenerationChunks {
    static final int FEATURE_RADIUS = 8;

    /**
     * Tickets carry the job UUID and are ordered by UUID comparison.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("pocketrealms_generation",
            UUID::compareTo);
    /**
     * Maps server to job to window. Entries are created lazily by open and removed only by release
     * or stop, so a job's window and its requests survive from one scope to the next.
     */
    private static final Map<MinecraftServer, Map<UUID, RealmChunkLoadWindow<Key>>> WINDOWS = new HashMap<>();
    /**
     * Holds at most one scope per thread: open rejects nesting, and close clears it.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private record Key(ServerLevel level, ChunkPos pos) {
        @Override
        public String toString() {
            return level.m_46472_().m_135782_() + " " + pos;
        }
    }

    static final class Pending extends RuntimeException {
        private Pending() {
            // Shared control-flow signal: no suppression list and no stack trace.
            super(null, null, false, false);
        }
    }

    /**
     * The same instance is thrown on every retry; pending() exposes it to callers.
     */
    private static final Pending PENDING = new Pending();

    static Pending pending() {
        return PENDING;
    }

    /**
     * Reopening for the same job reuses its window, so requests from earlier attempts still count.
     * The scope must be closed on this thread, otherwise the next open here throws.
     */
    static Scope open(MinecraftServer server, UUID job) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Nested realm generation chunk scope");
        }
        // The window is given three callbacks on the key's level chunk source, each tagged with
        // TICKET and the job UUID; the last one reports whether the chunk is currently present. It
        // also gets a nanoTime clock and durations of 120 s and 10 s.
        var window = WINDOWS.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(job, ignored -> new RealmChunkLoadWindow<>(
                        key -> key.level().m_7726_().m_8387_(TICKET, key.pos(), 0, job),
                        key -> key.level().m_7726_().m_8438_(TICKET, key.pos(), 0, job),
                        key -> key.level().m_7726_().m_7131_(key.pos().f_45578_,
                                key.pos().f_45579_) != null,
                        System::nanoTime,
                        TimeUnit.SECONDS.toNanos(120L), TimeUnit.SECONDS.toNanos(10L)));
        Scope scope = new Scope(window);
        CURRENT.set(scope);
        return scope;
    }

    static final class Scope implements AutoCloseable {
        private final RealmChunkLoadWindow<Key> window;
        /**
         * True while place() runs. In that state requireChunk returns an already-present chunk
         * instead of throwing PENDING.
         */
        private boolean placing;

        private Scope(RealmChunkLoadWindow<Key> window) {
            this.window = window;
        }

        @Override
        public void close() {
            // Only detaches the thread; the job's window and its tickets remain until release or
            // stop.
            CURRENT.remove();
        }
    }

    static void prune(MinecraftServer server) {
        var windows = WINDOWS.get(server);
        if (windows == null) {
            return;
        }
        windows.values().forEach(RealmChunkLoadWindow::prune);
    }

    static void release(MinecraftServer server, UUID job) {
        var windows = WINDOWS.get(server);
        if (windows == null) {
            return;
        }
        // Clears the window before dropping it, and removes the server entry once it has no jobs
        // left so the outer map no longer holds the server.
        var window = windows.remove(job);
        if (window != null) {
            window.clear();
        }
        if (windows.isEmpty()) {
            WINDOWS.remove(server);
        }
    }

    static void stop(MinecraftServer server) {
        var windows = WINDOWS.remove(server);
        if (windows != null) {
            windows.values().forEach(RealmChunkLoadWindow::clear);
        }
    }

    static int ticketCount(MinecraftServer server, UUID job) {
        var windows = WINDOWS.get(server);
        var window = windows == null ? null : windows.get(job);
        // Returns zero for an unknown server or job.
        return window == null ? 0 : window.size();
    }

    static void requireArea(ServerLevel level, RealmBounds bounds,
            int minX, int minZ, int maxX, int maxZ) {
        Scope scope = CURRENT.get();
        if (scope == null) {
            return;
        }
        boolean ready = true;
        // The chunk rectangle is clamped to the realm's chunk range. floorDiv rounds negatives
        // down, so block -1 maps to chunk -1, and bounds -128..127 give chunks -8..7. A rectangle
        // wholly outside the bounds runs no iterations and returns normally.
        for (int x = Math.max(minX, Math.floorDiv(bounds.minX(), 16));
                x <= Math.min(maxX, Math.floorDiv(bounds.maxX(), 16)); x++) {
            for (int z = Math.max(minZ, Math.floorDiv(bounds.minZ(), 16));
                    z <= Math.min(maxZ, Math.floorDiv(bounds.maxZ(), 16)); z++) {
                // Uses &= rather than && so the chunks after the first missing one are still
                // requested.
                ready &= scope.window.request(new Key(level, new ChunkPos(x, z)));
            }
        }
        if (!ready) {
            // Every chunk in the clamped area has been requested; retry once they are loaded.
            throw PENDING;
        }
    }

    static void requireNeighborhood(ServerLevel level, RealmBounds bounds,
            ChunkPos center, int radius) {
        // Radius r covers a square of 2r+1 chunks per side before clamping; for example, radius 8
        // gives 17×17.
        requireArea(level, bounds, center.f_45578_ - radius, center.f_45579_ - radius,
                center.f_45578_ + radius, center.f_45579_ + radius);
    }

    static LevelChunk requireChunk(ServerLevel level, int x, int z) {
        Scope scope = CURRENT.get();
        if (scope == null) {
            return level.m_6325_(x, z);
        }
        // While placing, a chunk that is not ready is not retried: loadedChunk returns it if
        // present or throws IllegalStateException.
        if (!scope.window.request(new Key(level, new ChunkPos(x, z)))) {
            if (scope.placing) {
                return loadedChunk(level, x, z);
            }
            throw PENDING;
        }
        return loadedChunk(level, x, z);
    }

    static void place(Runnable work) {
        Scope scope = CURRENT.get();
        // Restores the previous flag rather than false, so an outer place() stays in placing mode
        // after a nested one returns, even when work throws.
        boolean previous = scope != null && scope.placing;
        if (scope != null) {
            scope.placing = true;
        }
        try {
            work.run();
        } finally {
            if (scope != null) {
                scope.placing = previous;
            }
        }
    }

    static LevelChunk loadedChunk(ServerLevel level, int x, int z) {
        if (CURRENT.get() == null) {
            return level.m_6325_(x, z);
        }
        // Inside a scope this only reads a chunk that is already present and never loads one.
        LevelChunk chunk = level.m_7726_().m_7131_(x, z);
        if (chunk == null) {
            throw new IllegalStateException("Realm placement accessed an unprepared chunk "
                    + new Key(level, new ChunkPos(x, z)));
        }
        return chunk;
    }
}
