/*
 * Computes, once per realm and off the server thread, which chunks inside a realm's bounds the
 * level's structure-set placement rules accept, grouped by the configured structure chosen for
 * each. Results live in a static map keyed by server and realm id: the first candidates call
 * starts an async task and throws a pending signal, later calls throw again until the task
 * finishes, then return that structure's chunk list. release drops and cancels one realm's plan,
 * and stop drops all plans for a server.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Adapts Minecraft's level-wide structure placements to realm-scoped planning. */
final class RealmStructurePlan {
    /**
     * A running plan and the nanoTime at which it started, used for the timeout.
     */
    private record Pending(
            CompletableFuture<Map<ResourceLocation, List<ChunkPos>>> future,
            long started) {}

    /**
     * Plans per server, then per realm id; shared by candidates, release and stop.
     */
    private static final Map<MinecraftServer, Map<UUID, Pending>> PLANS = new HashMap<>();

    static List<ChunkPos> candidates(ServerLevel level, PocketRealmRecord realm, ResourceLocation type) {
        Map<UUID, Pending> plans = PLANS.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
        Pending pending = plans.get(realm.realmId());
        if (pending == null) {
            RealmDraftConfiguration config = realm.configuration();
            // Single-biome realms use a fixed source built from the first configured biome, so
            // that list must not be empty in this mode.
            BiomeSource source = config.biomeMode() == RealmBiomeMode.SINGLE_BIOME
                    ? new FixedBiomeSource(level.m_9598_().m_175515_(Registries.f_256952_)
                            .m_246971_(ResourceKey.m_135785_(Registries.f_256952_, config.biomes().get(0))))
                    : RealmClimateBiomes.source(level, config);
            var state = ChunkGeneratorStructureState.m_255081_(
                    RealmGenerationContext.randomState(level, config.worldDimensionType(), realm.terrainSeed()),
                    realm.terrainSeed(), source,
                    level.m_9598_().m_175515_(Registries.f_256998_).m_255303_());
            // Registry lookups happen here, before the async task starts; the task only reads
            // these captured values.
            var sets = level.m_9598_().m_175515_(Registries.f_256998_).m_203611_().toList();
            RealmBounds bounds = realm.buildBounds();
            Set<ResourceLocation> selected = config.structures();
            long seed = realm.terrainSeed();
            pending = new Pending(CompletableFuture.supplyAsync(() -> {
                Map<ResourceLocation, List<ChunkPos>> result = new TreeMap<>();
                for (Holder.Reference<StructureSet> holder : sets) {
                    // Keeps only entries whose structure is among the realm's selected structures;
                    // a set with none is skipped.
                    var entries = holder.m_203334_().f_210003_().stream()
                            .filter(entry -> entry.f_210026_().m_203543_()
                                    .map(key -> selected.contains(key.m_135782_())).orElse(false)).toList();
                    if (entries.isEmpty()) continue;
                    int[] weights = entries.stream()
                            .mapToInt(entry -> entry.f_210027_()).toArray();
                    // Salt from the set's id string makes sets that share a chunk choose
                    // independently.
                    long salt = holder.m_205785_().m_135782_().toString().hashCode();
                    // Chunk range is inclusive of both edge chunks of the bounds.
                    for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
                        for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                            // Chunks accepted by the set's placement get one structure chosen by
                            // weight, seeded from terrain seed, salt and chunk position.
                            if (holder.m_203334_().f_210004_().m_255071_(state, x, z)) {
                                int choice = RealmStructureSelection.choose(weights, seed ^ salt ^ ChunkPos.m_45589_(x, z));
                                ResourceLocation id = entries.get(choice).f_210026_().m_203543_()
                                        .orElseThrow().m_135782_();
                                result.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new ChunkPos(x, z));
                            }
                        }
                    }
                }
                // Removes duplicate chunks that several sets could add for one structure; TreeMap
                // keeps ids sorted.
                result.replaceAll((id, positions) -> positions.stream().distinct().toList());
                return Map.copyOf(result);
            }), System.nanoTime());
            plans.put(realm.realmId(), pending);
        }
        if (!pending.future().isDone()) {
            // Unfinished plans older than 120 seconds fail hard instead of signalling retry.
            if (System.nanoTime() - pending.started() > 120_000_000_000L) {
                throw new IllegalStateException("Native structure planning timed out");
            }
            // Planning still runs in the background; the caller retries later.
            throw RealmGenerationChunks.pending();
        }
        return pending.future().join().getOrDefault(type, List.of());
    }

    static void release(MinecraftServer server, UUID realm) {
        Map<UUID, Pending> plans = PLANS.get(server);
        if (plans == null) return;
        Pending pending = plans.remove(realm);
        // Cancelling without interrupting leaves a running task to finish, but its result is no
        // longer stored.
        if (pending != null) pending.future().cancel(false);
        if (plans.isEmpty()) PLANS.remove(server);
    }

    static void stop(MinecraftServer server) {
        Map<UUID, Pending> plans = PLANS.remove(server);
        if (plans != null) plans.values().forEach(pending -> pending.future().cancel(false));
    }

    private RealmStructurePlan() {}
}
