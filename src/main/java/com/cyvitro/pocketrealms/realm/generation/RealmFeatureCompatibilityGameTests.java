/*
 * Game tests that run realm terrain generation in a real server level and then check how vanilla
 * features and an optional mod behave against it. Each test builds one or more chunk-aligned
 * realms with the shared helpers, using the same seed, 12345, and a flat preset. Most tests wrap
 * the level in a RealmFeatureWorld and call finish() on it before they read the results back from
 * the level. The tests check carving masks, chunk save and load, the edges of the bounds,
 * post-processing and bounded tree generation.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime compatibility coverage for native Minecraft features and optional
 * mod integrations running against the realm generation world.
 *
 * <p>The checks cover carving masks reaching the placement context, carving
 * mask persistence, boundary chunk isolation and native post-processing.
 */
@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmFeatureCompatibilityGameTests {

    /**
     * Builds a stone floor covered with water, records a non-empty liquid
     * carving mask for it, and checks that the placement context sees that mask
     * and that native seagrass actually places.
     */
    @GameTest(m_177046_ = "bastion/mobs/empty", templateNamespace = "minecraft",
            m_177042_ = 800)
    public static void seagrassUsesLiquidCarvingMaskAndPlacesBlocks(GameTestHelper helper) {
        // Falls back to the helper's own level when the pocket dimension is not available, so the
        // test still runs.
        ServerLevel level = level(helper);
        // Spans 24576..24591 on both axes, which is chunk 1536 exactly, so the one terrain chunk
        // below covers the whole realm.
        RealmBounds bounds = bounds(24576, 16);
        RealmDraftConfiguration config = config("minecraft:ocean")
                .withFeatures(Set.of(RealmWorldFeature.VEGETATION));
        LevelChunk chunk = terrain(level, bounds, config, bounds.minX() >> 4, bounds.minZ() >> 4);
        // Starts empty; only the loop below fills it, so the count checked later comes from this
        // fixture alone.
        CarvingMask mask = new CarvingMask(chunk.m_141928_(), chunk.m_141937_());
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Each column gets a floor at y=20 and water at y=21 and y=22, so the masked layer
                // at y=21 is submerged.
                chunk.m_6978_(new BlockPos(x, 20, z), Blocks.f_50069_.m_49966_(), false);
                chunk.m_6978_(new BlockPos(x, 21, z), Blocks.f_49990_.m_49966_(), false);
                chunk.m_6978_(new BlockPos(x, 22, z), Blocks.f_49990_.m_49966_(), false);
                // Local coordinates come from the low four bits, e.g. x=24577 gives 1; because the
                // bounds are chunk-aligned, all 16×16 = 256 local columns are marked at y=21.
                mask.m_187585_(x & 0xF, 21, z & 0xF);
            }
        }
        // Recorded before the world and context are built, so the placement context has to read
        // this stored mask instead of a fresh empty one.
        RealmCarvingMasks.record(chunk, GenerationStep.Carving.LIQUID, mask);
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds,
                config.worldDimensionType(), 12345L, false, chunk.m_7697_());
        RealmPlacementGenerator generator = new RealmPlacementGenerator(level, config, bounds);
        PlacedFeature feature = level.m_9598_().m_175515_(Registries.f_256988_)
                .m_7745_(id("minecraft:seagrass_simple"));
        PlacementContext context = new PlacementContext(world, generator, Optional.of(feature));
        // Expects exactly 256 positions, one per column marked above; any other count means the
        // context is not reading the recorded mask.
        helper.m_246336_(context.m_191821_(chunk.m_7697_(), GenerationStep.Carving.LIQUID)
                        .m_187589_(chunk.m_7697_()).count() == 256L,
                "Placement must see the real liquid carving mask, not an empty workaround");

        boolean placed = feature.m_226377_(world, generator,
                RandomSource.m_216335_(1L), chunk.m_7697_().m_45615_());
        helper.m_246336_(placed, "Native seagrass must successfully place, not just avoid the ProtoChunk cast");
        // The count below reads blocks from the level, not from the world wrapper, so it comes
        // after finish().
        world.finish();

        int seagrass = 0;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                BlockState state = level.m_8055_(new BlockPos(x, 21, z));
                // Only the y=21 layer that the mask marked is scanned; either of the two block
                // types counts as a plant.
                if (state.m_60713_(Blocks.f_50037_) || state.m_60713_(Blocks.f_50038_)) {
                    seagrass++;
                }
            }
        }
        helper.m_246336_(seagrass > 0, "The regression fixture must contain actual seagrass");
        // Decoration then runs over the same chunk; its effect is not checked here.
        RealmDecorationGenerator.apply(level, chunk, config, bounds, 12345L,
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        PocketRealmsMod.LOGGER.info("Seagrass compatibility sample: {} plants", seagrass);
        helper.m_177412_();
    }

    /**
     * Carves caves, ravines and aquifers, checks that the liquid mask matches
     * actual fluid, replays the carver, verifies that every carving mask
     * survives {@code ChunkDataEvent.Save} / {@code Load}, and that regenerated
     * terrain starts without carving metadata.
     */
    @GameTest(m_177046_ = "bastion/mobs/empty", templateNamespace = "minecraft",
            m_177042_ = 800)
    public static void carvedMasksPersistAndReplayWithoutLosingAquifers(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Chunk 1540, again one whole chunk, placed apart from the other tests' realms.
        RealmBounds bounds = bounds(24640, 16);
        RealmDraftConfiguration config = config("minecraft:plains").withFeatures(Set.of(
                RealmWorldFeature.CAVES, RealmWorldFeature.RAVINES,
                RealmWorldFeature.AQUIFERS));
        LevelChunk chunk = terrain(level, bounds, config, bounds.minX() >> 4, bounds.minZ() >> 4);
        // Uses the same seed and chunk as the replay at the next carve, so both passes should
        // decide on the same carves.
        RealmCarverGenerator.carve(chunk, config, bounds, 12345L,
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // Both masks are read once here and kept as the reference for the replay and save/load
        // comparisons.
        CarvingMask air = RealmCarvingMasks.read(chunk, GenerationStep.Carving.AIR);
        CarvingMask liquid = RealmCarvingMasks.read(chunk, GenerationStep.Carving.LIQUID);
        // Needed because the allMatch check below is vacuously true on an empty liquid mask.
        helper.m_246336_(air.m_187584_().length > 0 && liquid.m_187584_().length > 0,
                "Fixture must carve both caves and aquifers");
        helper.m_246336_(liquid.m_187589_(chunk.m_7697_()).allMatch(
                        pos -> !chunk.m_6425_(pos).m_76178_()),
                "Liquid mask must identify actual aquifer blocks");

        // A second identical carve over an already carved chunk; the air mask array must come out
        // identical to the copy taken before.
        RealmCarverGenerator.carve(chunk, config, bounds, 12345L,
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        helper.m_246336_(Arrays.equals(air.m_187584_(), RealmCarvingMasks.read(chunk,
                        GenerationStep.Carving.AIR).m_187584_()),
                "Replaying a carved chunk must preserve already carved air");

        // Starts as an empty tag, so whatever the Save event writes into it is the only carving
        // data available to the Load event.
        CompoundTag saved = new CompoundTag();
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level, saved));
        // A fresh chunk object at the same position, so any mask read from it must have come
        // through the saved tag.
        LevelChunk reloaded = new LevelChunk(level, chunk.m_7697_());
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(reloaded,
                saved.m_6426_(), ChunkStatus.ChunkType.LEVELCHUNK));
        // Loops over every carving step, not only the two filled above, so an empty mask must also
        // survive the round trip.
        for (GenerationStep.Carving step : GenerationStep.Carving.values()) {
            helper.m_246336_(Arrays.equals(RealmCarvingMasks.read(chunk, step).m_187584_(),
                            RealmCarvingMasks.read(reloaded, step).m_187584_()),
                    "Chunk save/load must preserve the " + step + " mask");
        }
        // The returned chunk is ignored; the masks below are read through the earlier chunk
        // reference and must both be empty after regeneration.
        terrain(level, bounds, config, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        helper.m_246336_(RealmCarvingMasks.read(chunk, GenerationStep.Carving.AIR)
                        .m_187584_().length == 0
                && RealmCarvingMasks.read(chunk, GenerationStep.Carving.LIQUID)
                        .m_187584_().length == 0,
                "Reclaimed terrain must not inherit stale carving metadata");
        helper.m_177412_();
    }

    /**
     * Inspects all eight neighbors of a boundary chunk at several Y levels
     * through {@link RealmFeatureWorld}. The test fails if a neighbor's biome
     * is not void, if an outside write is accepted, if a loaded neighbor is
     * changed by detached writes, or if sampling loads a real neighbor chunk.
     */
    @GameTest(m_177046_ = "bastion/mobs/empty", templateNamespace = "minecraft",
            m_177042_ = 800)
    public static void boundaryChunksHaveBiomesAndCannotWriteIntoNeighbors(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // A negative start, chunk -1536, so the neighbors are checked on the negative side of the
        // origin too.
        RealmBounds bounds = bounds(-24576, 16);
        RealmDraftConfiguration config = config("minecraft:forest");
        ChunkPos center = terrain(level, bounds, config,
                bounds.minX() >> 4, bounds.minZ() >> 4).m_7697_();
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds,
                config.worldDimensionType(), 12345L, false, center);
        // The center chunk is inside the bounds; all eight neighbors checked below lie outside
        // them.
        helper.m_246336_(world.m_6325_(center.f_45578_, center.f_45579_) instanceof ProtoChunk,
                "Native placement needs a proto-chunk view inside the realm");

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int cx = center.f_45578_ + dx;
                int cz = center.f_45579_ + dz;
                // Taken before the world is asked for the neighbor, so a null here means the chunk
                // was not loaded beforehand.
                LevelChunk before = level.m_7726_().m_7131_(cx, cz);
                // Requests the neighbor through the wrapper with its load flag set, the path a
                // feature would take to reach a chunk outside the realm.
                ChunkAccess neighbor = world.m_6522_(cx, cz, ChunkStatus.f_62322_, true);
                // Samples both ends of the realm's Y range, -64 and 319, plus two heights in
                // between.
                for (int y : new int[]{-64, 0, 80, 319}) {
                    // Offset 8 puts the probe in the middle of the neighbor chunk, well away from
                    // the realm edge.
                    BlockPos pos = new BlockPos((cx << 4) + 8, y, (cz << 4) + 8);
                    helper.m_246336_(world.m_204166_(pos).m_203565_(Biomes.f_48173_),
                            "Boundary biome lookup must be initialized void");
                    // Biome storage uses quarter coordinates, so each block coordinate is shifted
                    // right by 2, e.g. y=-64 becomes -16.
                    helper.m_246336_(neighbor.m_203495_(pos.m_123341_() >> 2, y >> 2,
                                    pos.m_123343_() >> 2).m_203565_(Biomes.f_48173_),
                            "Direct chunk biome reads must also be safe");
                    helper.m_246336_(!world.m_6933_(pos, Blocks.f_50090_.m_49966_(), 0, 0),
                            "Outside writes must be refused");
                    // Captured before either write so the comparison below can tell whether the
                    // live chunk changed.
                    BlockState old = before == null ? null : before.m_8055_(pos);
                    // Two writes go to the neighbor: one through the chunk and one straight into
                    // its section, using section-local coordinates, e.g. y=319 gives 15 and y=-64
                    // gives 0.
                    neighbor.m_6978_(pos, Blocks.f_50074_.m_49966_(), false);
                    neighbor.m_183278_(neighbor.m_151564_(y)).m_62986_(
                            pos.m_123341_() & 0xF, y & 0xF, pos.m_123343_() & 0xF,
                            Blocks.f_50268_.m_49966_());
                    if (before != null) {
                        helper.m_246336_(before.m_8055_(pos).equals(old),
                                "Detached section writes must not alter a live neighbor");
                    }
                }
                // Only checked when the neighbor was not loaded at the start; a chunk that was
                // already loaded proves nothing about sampling.
                if (before == null) {
                    helper.m_246336_(level.m_7726_().m_7131_(cx, cz) == null,
                            "Boundary sampling must not load real neighbor chunks");
                }
            }
        }
        // Finishing after the loop must not push any of the neighbor writes made above into the
        // level.
        world.finish();
        helper.m_177412_();
    }

    /**
     * Marks a fence and a water block for post-processing, then checks that
     * finishing the world updates the fence's connection and schedules the
     * water tick.
     */
    @GameTest(m_177046_ = "bastion/mobs/empty", templateNamespace = "minecraft",
            m_177042_ = 800)
    public static void nativePostProcessingUpdatesShapesAndSchedulesFluids(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Chunk 1544, kept apart from the other tests so their blocks do not overlap.
        RealmBounds bounds = bounds(24704, 16);
        RealmDraftConfiguration config = config("minecraft:plains");
        LevelChunk chunk = terrain(level, bounds, config, bounds.minX() >> 4, bounds.minZ() >> 4);
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds,
                config.worldDimensionType(), 12345L, false, chunk.m_7697_());
        // Offset 8 keeps the fence and its neighbor inside the single chunk of the realm.
        BlockPos fence = new BlockPos(bounds.minX() + 8, 80, bounds.minZ() + 8);
        BlockPos water = fence.m_6630_(4);
        world.m_6933_(fence, Blocks.f_50132_.m_49966_(), 0, 0);
        // The block next to the fence gives the fence something to connect to once its shape is
        // updated.
        world.m_6933_(fence.m_122029_(), Blocks.f_50069_.m_49966_(), 0, 0);
        // All three writes use flags 0 and 0, so any shape update or fluid tick checked later has
        // to come from post-processing.
        world.m_6933_(water, Blocks.f_49990_.m_49966_(), 0, 0);

        // Both positions are marked through the wrapper's chunk view, so only finish() can apply
        // the updates.
        world.m_46865_(fence).m_8113_(fence);
        world.m_46865_(water).m_8113_(water);
        world.finish();

        helper.m_246336_(level.m_8055_(fence).m_61143_(FenceBlock.f_52310_),
                "Native post-processing must update connected shapes");
        // Read from the chunk's scheduled fluid ticks, not from the block state, because the water
        // block itself does not change.
        helper.m_246336_(chunk.m_183526_().m_183582_(water, Fluids.f_76193_),
                "Native post-processing must not drop fluid updates");
        helper.m_177412_();
    }

    /**
     * Optional Dynamic Trees coverage. Generates terrain, surface and
     * decoration for a bounded forest, then requires Dynamic Trees branch
     * blocks inside the realm and no Dynamic Trees blocks outside its bounds.
     */
    @GameTest(m_177046_ = "bastion/mobs/empty", templateNamespace = "minecraft",
            m_177042_ = 1200)
    public static void dynamicTreesDecorateBoundedForestWhenInstalled(GameTestHelper helper) {
        // Without the mod the test passes straight away instead of failing.
        if (!ModList.get().isLoaded("dynamictrees")) {
            helper.m_177412_();
            return;
        }
        ServerLevel level = level(helper);
        // Size 64 covers chunks 1552..1555 on each axis, a 4×4 grid of 16 chunks.
        RealmBounds bounds = bounds(24832, 64);
        RealmDraftConfiguration config = config("minecraft:forest")
                .withFeatures(Set.of(RealmWorldFeature.VEGETATION));
        // Each stage runs over every chunk before the next stage starts, so when a chunk gets its
        // surface or decoration, every other chunk in the bounds has already reached the earlier
        // stage.
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                terrain(level, bounds, config, cx, cz);
            }
        }
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                RealmSurfaceGenerator.apply(level, level.m_6325_(cx, cz),
                        config, bounds, 12345L, cx, cz);
            }
        }
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                RealmDecorationGenerator.apply(level, level.m_6325_(cx, cz),
                        config, bounds, 12345L, cx, cz);
            }
        }
        int branches = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans 8 blocks past each side of the bounds, e.g. x from 24824 to 24903, so blocks
        // spilling just outside the realm are caught.
        for (int x = bounds.minX() - 8; x <= bounds.maxX() + 8; x++) {
            for (int z = bounds.minZ() - 8; z <= bounds.maxZ() + 8; z++) {
                // The 60..120 band lies inside the realm's fixed Y range, so only the x and z
                // margins can fall outside the bounds.
                for (int y = 60; y <= 120; y++) {
                    ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(
                            level.m_8055_(pos.m_122178_(x, y, z)).m_60734_());
                    if (block.m_135827_().equals("dynamictrees")) {
                        // Every block in the mod's namespace is checked for position, not only
                        // branches.
                        helper.m_246336_(bounds.contains(x, y, z),
                                "Dynamic Trees must not write beyond realm bounds");
                        if (block.m_135815_().endsWith("_branch")) {
                            branches++;
                        }
                    }
                }
            }
        }
        helper.m_246336_(branches > 0,
                "Dynamic Trees integration must generate real tree branches, not skip the feature");
        PocketRealmsMod.LOGGER.info(
                "Dynamic Trees compatibility sample: {} branch blocks inside bounded forest", branches);
        helper.m_177412_();
    }

    /**
     * Builds fresh terrain for one chunk through a throwaway transaction with random ids, full
     * pregeneration and the shared seed 12345, then returns the chunk the level holds at that
     * position. Calling it again on the same chunk regenerates that chunk.
     */
    private static LevelChunk terrain(ServerLevel level, RealmBounds bounds,
            RealmDraftConfiguration config, int cx, int cz) {
        RealmCreationTransaction transaction = new RealmCreationTransaction(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), config,
                RealmGenerationMode.FULL_PREGENERATION, 0L, 12345L);
        RealmLegacyTerrainFixture.generate(level, transaction, bounds, cx, cz);
        return level.m_6325_(cx, cz);
    }

    private static RealmDraftConfiguration config(String biome) {
        // Starts with a flat preset and an empty feature set; each test passes in the features it
        // needs.
        return RealmDraftConfiguration.defaults(id(biome))
                .withTerrain(RealmTerrainPreset.FLAT).withFeatures(Set.of());
    }

    private static RealmBounds bounds(int start, int size) {
        // Max coordinates are inclusive, so start 24576 and size 16 give 24576..24591 on x and z;
        // Y always runs from -64 to 319.
        return new RealmBounds(start, -64, start, start + size - 1, 319, start + size - 1);
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.m_135820_(value);
    }

    private static ServerLevel level(GameTestHelper helper) {
        // Looks up the pocket dimension on the server that owns the test level.
        ServerLevel level = helper.m_177100_().m_7654_()
                .m_129880_(PocketRealmDimensions.POCKET_SPACE);
        return level == null ? helper.m_177100_() : level;
    }

    private RealmFeatureCompatibilityGameTests() {
    }
}
