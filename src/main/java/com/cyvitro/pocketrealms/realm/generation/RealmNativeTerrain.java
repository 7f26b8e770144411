/*
 * Builds one chunk of realm terrain with the game's own noise generator in a side ProtoChunk, then
 * copies the result into the live chunk. generate is called again and again for the same realm and
 * chunk. The first call creates a Pending entry and starts the noise fill. Later calls throw
 * RealmGenerationChunks.pending() until that future is done, and the last call runs the remaining
 * generator steps, publishes the chunk and drops the entry. Generators and random states are
 * cached per server in context, keyed by configuration hash and seed; release and stop cancel
 * outstanding work for one realm or for a whole server.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmGeneratorCompatibility;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldOptions;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

final class RealmNativeTerrain {
    /**
     * Generator and random state built from the same settings and seed, and reused for every chunk
     * of any realm that shares the configuration hash and terrain seed.
     */
    private record Context(NoiseBasedChunkGenerator generator, RandomState random) {
    }

    /**
     * In-flight state for one realm: the chunk position it was started for, the scratch feature
     * world and ProtoChunk that receive the terrain, the noise future, and the System.nanoTime()
     * value used for the timeout check.
     */
    private record Pending(
        ChunkPos position,
        Context context,
        RealmFeatureWorld scratch,
        ProtoChunk chunk,
        CompletableFuture<ChunkAccess> future,
        long started
    ) {
    }

    /**
     * Per server, at most one pending chunk per realm id; the inner map, and then the server
     * entry, are removed as soon as they become empty.
     */
    private static final Map<MinecraftServer, Map<UUID, Pending>> PENDING = new HashMap<>();
    /**
     * Per server cache of built contexts, keyed by configuration hash and seed and capped at four
     * entries by the map built in context.
     */
    private static final Map<MinecraftServer, Map<String, Context>> CONTEXTS = new HashMap<>();

    static void generate(
        ServerLevel level,
        RealmCreationTransaction job,
        RealmBounds bounds,
        int x,
        int z
    ) {
        var jobs = PENDING.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
        var pending = jobs.get(job.realmId());
        // Only the first call for a realm builds the chunk; later calls reuse the stored entry and
        // go straight to the position and completion checks.
        if (pending == null) {
            var context = context(level, job);
            var chunk = new ProtoChunk(
                new ChunkPos(x, z),
                UpgradeData.f_63320_,
                level,
                level.m_9598_().m_175515_(Registries.f_256952_),
                null
            );
            // Biomes are applied to the ProtoChunk before its status is set and before the scratch
            // world, structure manager and noise fill are created from it.
            RealmBiomeApplicator.apply(level, chunk, job.configuration(),
                job.terrainSeed(), context.random());
            chunk.m_7150_(ChunkStatus.f_62317_);
            var scratch = new RealmFeatureWorld(
                level,
                bounds,
                job.configuration(),
                job.terrainSeed(),
                chunk,
                context.random()
            );
            var structures = level.m_215010_().m_220468_(scratch);
            // A VOID preset skips the noise fill: the future is already complete with the empty
            // ProtoChunk, and the generator steps after the join are skipped as well. The
            // Runnable::run executor runs any task handed to it on the calling thread.
            var future = job.configuration().terrainPreset() == RealmTerrainPreset.VOID
                ? CompletableFuture.<ChunkAccess>completedFuture(chunk)
                : context.generator().m_213974_(
                    Runnable::run,
                    Blender.m_190153_(),
                    context.random(),
                    structures,
                    chunk
                );
            pending = new Pending(
                chunk.m_7697_(),
                context,
                scratch,
                chunk,
                future,
                System.nanoTime()
            );
            jobs.put(job.realmId(), pending);
        }
        // The caller must keep asking for the same chunk until it finishes; a different x or z
        // while an entry exists fails instead of restarting.
        if (!pending.position().equals(new ChunkPos(x, z))) {
            throw new IllegalStateException("Native terrain cursor changed");
        }
        if (!pending.future().isDone()) {
            // 120_000_000_000 nanoseconds is 120 seconds, counted from when the entry was created;
            // after that the call fails instead of reporting pending again.
            if (System.nanoTime() - pending.started() > 120_000_000_000L) {
                throw new IllegalStateException("Native terrain generation timed out at "
                    + pending.position());
            }
            // Tells the caller to retry later; the entry and its future are kept.
            throw RealmGenerationChunks.pending();
        }
        // join rethrows a failed or cancelled noise fill; its return value is ignored and the
        // later steps work on the stored ProtoChunk.
        pending.future().join();
        var chunk = pending.chunk();
        var generator = pending.context().generator();
        var random = pending.context().random();
        if (job.configuration().terrainPreset() != RealmTerrainPreset.VOID) {
            // Runs only once the future has completed, on the caller's thread, with a structure
            // manager and biome lookup taken from the scratch world.
            generator.m_224261_(
                chunk,
                new WorldGenerationContext(generator, level),
                random,
                level.m_215010_().m_220468_(pending.scratch()),
                pending.scratch().m_7062_(),
                level.m_9598_().m_175515_(Registries.f_256952_),
                Blender.m_190153_()
            );
            if (job.configuration().features()
                .contains(RealmWorldFeature.CAVES)) {
                // With CAVES enabled, every carving step runs in enum order against the scratch
                // world, seeded with the terrain seed.
                for (var step : GenerationStep.Carving.values()) {
                    generator.m_213679_(
                        pending.scratch(),
                        job.terrainSeed(),
                        random,
                        pending.scratch().m_7062_(),
                        level.m_215010_().m_220468_(pending.scratch()),
                        chunk,
                        step
                    );
                }
            }
        }
        // The entry is removed only after publish returns, and the server entry once no realm is
        // left.
        publish(level, job, bounds, chunk);
        jobs.remove(job.realmId());
        if (jobs.isEmpty()) {
            PENDING.remove(level.m_7654_());
        }
    }

    private static Context context(ServerLevel level, RealmCreationTransaction job) {
        // Example: hash abc and seed 42 give the key "abc:42", so two realms with equal
        // configuration hash and seed share one generator.
        var key = job.configurationHash() + ":" + job.terrainSeed();
        // An access-ordered map: a lookup moves its entry to the end, and inserting a fifth key
        // drops the least recently used one, so at most four contexts stay per server.
        var contexts = CONTEXTS.computeIfAbsent(level.m_7654_(), ignored ->
            new LinkedHashMap<String, Context>(4, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Context> entry) {
                    return size() > 4;
                }
            });
        // If any check below throws, computeIfAbsent records nothing, so the next call tries the
        // build again.
        return contexts.computeIfAbsent(key, ignored -> {
            var config = job.configuration();
            // The preset must be one that RealmWorldOptions offers for the realm's dimension type.
            if (!RealmWorldOptions.terrain(config.worldDimensionType())
                .contains(config.terrainPreset())) {
                throw new IllegalStateException("Unsupported native terrain preset: "
                    + config.terrainPreset());
            }
            var source = RealmWorldTypes.generator(level, config.worldDimensionType());
            if (!(source instanceof NoiseBasedChunkGenerator noise)) {
                throw new IllegalStateException(
                    "Unsupported native realm generator: " + source.getClass().getName()
                );
            }
            // Settings start from the dimension generator's own; three presets replace them with a
            // registry entry.
            var template = noise.m_224341_().m_203334_();
            var preset = config.terrainPreset();
            ResourceKey<NoiseGeneratorSettings> settingsKey =
                switch (preset) {
                    case LARGE_BIOMES -> NoiseGeneratorSettings.f_188869_;
                    case AMPLIFIED -> NoiseGeneratorSettings.f_64433_;
                    // CAVERN replaces the settings only for the OVERWORLD dimension type; in any
                    // other type it keeps the template.
                    case CAVERN ->
                        config.worldDimensionType()
                            == RealmCreationOptions.WorldDimensionType.OVERWORLD
                            ? NoiseGeneratorSettings.f_64436_ : null;
                    default -> null;
                };
            if (settingsKey != null) {
                template = level.m_9598_().m_175515_(Registries.f_256932_)
                    .m_246971_(settingsKey)
                    .m_203334_();
            }
            // Copies every template field unchanged except two flags, which stay on only when the
            // template has them on and the realm also enables AQUIFERS or ORE_VEINS respectively.
            var settings = new NoiseGeneratorSettings(
                template.f_64439_(),
                template.f_64440_(),
                template.f_64441_(),
                template.f_209353_(),
                template.f_188871_(),
                template.f_224370_(),
                template.f_64444_(),
                template.f_64445_(),
                template.m_158567_() && config.features()
                    .contains(RealmWorldFeature.AQUIFERS),
                template.m_209369_()
                    && config.features().contains(RealmWorldFeature.ORE_VEINS),
                template.f_209354_()
            );
            if (!RealmGeneratorCompatibility.supports(source)) {
                throw new IllegalStateException(
                    "Native generator subclass needs a verified adapter: "
                        + source.getClass().getName()
                );
            }
            // Biomes come from RealmBiomeApplicator for this configuration and seed; the settings
            // are wrapped in a direct holder instead of being looked up in a registry.
            var generator = new NoiseBasedChunkGenerator(
                RealmBiomeApplicator.source(level, config, job.terrainSeed()),
                Holder.m_205709_(settings)
            );
            // The random state is built from the same new settings and terrain seed as the
            // generator, so the two agree.
            return new Context(
                generator,
                RandomState.m_255302_(
                    settings,
                    level.m_9598_()
                        .m_255025_(Registries.f_256865_),
                    job.terrainSeed()
                )
            );
        });
    }

    private static void publish(
        ServerLevel level,
        RealmCreationTransaction job,
        RealmBounds bounds,
        ProtoChunk source
    ) {
        // The live chunk at the ProtoChunk's position must already be obtainable through
        // requireChunk.
        var live = RealmGenerationChunks.requireChunk(
            level,
            source.m_7697_().f_45578_,
            source.m_7697_().f_45579_
        );
        // Replaces two maps on the live chunk with empty ones and clears its recorded carving
        // masks before anything is copied.
        live.m_8040_(new HashMap<>());
        live.m_62737_(new HashMap<>());
        RealmCarvingMasks.clear(live);
        try (var world = new RealmFeatureWorld(
            level,
            bounds,
            job.configuration().worldDimensionType(),
            job.terrainSeed(),
            false,
            source.m_7697_()
        )) {
            var position = new BlockPos.MutableBlockPos();
            // The loops cover only the overlap of the realm bounds with this chunk's columns and
            // the live height range, capped at one below m_151558_(). Example: bounds minX -20
            // with chunk x -2, which spans -32 to -17, gives blockX from -20 to -17.
            for (int blockX = Math.max(bounds.minX(), source.m_7697_().m_45604_());
                blockX <= Math.min(bounds.maxX(), source.m_7697_().m_45608_());
                blockX++) {
                for (int blockZ = Math.max(bounds.minZ(), source.m_7697_().m_45605_());
                    blockZ <= Math.min(bounds.maxZ(), source.m_7697_().m_45609_());
                    blockZ++) {
                    for (int blockY = Math.max(bounds.minY(), live.m_141937_());
                        blockY <= Math.min(bounds.maxY(), live.m_151558_() - 1);
                        blockY++) {
                        position.m_122178_(blockX, blockY, blockZ);
                        var state = source.m_8055_(position);
                        // Only states that differ from the live chunk are written, through the
                        // feature world with both flag arguments 0.
                        if (live.m_8055_(position) != state) {
                            world.m_6933_(position, state, 0, 0);
                        }
                    }
                }
            }
            // Live biomes are read from the ProtoChunk at the same quart coordinates; the sampler
            // argument is ignored.
            live.m_183442_(
                (quartX, quartY, quartZ, sampler) ->
                    source.m_203495_(quartX, quartY, quartZ),
                level.m_7726_().m_214994_().m_224579_()
            );
            // Carving masks are carried over only for steps where the ProtoChunk has one.
            for (var step : GenerationStep.Carving.values()) {
                var mask = source.m_183612_(step);
                if (mask != null) {
                    RealmCarvingMasks.record(live, step, mask);
                }
            }
            // finish runs inside the try block, before the feature world is closed.
            world.finish();
        }
        // Called only after the feature world has been closed.
        live.m_8092_(true);
    }

    /**
     * Drops one realm's pending chunk and cancels its future without interrupting; an unknown
     * server or id changes nothing beyond removing an empty map.
     */
    static void release(MinecraftServer server, UUID id) {
        var jobs = PENDING.get(server);
        if (jobs == null) {
            return;
        }
        var pending = jobs.remove(id);
        if (pending != null) {
            pending.future().cancel(false);
        }
        if (jobs.isEmpty()) {
            PENDING.remove(server);
        }
    }

    /**
     * Cancels every pending future of the server without interrupting, and drops its cached
     * contexts.
     */
    static void stop(MinecraftServer server) {
        var jobs = PENDING.remove(server);
        if (jobs != null) {
            jobs.values().forEach(pending -> pending.future().cancel(false));
        }
        CONTEXTS.remove(server);
    }

    private RealmNativeTerrain() {
    }
}
