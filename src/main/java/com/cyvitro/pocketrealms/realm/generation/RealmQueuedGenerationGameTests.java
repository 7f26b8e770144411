/*
 * Game tests that drive realm generation through the real pocket-space dimension and check its
 * results. nativeQueueTests builds a fixed list of named TestFunction entries, each wrapping a
 * Consumer<GameTestHelper> through nativeTest. Most entries end in the five-argument queued
 * method. It places and registers an exterior realm door, creates a FULL_PREGENERATION
 * transaction, and then runs a helper sequence that checks stage progress, optional ticket release
 * with checkpoint reload, and finally boundary, quality, arrival and door state. The remaining
 * tests cover rolled weather presets, generator compatibility gates, lazy biome sampling counts,
 * and terrain determinism across different bounds and a reloaded job.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.creation.RealmBasicGenerator;
import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.WorldDimensionType;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmGeneratorCompatibility;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalBuilder;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.registry.ModBlocks;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the actual tick scheduler against transient chunk tickets, world-bound terrain,
 * all completion stages, boundary containment and safe arrival validation.
 */
@GameTestHolder("pocketrealms_native")
@PrefixGameTestTemplate(false)
public final class RealmQueuedGenerationGameTests {
    /**
     * Builds the list of test functions for this holder. Each entry supplies only a name and a
     * body; nativeTest fills in the batch, template and timing that all of them share.
     */
    @GameTestGenerator
    public static Collection<TestFunction> nativeQueueTests() {
        return List.of(
            nativeTest("native_generator_compatibility", RealmQueuedGenerationGameTests::generatorCompatibility),
            nativeTest("native_betternether_biome", helper -> {
                // When betternether is not loaded, the test calls m_177412_ at once and generates
                // nothing. Otherwise it queues a Nether realm with a namespaced biome, which
                // queued keeps as it stands.
                if (!ModList.get().isLoaded("betternether")) {
                    helper.m_177412_();
                } else queued(helper, "betternether:nether_grasslands",
                    RealmTerrainPreset.NORMAL, false, WorldDimensionType.NETHER);
            }),
            nativeTest("realm_weather_presets", RealmQueuedGenerationGameTests::weatherPresets),
            nativeTest("native_lazy_biome_neighbors", RealmQueuedGenerationGameTests::lazyBiomeNeighbors),
            nativeTest("native_climate_large_biomes",
                helper -> queued(helper, "plains", RealmTerrainPreset.LARGE_BIOMES, false)),
            nativeTest("native_bounds_do_not_sculpt_terrain", RealmQueuedGenerationGameTests::boundsDoNotSculptTerrain),
            nativeTest("native_forest", RealmQueuedGenerationGameTests::queuedForestCompletesAfterLosingTransientTickets),
            nativeTest("native_ocean", RealmQueuedGenerationGameTests::queuedOceanCompletesAllFeatureAndArrivalStages),
            nativeTest("native_nether", RealmQueuedGenerationGameTests::queuedNativeNetherStaysBounded),
            nativeTest("native_end", RealmQueuedGenerationGameTests::queuedNativeEndStaysBounded),
            nativeTest("native_cave", RealmQueuedGenerationGameTests::queuedNativeCaveStaysBounded),
            nativeTest("native_aether", RealmQueuedGenerationGameTests::queuedNativeAetherStaysBoundedWhenInstalled)
        );
    }

    /**
     * Every test shares the "realm_queue" batch and the "pocketrealms_native:empty" template, has
     * a 200_000 tick limit, no setup ticks and is marked required. The large limit leaves room for
     * queued generation, which queued later checks lasts more than 20 server ticks.
     */
    private static TestFunction nativeTest(String name, Consumer<GameTestHelper> test) {
        return new TestFunction("realm_queue", name, "pocketrealms_native:empty", 200_000, 0L, true, test);
    }

    /**
     * Rolls basic presets for every world dimension type and checks their weather flag, inherited
     * weather-cycle rule and world compatibility. The server rule is forced to true while the
     * checks run and restored afterwards.
     */
    private static void weatherPresets(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        GameRules.BooleanValue rule = server.m_129783_().m_46469_().m_46170_(GameRules.f_46150_);
        // The prior value is kept so the finally block can put it back even if a check throws.
        boolean before = rule.m_46223_();
        try {
            rule.m_46246_(true, server);
            for (WorldDimensionType type : RealmCreationOptions.WorldDimensionType.values()) {
                // Aether is skipped when that mod is not loaded.
                if (type == WorldDimensionType.AETHER && !ModList.get().isLoaded("aether")) continue;
                RealmDraftConfiguration input = RealmDraftConfiguration.defaults(com.cyvitro.pocketrealms.creation.RealmWorldTypes.defaultBiome(type))
                    .withWorldDimensionType(type);
                // Eight seeds, 0 to 7, give eight independent rolls per type.
                for (int seed = 0; seed < 8; seed++) {
                    RealmDraftConfiguration rolled = RealmBasicGenerator.roll(server, input, seed);
                    // Only OVERWORLD and AETHER count as supporting weather, so a NETHER or END
                    // roll must report weather disabled.
                    boolean supportsWeather = type == WorldDimensionType.OVERWORLD
                        || type == WorldDimensionType.AETHER;
                    helper.m_246336_(rolled.weatherEnabled() == supportsWeather,
                        "Preset weather must exclude Nether and End: " + type);
                    // The expected flag needs both weather support and the rule being true on that
                    // type's own source level. For NETHER it is false whatever the rule says.
                    boolean expectedCycle = supportsWeather && com.cyvitro.pocketrealms.creation
                        .RealmWorldTypes.sourceLevel(server, type).m_46469_()
                        .m_46207_(GameRules.f_46150_);
                    helper.m_246336_(rolled.gameplayRules()
                            .contains(com.cyvitro.pocketrealms.creation.RealmCreationOptions
                                .GameplayRule.WEATHER_CYCLE) == expectedCycle,
                        "Inherited weather-cycle gamerule must respect the realm world type: " + type);
                    // validate returns a collection of problems, so an empty result means the roll
                    // is accepted.
                    helper.m_246336_(com.cyvitro.pocketrealms.creation.RealmWorldOptions
                            .validate(rolled).isEmpty(), "Basic roll must remain world-compatible: " + type);
                }
            }
        } finally {
            // Runs on every exit from the loop, including a failed check, so the forced rule does
            // not leak into later tests.
            rule.m_46246_(before, server);
        }
        helper.m_177412_();
    }

    /**
     * Checks, for NETHER and END, that the real source generator passes
     * RealmGeneratorCompatibility.supports and that a bare anonymous subclass built from the same
     * parts is rejected.
     */
    private static void generatorCompatibility(GameTestHelper helper) {
        for (WorldDimensionType type : List.of(WorldDimensionType.NETHER, WorldDimensionType.END)) {
            ChunkGenerator source = com.cyvitro.pocketrealms.creation.RealmWorldTypes
                .generator(helper.m_177100_(), type);
            // With bclib loaded, the source must also be BCLib's generator class, so the test
            // exercises that generator and not a vanilla fallback.
            if (ModList.get().isLoaded("bclib"))
                helper.m_246336_(source.getClass().getName()
                    .equals("org.betterx.bclib.api.v2.generator.BCLChunkGenerator"),
                    "BCLib integration must exercise its actual " + type + " generator");
            helper.m_246336_(RealmGeneratorCompatibility.supports(source),
                "Source generator must pass draft and runtime gates: " + type);
            // The cast requires the source to be a NoiseBasedChunkGenerator; any other class ends
            // the test with a ClassCastException.
            NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator) source;
            // The anonymous subclass takes the same two components from the source, so only its
            // class differs; supports must still return false for it.
            NoiseBasedChunkGenerator unknown = new NoiseBasedChunkGenerator(
                noise.m_62218_(), noise.m_224341_()) {};
            helper.m_246336_(!RealmGeneratorCompatibility.supports(unknown),
                "Unknown subclasses must still fail closed");
        }
        helper.m_177412_();
    }

    /**
     * Generates one chunk twice: once with a one-chunk boundary and the original job, then with a
     * 5x5 chunk boundary and a job reloaded from its saved form. The two terrain hashes must
     * match.
     */
    private static void boundsDoNotSculptTerrain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_().m_7654_()
            .m_129880_(PocketRealmDimensions.POCKET_SPACE);
        RealmDraftConfiguration config = com.cyvitro.pocketrealms.creation.RealmWorldOptions
            .switchWorld(RealmDraftConfiguration.defaults(
                net.minecraft.resources.ResourceLocation.m_135820_("minecraft:plains")),
                WorldDimensionType.OVERWORLD);
        RealmCreationTransaction first = new RealmCreationTransaction(UUID.randomUUID(),
            UUID.randomUUID(), UUID.randomUUID(), config, RealmGenerationMode.FULL_PREGENERATION,
            0L, 872341L);
        // The second job is a save/load round trip of the first, so persistence of the job's
        // settings is covered by the same comparison.
        RealmCreationTransaction second = RealmCreationTransaction.load(first.save());
        // Chunk (-400, -400) starts at block -6400. The small bounds cover only that chunk, -6400
        // to -6385 on x and z. The large bounds cover chunks -402 to -398, which is blocks -6432
        // to -6353, with y from -64 to 319 in both.
        int x = -400, z = -400;
        RealmBounds small = new RealmBounds(x << 4, -64, z << 4, (x << 4) + 15, 319,
            (z << 4) + 15);
        RealmBounds large = new RealmBounds((x - 2) << 4, -64, (z - 2) << 4,
            ((x + 2) << 4) + 15, 319, ((z + 2) << 4) + 15);
        // One-element array so the lambdas in the sequence can store and later read the first
        // hash.
        long[] hash = new long[1];
        helper.m_177425_().m_177552_(() -> nativeChunk(helper, level, first, small, x, z))
            .m_177562_(() -> hash[0] = terrainHash(level, x, z))
            .m_177552_(() -> nativeChunk(helper, level, second, large, x, z))
            .m_177562_(() -> helper.m_246336_(hash[0] == terrainHash(level, x, z),
                "Changing the boundary or resuming a saved job must not sculpt different interior terrain"))
            .m_177543_();
    }


    /**
     * Checks that RealmLazyBiomeChunk matches eager ProtoChunk biome filling and counts resolver
     * calls: none on construction, one per point for neighbours, 64 for a single section, and none
     * on repeat lookups.
     */
    private static void lazyBiomeNeighbors(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        RealmDraftConfiguration config = com.cyvitro.pocketrealms.creation
            .RealmWorldOptions.switchWorld(RealmDraftConfiguration.defaults(
                net.minecraft.resources.ResourceLocation.m_135820_("minecraft:plains")),
                WorldDimensionType.OVERWORLD)
            .withTerrain(RealmTerrainPreset.LARGE_BIOMES)
            .withBiome(RealmBiomeMode.CLIMATE_GENERATED, com.cyvitro.pocketrealms
                .creation.RealmWorldTypes.compatibleBiomes(level, WorldDimensionType.OVERWORLD));
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator)
            com.cyvitro.pocketrealms.creation.RealmWorldTypes.generator(level, config);
        // The RandomState uses the same fixed seed as the biome source, so lazy and eager sampling
        // see identical climate noise.
        RandomState random = RandomState.m_255302_(
            generator.m_224341_().m_203334_(),
            level.m_9598_().m_255025_(Registries.f_256865_), 872341L);
        BiomeSource source = RealmBiomeApplicator.source(level, config, 872341L);
        int[] queries = {0};
        // Wrapper resolver that counts each call in queries[0] before delegating to the real
        // source.
        BiomeResolver counted = (biomeX, biomeY, biomeZ, sampler) -> {
            queries[0]++;
            return source.m_203407_(biomeX, biomeY, biomeZ, sampler);
        };
        ChunkPos position = new ChunkPos(-40, 27);
        RealmLazyBiomeChunk lazy = new RealmLazyBiomeChunk(position, level, registry,
            counted, random.m_224579_());
        helper.m_246336_(queries[0] == 0, "Neighbor construction must not sample a biome grid");
        // The eager chunk is filled from the same source and sampler and serves as the reference
        // value for every cell.
        ProtoChunk eager = new ProtoChunk(position, UpgradeData.f_63320_, level, registry, null);
        eager.m_183442_(source, random.m_224579_());
        eager.m_7150_(ChunkStatus.f_62317_);
        // Visits the chunk's 4x4 quart columns, x from -160 to -157 and z from 108 to 111. The y
        // range starts one below the lower bound shifted right by two and runs up to the upper
        // bound shifted by two inclusive, so it reaches outside the level's quart span at both
        // ends.
        for (int x = position.f_45578_ * 4; x < position.f_45578_ * 4 + 4; x++)
            for (int z = position.f_45579_ * 4; z < position.f_45579_ * 4 + 4; z++)
                for (int y = (level.m_141937_() >> 2) - 1; y <= level.m_151558_() >> 2; y++) {
                    Holder<Biome> actual = lazy.m_203495_(x, y, z);
                    helper.m_246336_(actual.equals(eager.m_203495_(x, y, z)),
                        "Lazy biome differs from eager sampling");
                    // The count before the repeat lookup must be unchanged after it, which shows
                    // the cached value was reused.
                    int before = queries[0];
                    helper.m_246336_(lazy.m_203495_(x, y, z).equals(actual)
                        && before == queries[0], "Repeated biome lookup must reuse its cached result");
                }
        // The total must equal four times m_141928_() even though the loop asked for out-of-range
        // y values, so those lookups are answered from samples already taken.
        helper.m_246336_(queries[0] == level.m_141928_() * 4,
            "Clamped height queries must reuse existing samples");

        queries[0] = 0;
        // 17x17 chunks from -8 to 8 gives 289 neighbours. Each is queried twice at its first quart
        // column, x*4 and z*4, at y 0, so exactly one sample per neighbour is allowed.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) {
                RealmLazyBiomeChunk neighbor = new RealmLazyBiomeChunk(new ChunkPos(x, z),
                    level, registry, counted, random.m_224579_());
                neighbor.m_203495_(x * 4, 0, z * 4);
                neighbor.m_203495_(x * 4, 0, z * 4);
            }
        helper.m_246336_(queries[0] == 289,
            "A 17x17 neighbor sweep must use one sample per queried neighbor, not 289 full grids");

        // A fresh chunk is used so the count reflects only the section fetched through m_183278_.
        queries[0] = 0;
        RealmLazyBiomeChunk sectionLazy = new RealmLazyBiomeChunk(position, level,
            registry, counted, random.m_224579_());
        int sectionIndex = sectionLazy.m_151564_(0);
        LevelChunkSection section = sectionLazy.m_183278_(sectionIndex);
        // One section holds 4x4x4 = 64 biome cells, so fetching it must take exactly 64 samples.
        helper.m_246336_(queries[0] == 64,
            "Direct palette access must sample only its requested section");
        // Compares section-local cells (dx, dy, dz) against the eager chunk at absolute quart y 0
        // to 3 in the same columns.
        for (int dx = 0; dx < 4; dx++)
            for (int dz = 0; dz < 4; dz++)
                for (int dy = 0; dy < 4; dy++)
                    helper.m_246336_(section.m_204433_(dx, dy, dz).equals(eager.m_203495_(
                        position.f_45578_ * 4 + dx, dy, position.f_45579_ * 4 + dz)),
                        "Direct section palette must match the eager biome");
        // A second fetch of the same section must leave the count at 64.
        sectionLazy.m_183278_(sectionIndex);
        helper.m_246336_(queries[0] == 64,
            "Repeated palette access must not recalculate a section");
        // Logs the 289 samples against 289 times the per-chunk total from the first sweep, as a
        // rough eager-cost comparison.
        PocketRealmsMod.LOGGER.info("Lazy biome regression: 289 samples for repeated 17x17 point queries; eager baseline would sample {}",
            289 * level.m_141928_() * 4);
        helper.m_177412_();
    }

    /**
     * Generates one chunk for a job inside a chunk scope, after requiring a neighbourhood of
     * radius 1 around it. A Pending exception becomes a failed check with a waiting message.
     */
    private static void nativeChunk(GameTestHelper helper, ServerLevel level,
            RealmCreationTransaction job, RealmBounds bounds, int x, int z) {
        try (RealmGenerationChunks.Scope scope =
                 RealmGenerationChunks.open(level.m_7654_(), job.realmId())) {
            RealmGenerationChunks.requireNeighborhood(level, bounds,
                new ChunkPos(x, z), 1);
            // Runs only after requireNeighborhood returns without Pending, so generation sees its
            // neighbours loaded.
            RealmTerrainGenerator.generateChunk(level, job, bounds, x, z);
        } catch (RealmGenerationChunks.Pending pending) {
            helper.m_246336_(false, "Waiting for detached native terrain");
        }
        // Tickets and native terrain state for the job's realm id are released once the try/catch
        // has finished.
        RealmGenerationChunks.release(level.m_7654_(), job.realmId());
        RealmNativeTerrain.release(level.m_7654_(), job.realmId());
    }

    /**
     * Rolling hash, multiplied by 31 each step, over the numeric block-state id of every position
     * in the chunk from y -64 to 319. That is 384 x 256 = 98304 states, taken in y, z, x order.
     * Any single changed block, or the same blocks in a different order, gives a different value
     * in practice.
     */
    private static long terrainHash(ServerLevel level, int x, int z) {
        long hash = 1L;
        LevelChunk chunk = level.m_6325_(x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = -64; y < 320; y++)
            for (int dz = 0; dz < 16; dz++)
                for (int dx = 0; dx < 16; dx++)
                    hash = hash * 31L + net.minecraft.world.level.block.Block.m_49956_(
                        chunk.m_8055_(pos.m_122178_(
                            (x << 4) + dx, y, (z << 4) + dz)));
        return hash;
    }

    /**
     * Forest run with resetTickets true. queued also adds the ruined_portal structure and releases
     * tickets mid-run for this case.
     */
    public static void queuedForestCompletesAfterLosingTransientTickets(GameTestHelper helper) {
        queued(helper, "forest", RealmTerrainPreset.NORMAL, true);
    }

    /**
     * Ocean run with no ticket reset and no structures.
     */
    public static void queuedOceanCompletesAllFeatureAndArrivalStages(GameTestHelper helper) {
        queued(helper, "ocean", RealmTerrainPreset.NORMAL, false);
    }

    /**
     * Four-argument form that defaults the world dimension type to OVERWORLD.
     */
    private static void queued(GameTestHelper helper, String biome,
            RealmTerrainPreset terrain, boolean resetTickets) {
        queued(helper, biome, terrain, resetTickets, WorldDimensionType.OVERWORLD);
    }

    public static void queuedNativeNetherStaysBounded(GameTestHelper helper) {
        queued(helper, "nether_wastes", RealmTerrainPreset.NORMAL, false, WorldDimensionType.NETHER);
    }

    public static void queuedNativeEndStaysBounded(GameTestHelper helper) {
        queued(helper, "end_highlands", RealmTerrainPreset.NORMAL, false, WorldDimensionType.END);
    }

    /**
     * Cave coverage comes from the CAVERN terrain preset on a plains biome.
     */
    public static void queuedNativeCaveStaysBounded(GameTestHelper helper) {
        queued(helper, "plains", RealmTerrainPreset.CAVERN, false);
    }

    public static void queuedNativeAetherStaysBoundedWhenInstalled(GameTestHelper helper) {
        // Without the aether mod, the test logs that it was not exercised and passes instead of
        // failing.
        if (!ModList.get().isLoaded("aether")) {
            PocketRealmsMod.LOGGER.info("Aether native queue test not exercised: Aether is not installed");
            helper.m_177412_();
            return;
        }
        queued(helper, "aether:skyroot_meadow", RealmTerrainPreset.NORMAL,
            false, WorldDimensionType.AETHER);
    }

    /**
     * Full queue scenario: build and register an exterior door, derive a configuration, create the
     * transaction, then walk the helper sequence through SURFACE, optional ticket loss, COMPLETE
     * and final checks.
     */
    private static void queued(GameTestHelper helper, String biome,
            RealmTerrainPreset terrain, boolean resetTickets, WorldDimensionType type) {
        ServerLevel exterior = helper.m_177100_();
        MinecraftServer server = exterior.m_7654_();
        ServerLevel level = server.m_129880_(PocketRealmDimensions.POCKET_SPACE);
        helper.m_246336_(level != null,
            "This integration test needs the actual pocket-space dimension");

        // The door goes at relative (0, 2, 0), with a block set underneath and lower and upper
        // halves facing SOUTH, all placed with flag 2.
        BlockPos doorPos = helper.m_177449_(new BlockPos(0, 2, 0));
        exterior.m_7731_(doorPos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        net.minecraft.world.level.block.state.BlockState lower =
            ModBlocks.REALM_DOOR.get().m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.SOUTH)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
        exterior.m_7731_(doorPos, lower, 2);
        exterior.m_7731_(doorPos.m_7494_(),
            lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        // The cast requires the placed door block to create a RealmDoorBlockEntity.
        RealmDoorBlockEntity door = (RealmDoorBlockEntity) exterior.m_7702_(doorPos);
        // The unbound binding's owner and door ids are later passed into the transaction, which
        // ties the finished realm back to this door.
        RealmDoorBinding binding = RealmDoorBinding.unbound(UUID.randomUUID(), UUID.randomUUID());
        door.setBinding(binding);
        helper.m_246336_(RealmDoorSavedData.get(server).registerPlaced(
            exterior, doorPos, Direction.SOUTH, binding), "Fixture must register a real exterior door");

        // Starts from five candidate features, keeps only those the dimension type allows, then
        // adds that type's native features.
        EnumSet<RealmWorldFeature> features = EnumSet.of(RealmWorldFeature.CAVES,
            RealmWorldFeature.AQUIFERS, RealmWorldFeature.ORE_VEINS,
            RealmWorldFeature.VEGETATION, RealmWorldFeature.LARGE_TREES);
        features.retainAll(com.cyvitro.pocketrealms.creation.RealmWorldOptions
            .features(type));
        features.addAll(com.cyvitro.pocketrealms.creation.RealmWorldOptions.nativeFeatures(type));
        // A biome without a colon gets the "minecraft:" prefix, so "forest" becomes
        // "minecraft:forest" while "aether:skyroot_meadow" stays as it is. The size is 64x64, or
        // 256x256 for LARGE_BIOMES.
        RealmDraftConfiguration config = RealmDraftConfiguration.defaults(
                net.minecraft.resources.ResourceLocation.m_135820_(biome.contains(":")
                    ? biome : "minecraft:" + biome)).withWorldDimensionType(type)
            .withSize(RealmSizeTier.CUSTOM,
                terrain == RealmTerrainPreset.LARGE_BIOMES ? 256 : 64,
                terrain == RealmTerrainPreset.LARGE_BIOMES ? 256 : 64)
            .withTerrain(terrain)
            .withCreationMode(RealmCreationMode.BASIC)
            .withFeatures(features)
            .withStructures(resetTickets ? Set.of(
                net.minecraft.resources.ResourceLocation.m_135820_("minecraft:ruined_portal")) : Set.of());
        // LARGE_BIOMES switches to climate-generated biomes from the type's compatible list.
        if (terrain == RealmTerrainPreset.LARGE_BIOMES)
            config = config.withBiome(RealmBiomeMode.CLIMATE_GENERATED,
                com.cyvitro.pocketrealms.creation.RealmWorldTypes.compatibleBiomes(level, type));
        // With bclib loaded, a vanilla-named Nether or End biome also switches to climate
        // generation from the compatible list.
        if (ModList.get().isLoaded("bclib")) {
            if (!biome.contains(":")
                && (type == WorldDimensionType.NETHER || type == WorldDimensionType.END))
                config = config.withBiome(RealmBiomeMode.CLIMATE_GENERATED,
                    com.cyvitro.pocketrealms.creation.RealmWorldTypes
                        .compatibleBiomes(level, type));
        }
        RealmCreationTransaction transaction = RealmGenerationSavedData.get(server).create(
            binding.ownerId(), binding.doorId(), config,
            RealmGenerationMode.FULL_PREGENERATION, exterior.m_46467_());
        // The server tick at creation, used later to require more than 20 ticks of progress.
        long started = server.m_129921_();
        long startedNanos = System.nanoTime();
        // This step fails on a FAILED stage and otherwise needs at least SURFACE by ordinal, so it
        // relies on the stage enum's declared order.
        helper.m_177425_().m_177552_(() -> {
            healthy(transaction);
            helper.m_246336_(transaction.stage().ordinal() >= RealmGenerationStage.SURFACE.ordinal(),
                "Waiting for queued base terrain and carving: " + transaction.stage()
                    + " / " + transaction.completedChunks() + " / " + transaction.stageCursor());
        })
            .m_177562_(() -> {
                // Only runs where resetTickets is true do the ticket-loss check.
                if (!resetTickets) return;
                // The checkpoint is saved before the release, so the reloaded copy must match the
                // live stage and cursor exactly.
                net.minecraft.nbt.CompoundTag saved = transaction.save();
                RealmGenerationChunks.release(server, transaction.realmId());
                helper.m_246336_(RealmGenerationChunks.ticketCount(
                    server, transaction.realmId()) == 0,
                    "Transient tickets must be releasable without losing the durable checkpoint");
                RealmCreationTransaction checkpoint = RealmCreationTransaction.load(saved);
                helper.m_246336_(checkpoint.stage() == transaction.stage()
                        && checkpoint.stageCursor() == transaction.stageCursor(),
                    "Resuming after ticket loss must not skip or replay a completed unit");
            })
            .m_177552_(() -> {
                // The live transaction must go on to COMPLETE even after its tickets were dropped
                // in the previous step.
                healthy(transaction);
                helper.m_246336_(transaction.stage() == RealmGenerationStage.COMPLETE,
                    "Waiting for queued generation: " + transaction.stage() + " / " + transaction.stageCursor());
            })
            .m_177562_(() -> {
                PocketRealmRecord realm = PocketRealmSavedData.get(server)
                    .getRealm(transaction.realmId()).orElseThrow();
                helper.m_246336_(transaction.nativeTerrain(),
                    "Queue fixture must exercise the new native backend");
                // Probes one block outside each face of the bounds, on the centre column, every 8
                // blocks of height, and each probe must satisfy m_60795_. With minX 0 and maxX 63,
                // for example, the centre is 31 by integer division.
                RealmBounds bounds = realm.buildBounds();
                int centerX = (bounds.minX() + bounds.maxX()) / 2;
                int centerZ = (bounds.minZ() + bounds.maxZ()) / 2;
                for (int y = bounds.minY(); y <= bounds.maxY(); y += 8)
                    for (BlockPos edge : List.of(new BlockPos(bounds.minX() - 1, y, centerZ),
                        new BlockPos(bounds.maxX() + 1, y, centerZ),
                        new BlockPos(centerX, y, bounds.minZ() - 1),
                        new BlockPos(centerX, y, bounds.maxZ() + 1)))
                        helper.m_246336_(level.m_8055_(edge).m_60795_(),
                            "Generation escaped the hard realm boundary at " + edge);
                helper.m_246336_(realm.lifecycleState() == RealmLifecycleState.READY,
                    "The queue must mark the realm enterable");
                // checkedChunks must equal totalChunks, so every chunk was audited, not just
                // enough to reach READY.
                helper.m_246336_(transaction.quality().complete()
                        && transaction.quality().checkedChunks() == transaction.totalChunks(),
                    "Every generated chunk must pass the quality audit before READY");
                // The quality summary must be unchanged after a save/load round trip of the
                // transaction.
                helper.m_246336_(RealmCreationTransaction.load(transaction.save()).quality()
                        .summary().equals(transaction.quality().summary()),
                    "Quality evidence must survive transaction persistence");
                helper.m_246336_(RealmArrivalBuilder.validate(level, realm,
                    realm.arrivalData().orElseThrow()),
                    "The complete queue must build a valid safe arrival, core and internal door");
                helper.m_246336_(door.binding().state() == RealmDoorState.READY
                        && realm.realmId().equals(door.binding().realmId()),
                    "The exterior door must link to the completed realm");
                // After completion no chunk tickets may remain for this realm id.
                helper.m_246336_(RealmGenerationChunks.ticketCount(
                    server, transaction.realmId()) == 0,
                    "Completed jobs must release their chunk tickets");
                // Requires more than 20 server ticks since creation, so generation did not finish
                // inside a single tick.
                helper.m_246336_(server.m_129921_() > started + 20L,
                    "Generation must span ordinary server ticks");
                PocketRealmsMod.LOGGER.info("Queued {} {} {}x{} realm completed all stages in {} ticks ({} ms wall time)",
                    biome, terrain, transaction.configuration().width(),
                    transaction.configuration().depth(), server.m_129921_() - started,
                    (System.nanoTime() - startedNanos) / 1_000_000L);
            })
            .m_177543_();
    }

    /**
     * Turns a FAILED stage into an exception carrying the transaction's failure; any other stage
     * passes through.
     */
    private static void healthy(RealmCreationTransaction transaction) {
        if (transaction.stage() == RealmGenerationStage.FAILED)
            throw new IllegalStateException("Queued realm failed: " + transaction.failure());
    }
}
