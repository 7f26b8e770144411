/*
 * Caches one snapshot per display id, keeps the highest revision, and builds each mesh on a single
 * daemon thread so the render side never decodes blocks. put stores an entry and starts its mesh
 * future; mesh only returns a finished, non-failed result and refreshes that entry's access time;
 * evict removes the least recently accessed entries once either the entry count or the summed size
 * estimate is over its cap. All public methods synchronize on the class, and evict and
 * estimatedBytes rely on being called inside that lock.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotHeader;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Revision-keyed, memory-capped miniature cache with background mesh building. */
@OnlyIn(Dist.CLIENT)
public final class ClientSnapshotCache {
    /**
     * Records every input that shaped a mesh, including the resource manager's identity hash taken
     * when put ran.
     */
    public record CacheKey(UUID realmId, UUID displayId, long revision,
            int horizontalScale, int verticalScale, int captureBoundsHash,
            int resourcePackFingerprint) {}

    /**
     * Caps the summed per-entry estimates at 64 MiB; it is an estimate, not measured memory.
     */
    private static final long MAX_ESTIMATED_BYTES = 64L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 64;
    /**
     * A single worker builds meshes one at a time in submission order; the daemon flag keeps it
     * from holding the JVM open.
     */
    private static final ExecutorService MESH_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PocketRealms-MiniatureMesh");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private static final class Entry {
        private final CacheKey key;
        private final MiniatureSnapshot snapshot;
        private final CompletableFuture<ClientSnapshotMesh> mesh;
        private final long estimatedBytes;
        private long lastAccess;

        private Entry(CacheKey key, MiniatureSnapshot snapshot, long now) {
            this.key = key;
            this.snapshot = snapshot;
            lastAccess = now;
            // Example: a 16x16x16 snapshot (4096 cells) with a 10-entry palette estimates 4096*8 +
            // 10*96 = 33728 bytes; tiny snapshots count as at least 128.
            estimatedBytes = Math.max(128L, snapshot.size() * 8L + snapshot.palette().size() * 96L);
            // Building starts as soon as the entry exists, so callers see an empty Optional from
            // mesh until this future completes.
            mesh = CompletableFuture.supplyAsync(() -> ClientSnapshotMesh.build(
                    snapshot, key.horizontalScale(), key.verticalScale()), MESH_EXECUTOR);
        }
    }

    public static synchronized void put(SnapshotHeader header, MiniatureSnapshot snapshot) {
        Entry existing = ENTRIES.get(header.displayId());
        // Only a strictly higher stored revision blocks the put, so an equal revision replaces the
        // entry and its mesh is built again.
        if (existing != null && existing.key.revision() > header.revision()) return;
        CacheKey key = new CacheKey(header.realmId(), header.displayId(), header.revision(),
                header.horizontalScale(), header.verticalScale(), header.captureBoundsHash(), resourceFingerprint());
        ENTRIES.put(header.displayId(), new Entry(key, snapshot, System.currentTimeMillis()));
        // Eviction may remove the entry just inserted if it alone exceeds the byte cap, since its
        // access time equals the others' at best.
        evict();
    }

    public static synchronized Optional<ClientSnapshotMesh> mesh(UUID displayId) {
        Entry entry = ENTRIES.get(displayId);
        if (entry == null) return Optional.empty();
        entry.lastAccess = System.currentTimeMillis();
        // Cancelled and failed futures both count as exceptional, so they yield empty rather than
        // throwing from getNow.
        return entry.mesh.isDone() && !entry.mesh.isCompletedExceptionally()
                ? Optional.ofNullable(entry.mesh.getNow(null)) : Optional.empty();
    }

    public static synchronized long revision(UUID displayId) {
        Entry entry = ENTRIES.get(displayId);
        // -1 means no entry for that display id.
        return entry == null ? -1L : entry.key.revision();
    }

    public static synchronized void clear() {
        // Cancelling first stops queued builds from running for entries that are about to be
        // dropped.
        ENTRIES.values().forEach(entry -> entry.mesh.cancel(true));
        ENTRIES.clear();
        MiniatureProjectorRenderer.clearGpuCache();
    }

    private static void evict() {
        // Example: at 65 entries one pass removes the least recently accessed, leaving 64; the
        // loop repeats while the byte total is still over.
        while (ENTRIES.size() > MAX_ENTRIES || estimatedBytes() > MAX_ESTIMATED_BYTES) {
            Entry oldest = ENTRIES.values().stream().min(Comparator.comparingLong(entry -> entry.lastAccess)).orElse(null);
            if (oldest == null) return;
            ENTRIES.remove(oldest.key.displayId());
            oldest.mesh.cancel(true);
        }
    }

    private static long estimatedBytes() {
        return ENTRIES.values().stream().mapToLong(entry -> entry.estimatedBytes).sum();
    }

    private static int resourceFingerprint() {
        return System.identityHashCode(Minecraft.getInstance().getResourceManager());
    }

    private ClientSnapshotCache() {}
}
