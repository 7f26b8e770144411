/*
 * Game tests that build realm terrain inside sample areas and check the resulting blocks, biomes,
 * structures and rules. Most tests follow the same path: bounds picks a square area starting at x
 * = z = start, config builds a flat draft with ore veins, prepare runs the generation stages chunk
 * by chunk, and count tallies block ids for the checks. Sample areas start far apart (20000 up to
 * 23040) so one test's blocks don't land in another's tally. Generation uses fixed seeds, so each
 * run sees the same terrain. Parts that depend on the Aether mod or a Create block first look the
 * block up in the registry and branch on whether it is present.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.creation.RealmBasicGenerator;
import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.environment.RealmRulePolicy;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Only static test methods and helpers; the private constructor at the end keeps the class from
 * being instantiated.
 */
@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmGeologyGameTests {
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void overworldHasNativeStonesAndAllOreFamilies(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Covers x and z 20000..20095, which is chunks 1250..1255 on each axis, so 6 × 6 = 36
        // chunks, matching the 36-chunk wording below.
        RealmBounds bounds = bounds(20000, 96);
        RealmDraftConfiguration config = config("minecraft:windswept_hills", RealmCreationOptions.WorldDimensionType.OVERWORLD);
        prepare(level, bounds, config, true);
        Map<String, Integer> counts = count(level, bounds);
        // Each id is prefixed with the minecraft namespace and must appear at least once in the
        // whole sample, both ordinary and deepslate ore variants included.
        for (String block : List.of("stone", "deepslate", "tuff", "granite", "diorite", "andesite", "coal_ore",
                "iron_ore", "copper_ore", "gold_ore", "lapis_ore", "redstone_ore", "emerald_ore",
                "deepslate_iron_ore", "deepslate_gold_ore", "deepslate_lapis_ore", "deepslate_redstone_ore",
                "deepslate_diamond_ore")) {
            helper.m_246336_(counts.getOrDefault("minecraft:" + block, 0) > 0,
                    "Missing native Overworld resource " + block);
        }
        // Raises the bar for deepslate diamond ore from merely present to more than 30 blocks
        // across the 36 chunks.
        helper.m_246336_(counts.getOrDefault("minecraft:deepslate_diamond_ore", 0) > 30,
                "A 36-chunk sample must not regress to a handful of diamonds");
        // Uses containsKey rather than a zero count because count only adds keys for blocks it
        // actually finds.
        helper.m_246336_(!counts.containsKey("minecraft:nether_quartz_ore"),
                "Nether ores must not leak into Overworld geology");
        PocketRealmsMod.LOGGER.info("Overworld geology sample: {}", counts);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void netherUsesNativeOreHeightsAndHosts(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Uses 20256..20351 (chunks 1266..1271), which sits clear of the overworld sample ending
        // at 20095.
        RealmBounds bounds = bounds(20256, 96);
        // CAVERN replaces the FLAT terrain preset that config sets by default.
        RealmDraftConfiguration config = config("minecraft:nether_wastes", RealmCreationOptions.WorldDimensionType.NETHER)
                .withTerrain(RealmTerrainPreset.CAVERN);
        prepare(level, bounds, config, true);
        Map<String, Integer> counts = count(level, bounds);
        for (String block : List.of("netherrack", "nether_quartz_ore", "nether_gold_ore", "ancient_debris",
                "blackstone", "gravel")) {
            helper.m_246336_(counts.getOrDefault("minecraft:" + block, 0) > 0, "Missing Nether resource " + block);
        }
        helper.m_246336_(!counts.containsKey("minecraft:deepslate")
                && !counts.containsKey("minecraft:diamond_ore"), "Nether geology must not contain Overworld deposits");
        // Probes one block below y = 0 near the area's corner, eight blocks in on x and z, to
        // check that Nether terrain does not extend into negative heights.
        helper.m_246336_(level.m_8055_(new BlockPos(bounds.minX() + 8, -1, bounds.minZ() + 8)).m_60795_(),
                "Nether terrain starts at its native zero, not the Overworld's negative Y");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void netherBiomesProduceTheirNativeCaveSurfaces(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // The two arrays are parallel: expected[index] lists the surface blocks that biomes[index]
        // must produce, and one match per block is enough.
        String[] biomes = {"crimson_forest", "warped_forest", "soul_sand_valley", "basalt_deltas"};
        String[][] expected = {{"crimson_nylium"}, {"warped_nylium"}, {"soul_sand", "soul_soil"}, {"basalt", "blackstone"}};
        for (int index = 0; index < biomes.length; index++) {
            // Each biome gets a 48-block area spaced 128 apart, so index 0..3 start at 21952,
            // 22080, 22208 and 22336; for example, 21952..21999 spans chunks 1372..1374, giving
            // nine chunks per biome with no overlap.
            RealmBounds bounds = bounds(21952 + index * 128, 48);
            RealmDraftConfiguration config = config("minecraft:" + biomes[index], RealmCreationOptions.WorldDimensionType.NETHER)
                    .withTerrain(RealmTerrainPreset.CAVERN);
            // Ores are skipped here because only the cave surface blocks are checked.
            prepare(level, bounds, config, false);
            Map<String, Integer> counts = count(level, bounds);
            for (String block : expected[index]) {
                helper.m_246336_(counts.getOrDefault("minecraft:" + block, 0) > 0,
                        biomes[index] + " must have native " + block + " cave surfaces");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void endDoesNotInventOverworldOres(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // A 64-block area covers chunks 1282..1285 on each axis, 16 chunks in all.
        RealmBounds bounds = bounds(20512, 64);
        RealmDraftConfiguration config = config("minecraft:end_highlands", RealmCreationOptions.WorldDimensionType.END);
        prepare(level, bounds, config, true);
        Map<String, Integer> counts = count(level, bounds);
        helper.m_246336_(counts.getOrDefault("minecraft:end_stone", 0) > 0, "End stone must be the native host");
        // Each listed block must be absent; end stone alone is required above.
        for (String block : List.of("iron_ore", "gold_ore", "diamond_ore", "stone", "deepslate", "nether_quartz_ore")) {
            helper.m_246336_(!counts.containsKey("minecraft:" + block), "Unrelated End resource " + block);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void aetherUsesInstalledResourcesOrFailsExplicitly(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Whether the block registry holds aether:holystone decides the branch, so the test passes
        // with or without the mod but checks different behaviour.
        boolean installed = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(id("aether:holystone"));
        if (!installed) {
            // Stays false if forType returns normally or throws without the expected text; any
            // other exception type escapes the try and ends the test.
            boolean rejected = false;
            try {
                RealmBlockPalette.forType(RealmCreationOptions.WorldDimensionType.AETHER);
            } catch (IllegalStateException expected) {
                rejected = expected.getMessage().contains("Aether mod");
            }
            helper.m_246336_(rejected, "Missing Aether must not quietly substitute stone and diamond ore");
        } else {
            RealmBounds bounds = bounds(20768, 128);
            // Turns on vegetation as well as ore veins, so prepare runs the decoration stage,
            // which is where the skyroot logs checked below come from.
            RealmDraftConfiguration config = config("aether:skyroot_meadow", RealmCreationOptions.WorldDimensionType.AETHER)
                    .withTerrain(RealmTerrainPreset.SKY_ISLANDS).withFeatures(java.util.Set.of(
                            RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION));
            prepare(level, bounds, config, true);
            Map<String, Integer> counts = count(level, bounds);
            PocketRealmsMod.LOGGER.info("Aether floating-island geology sample: {}", counts);
            for (String block : List.of("holystone", "aether_grass_block", "skyroot_log", "icestone",
                    "ambrosium_ore", "zanite_ore", "gravitite_ore")) {
                helper.m_246336_(counts.getOrDefault("aether:" + block, 0) > 0,
                        "Missing Aether resource " + block);
            }
            helper.m_246336_(!counts.containsKey("minecraft:diamond_ore"), "No fake Aether fallback ores");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void oreToggleKeepsGeologyAndBoundariesAreProtected(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Uses chunks 1314..1317; ores are requested in prepare but the configuration below has an
        // empty feature set.
        RealmBounds bounds = bounds(21024, 64);
        // The empty feature set drops ORE_VEINS, so the ore stage still runs in prepare but must
        // produce no block whose id ends in _ore.
        RealmDraftConfiguration config = config("minecraft:plains", RealmCreationOptions.WorldDimensionType.OVERWORLD)
                .withFeatures(Set.of());
        prepare(level, bounds, config, true);
        Map<String, Integer> counts = count(level, bounds);
        helper.m_246336_(counts.getOrDefault("minecraft:andesite", 0) > 0,
                "Disabling ores must not remove stone variety");
        helper.m_246336_(counts.keySet().stream().noneMatch(key -> key.endsWith("_ore")),
                "The Advanced ore switch must be respected");
        // Sits one block west of the realm's minimum x, at y 20, so it is just outside the bounds
        // while its chunk may be shared with realm columns.
        BlockPos outside = new BlockPos(bounds.minX() - 1, 20, bounds.minZ() + 8);
        // Places a known block at that spot through the level itself, so later checks can tell
        // whether anything overwrote it.
        level.m_7731_(outside, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds, config.worldDimensionType(), 12_345L);
        // A write through the feature world at the outside position must return false.
        helper.m_246336_(!world
                        .m_6933_(outside, net.minecraft.world.level.block.Blocks.f_50089_.m_49966_(), 0, 0),
                "Outside writes must be refused");
        // Writes straight into the chunk section, bypassing the world's own setBlock guard.
        world.m_46865_(outside).m_183278_(
                world.m_46865_(outside).m_151564_(outside.m_123342_()))
                .m_62986_(outside.m_123341_() & 15, outside.m_123342_() & 15, outside.m_123343_() & 15,
                        net.minecraft.world.level.block.Blocks.f_49995_.m_49966_());
        // The block placed at the start must still be there, so the write through the section did
        // not reach the real level.
        helper.m_246336_(level.m_8055_(outside).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_),
                "Direct section access must not escape the realm either");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void biomeSurfaceAndStructuresUseRealRealmTerrain(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // A 128-block area covers chunks 1330..1337, 64 chunks in all; its centre column is at
        // minX + 64 = 21344 on both axes.
        RealmBounds bounds = bounds(21280, 128);
        RealmDraftConfiguration config = config("minecraft:desert", RealmCreationOptions.WorldDimensionType.OVERWORLD);
        // Ores are skipped because only the surface, the height and the structure are checked.
        prepare(level, bounds, config, false);
        int x = bounds.minX() + 64;
        int z = bounds.minZ() + 64;
        // Expects the desert surface block exactly at y 67 in the centre column.
        helper.m_246336_(level.m_8055_(new BlockPos(x, 67, z)).m_60713_(net.minecraft.world.level.block.Blocks.f_49992_),
                "Desert terrain must use native sand surface rules, not grass everywhere");
        RealmPlacementGenerator generator = new RealmPlacementGenerator(level, config, bounds);
        // The planner's surface height must be 68 in the same column, one above the surface block
        // at y 67, which shows it reads the generated terrain.
        helper.m_246336_(generator.m_214096_(x, z, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG,
                level, level.m_7726_().m_214994_()) == 68,
                "Structure planning must see actual terrain, not the backing void");
        // The record uses the same bounds for both of its bounds arguments, the seed 998_877L and
        // the GENERATING state, so structure placement treats this realm as still being built.
        PocketRealmRecord realm = new PocketRealmRecord(UUID.randomUUID(), UUID.randomUUID(), 0,
                new com.cyvitro.pocketrealms.realm.allocation.CellCoordinate(0, 0), bounds, bounds, 998_877L,
                config, RealmLifecycleState.GENERATING);
        // Placing the same structure twice simulates resuming a placement; the start count below
        // must still come out as one.
        RealmStructureGenerator.place(level, realm, id("minecraft:desert_pyramid"), 0, false);
        RealmStructureGenerator.place(level, realm, id("minecraft:desert_pyramid"), 0, false);
        boolean chest = false;
        int starts = 0;
        // Walks every chunk in the bounds, checking for any chest block entity and adding up the
        // structure starts of each chunk.
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                chest |= level.m_6325_(cx, cz).m_62954_().values().stream()
                        .anyMatch(entity -> entity instanceof net.minecraft.world.level.block.entity
                                .ChestBlockEntity);
                starts += level.m_6325_(cx, cz).m_6633_().size();
            }
        }
        helper.m_246336_(chest, "Structure placement must preserve its block entities and loot containers");
        helper.m_246336_(starts == 1, "Resuming a saved structure start must not create a second structure");
        BlockPos workstation = new BlockPos(x, 100, z);
        // This overload takes an extra false argument and is followed by finish, which is expected
        // to register the placed block with the level's point-of-interest storage.
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds, config.worldDimensionType(), 998_877L, false);
        world.m_6933_(workstation, net.minecraft.world.level.block.Blocks.f_50715_.m_49966_(), 0, 0);
        world.finish();
        helper.m_246336_(level.m_8904_().m_27177_(workstation).isPresent(),
                "Generated village workstations must be registered as points of interest");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void structureBlockEntitiesSurviveAssemblyAndReplacement(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // A 16-block area starting at 23040 lies inside a single chunk, 1440, with pos at its
        // centre column at y 80.
        RealmBounds bounds = bounds(23040, 16);
        BlockPos pos = new BlockPos(bounds.minX() + 8, 80, bounds.minZ() + 8);
        RealmFeatureWorld world = new RealmFeatureWorld(level, bounds,
                RealmCreationOptions.WorldDimensionType.OVERWORLD, 12_345L, false);
        // The block entity must exist in the feature world right after the write, before finish,
        // so template data has something to load into.
        world.m_6933_(pos, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 0, 0);
        ChestBlockEntity chest = (ChestBlockEntity) world.m_7702_(pos);
        helper.m_246336_(chest != null, "Template NBT must have a block entity to load into before finish");
        // Puts three of one item into slot 0 so that finish can be shown to keep both the same
        // instance and its contents.
        chest.m_6836_(0, new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42415_, 3));
        world.finish();
        // Compares by reference, so a block entity rebuilt during finish would fail even if it
        // held equal contents.
        helper.m_246336_(level.m_7702_(pos) == chest && chest.m_8020_(0).m_41613_() == 3,
                "Final registration must preserve the same populated block entity");
        java.util.Optional<net.minecraft.world.level.block.Block> tank =
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_6612_(
                        id("create:fluid_tank"));
        // Runs only when a block with the id create:fluid_tank is registered.
        if (tank.isPresent()) {
            world.m_6933_(pos, tank.get().m_49966_(), 0, 0);
            helper.m_246336_(world.m_7702_(pos) != null, "Create tank template must have a block entity");
            // Replaces the tank with another block and then places it again before finish, so
            // deferred registration has to cope with a block entity that was dropped and
            // recreated.
            world.m_6933_(pos, net.minecraft.world.level.block.Blocks.f_50375_.m_49966_(), 0, 0);
            world.m_6933_(pos, tank.get().m_49966_(), 0, 0);
            world.finish();
            helper.m_246336_(level.m_7702_(pos) != null && level.m_8055_(pos).m_60713_(tank.get()),
                    "Create tanks must survive deferred registration and intermediate replacement");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void advancedClimateUsesOnlySelectedNativeParameterPoints(GameTestHelper helper) {
        ServerLevel level = level(helper);
        RealmCreationOptions.WorldDimensionType type = RealmCreationOptions.WorldDimensionType.OVERWORLD;
        // Three biomes are chosen, one of them a cave biome, so the checks below can tell a
        // restricted parameter list from a full one.
        List<net.minecraft.resources.ResourceLocation> selected = List.of(
                id("minecraft:plains"), id("minecraft:desert"), id("minecraft:lush_caves"));
        RealmDraftConfiguration config = config("minecraft:plains", type)
                .withBiome(RealmBiomeMode.CLIMATE_GENERATED, selected);
        net.minecraft.world.level.biome.BiomeSource source = RealmClimateBiomes.source(level, config);
        // The source's biome set must have exactly as many entries as were selected, three here.
        helper.m_246336_(source.m_207840_().size() == selected.size(),
                "Advanced climate mode must restrict parameter points, not fall back to random biome stripes");
        net.minecraft.world.level.biome.Climate.Sampler sampler = RealmGenerationContext.randomState(
                level, type, 12_345L).m_224579_();
        // Samples 17 x values (-128..128 step 16) by 10 y values (-16..56 step 8) at a fixed third
        // coordinate of 42, 170 lookups in all; each resolved biome id must be one of the three
        // selected.
        for (int x = -128; x <= 128; x += 16) {
            for (int y = -16; y < 64; y += 8) {
                net.minecraft.resources.ResourceLocation biome = source.m_203407_(x, y, 42, sampler)
                        .m_203543_().orElseThrow().m_135782_();
                helper.m_246336_(selected.contains(biome), "Advanced climate sampled an unselected biome");
            }
        }
        // The Aether part runs only when the mod's holystone block is registered, and then expects
        // exactly the two chosen biomes.
        if (net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(id("aether:holystone"))) {
            RealmDraftConfiguration aether = config("aether:skyroot_meadow", RealmCreationOptions.WorldDimensionType.AETHER)
                    .withBiome(RealmBiomeMode.CLIMATE_GENERATED, List.of(
                            id("aether:skyroot_meadow"), id("aether:skyroot_grove")));
            helper.m_246336_(RealmClimateBiomes.source(level, aether).m_207840_().size() == 2,
                    "Inline modded climate parameter lists must also honor the selected palette");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void basicClimatePreservesNativeBiomesAtEveryHeight(GameTestHelper helper) {
        ServerLevel level = level(helper);
        // Each world type is checked in turn; the Aether type is skipped when its blocks are not
        // registered.
        for (RealmCreationOptions.WorldDimensionType type : RealmCreationOptions.WorldDimensionType.values()) {
            if (type == RealmCreationOptions.WorldDimensionType.AETHER
                    && !net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(
                    id("aether:holystone"))) {
                continue;
            }
            // Rolls a basic configuration for this type with the same seed that builds the sampler
            // and the applicator input, so all three agree.
            RealmDraftConfiguration config = RealmBasicGenerator.roll(level.m_7654_(),
                    RealmDraftConfiguration.defaults(id("minecraft:plains")).withWorldDimensionType(type),
                    12_345L);
            net.minecraft.world.level.biome.BiomeSource source = RealmWorldTypes.generator(level, type)
                    .m_62218_();
            net.minecraft.world.level.biome.Climate.Sampler sampler = RealmGenerationContext.randomState(
                    level, type, 12_345L).m_224579_();
            // Gives each type its own chunk two chunks apart on x, at z -1352, so types don't
            // overwrite each other's biomes.
            int cx = 1352 + type.ordinal() * 2;
            int cz = -1352;
            net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(cx, cz);
            RealmBiomeApplicator.apply(level, chunk, config, 12_345L);
            // A chunk holds 4 × 4 quart columns, so cx << 2 through cx << 2 + 3 covers it on x,
            // and the same on z.
            for (int x = cx << 2; x < (cx << 2) + 4; x++) {
                for (int z = cz << 2; z < (cz << 2) + 4; z++) {
                    // Both height limits are shifted right by 2 into quart units, so every quart
                    // from the bottom of the level to the top is compared with the native source's
                    // biome.
                    for (int y = level.m_141937_() >> 2; y < level.m_151558_() >> 2; y++) {
                        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> expected =
                                source.m_203407_(x, y, z, sampler);
                        helper.m_246336_(chunk.m_203495_(x, y, z).equals(expected),
                                "Basic must preserve the native " + type + " biome at quart height " + y);
                    }
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 800)
    public static void basicRollsStayCompatibleAndInheritLiveServerRules(GameTestHelper helper) {
        ServerLevel level = level(helper);
        MinecraftServer server = level.m_7654_();
        for (RealmCreationOptions.WorldDimensionType type : RealmCreationOptions.WorldDimensionType.values()) {
            if (type == RealmCreationOptions.WorldDimensionType.AETHER
                    && !net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(
                    id("aether:holystone"))) {
                continue;
            }
            // Fixes size, type and an empty rule set on the input, so every property that a basic
            // roll must keep can be checked after rolling.
            RealmDraftConfiguration input = RealmDraftConfiguration.defaults(id("minecraft:plains"))
                    .withWorldDimensionType(type)
                    .withSize(com.cyvitro.pocketrealms.creation.RealmSizeTier.COMPACT, 256, 256)
                    .withGameplayRules(java.util.Set.of());
            java.util.Set<String> rolls = new java.util.HashSet<>();
            // Sixteen seeds, each rolled twice; the two results must be equal, and each seed's
            // configuration hash goes into a set.
            for (long seed = 0; seed < 16; seed++) {
                RealmDraftConfiguration rolled = RealmBasicGenerator.roll(server, input, seed);
                helper.m_246336_(rolled.equals(RealmBasicGenerator.roll(server, input, seed)),
                        "Rolls must be reproducible from their seed");
                helper.m_246336_(rolled.creationMode() == com.cyvitro.pocketrealms.creation
                        .RealmCreationMode.BASIC && rolled.worldDimensionType() == type && rolled.width() == 256,
                        "Basic must preserve the requested size and world type");
                // The rolled rules must equal the rules inherited from the server level that this
                // world type copies, even though the input's rule set was empty.
                helper.m_246336_(rolled.gameplayRules().equals(RealmRulePolicy.inherited(
                        com.cyvitro.pocketrealms.creation.RealmWorldTypes.sourceLevel(server, type))),
                        "Basic must copy server rules, never randomize them");
                helper.m_246336_(rolled.features().contains(RealmWorldFeature.ORE_VEINS),
                        "Basic must retain native resource generation");
                // Each rolled biome is looked up in the live biome registry and must match the
                // world type being rolled.
                for (net.minecraft.resources.ResourceLocation biome : rolled.biomes()) {
                    helper.m_246336_(com.cyvitro.pocketrealms.creation.RealmWorldTypes.matches(
                            level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_)
                                    .m_246971_(net.minecraft.resources.ResourceKey.m_135785_(
                                            net.minecraft.core.registries.Registries.f_256952_, biome)), type),
                            "Basic biome is incompatible with " + type);
                }
                rolls.add(RealmConfigurationCodec.hash(rolled));
            }
            // At least two distinct hashes out of the 16 rolls are required, so a roll that
            // ignores its seed fails.
            helper.m_246336_(rolls.size() > 1, "Basic configurations must actually vary for " + type);
        }
        ServerLevel source = server.m_129783_();
        // Keeps the gamerule's current value so the finally block can put it back even if a check
        // throws.
        boolean original = source.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46122_);
        try {
            RealmDraftConfiguration basic = RealmBasicGenerator.roll(server,
                    RealmDraftConfiguration.defaults(id("minecraft:plains")), 321L);
            // The advanced copy sets FALL_DAMAGE explicitly, while the basic one keeps following
            // the server's rules.
            RealmDraftConfiguration advanced = basic.withCreationMode(
                    com.cyvitro.pocketrealms.creation.RealmCreationMode.ADVANCED)
                    .withGameplayRules(java.util.Set.of(
                            RealmCreationOptions.GameplayRule.FALL_DAMAGE));
            ((net.minecraft.world.level.GameRules.BooleanValue) source.m_46469_().m_46170_(
                    net.minecraft.world.level.GameRules.f_46122_)).m_46246_(false, server);
            helper.m_246336_(!RealmRulePolicy.effective(level, basic).contains(
                    RealmCreationOptions.GameplayRule.FALL_DAMAGE),
                    "Basic must follow later server gamerule changes");
            helper.m_246336_(RealmRulePolicy.effective(level, advanced).contains(
                    RealmCreationOptions.GameplayRule.FALL_DAMAGE),
                    "Advanced must retain its explicit override");
        } finally {
            ((net.minecraft.world.level.GameRules.BooleanValue) source.m_46469_().m_46170_(
                    net.minecraft.world.level.GameRules.f_46122_)).m_46246_(original, server);
        }
        helper.m_177412_();
    }

    /**
     * Starts every test from FLAT terrain with ore veins as the only feature; callers change
     * terrain, features or biome mode with the with... methods.
     */
    private static RealmDraftConfiguration config(String biome, RealmCreationOptions.WorldDimensionType type) {
        return RealmDraftConfiguration.defaults(id(biome)).withWorldDimensionType(type)
                .withTerrain(RealmTerrainPreset.FLAT).withFeatures(Set.of(RealmWorldFeature.ORE_VEINS));
    }

    private static void prepare(ServerLevel level, RealmBounds bounds, RealmDraftConfiguration config,
            boolean ores) {
        // The transaction carries the configuration, full pregeneration mode and seed 12_345L that
        // the terrain stage reads.
        RealmCreationTransaction transaction = new RealmCreationTransaction(UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), config, RealmGenerationMode.FULL_PREGENERATION, 0L, 12_345L);
        // Each stage runs over every chunk in the bounds before the next stage starts, in this
        // order: terrain, carvers, surface, ores, decoration.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                LevelChunk chunk = level.m_6325_(x, z);
                // Replaces two of the chunk's maps with empty ones before terrain generation, so
                // state left from earlier use of the same chunk does not carry over.
                chunk.m_8040_(new HashMap<>());
                chunk.m_62737_(new HashMap<>());
                RealmLegacyTerrainFixture.generate(level, transaction, bounds, x, z);
            }
        }
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                RealmCarverGenerator.carve(level.m_6325_(x, z), config, bounds, 12_345L, x, z);
            }
        }
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                RealmSurfaceGenerator.apply(level, level.m_6325_(x, z), config, bounds, 12_345L, x, z);
            }
        }
        // The ores flag skips the ore stage entirely; whether ore veins are enabled is left to
        // RealmOreGenerator to read from the config.
        if (ores) {
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
                for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                    RealmOreGenerator.apply(level, level.m_6325_(x, z), config, bounds, 12_345L, x, z);
                }
            }
        }
        // Decoration runs only when the configuration enables VEGETATION, which among these tests
        // is the Aether case.
        if (config.features().contains(RealmWorldFeature.VEGETATION)) {
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
                for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                    RealmDecorationGenerator.apply(level, level.m_6325_(x, z), config, bounds, 12_345L, x, z);
                }
            }
        }
    }

    /**
     * Scans every block position in the bounds, full height -64..319; a 96 × 96 area is 96 × 96 ×
     * 384 = 3,538,944 lookups.
     */
    private static Map<String, Integer> count(ServerLevel level, RealmBounds bounds) {
        // A TreeMap keeps ids sorted, so the logged samples list blocks in a steady order.
        Map<String, Integer> counts = new TreeMap<>();
        // One mutable position is reused for every lookup instead of creating a new position each
        // time.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                    // Only states that fail this check are added, so the map has keys just for
                    // blocks it actually found, which is what the containsKey checks rely on.
                    if (!state.m_60795_()) {
                        // Counts by registry id string, such as minecraft:andesite, adding 1 for
                        // each matching position.
                        counts.merge(net.minecraft.core.registries.BuiltInRegistries.f_256975_
                                .m_7981_(state.m_60734_()).toString(), 1, Integer::sum);
                    }
                }
            }
        }
        return counts;
    }

    private static RealmBounds bounds(int start, int size) {
        // Builds a square with inclusive corners from start to start + size - 1 on x and z, and
        // the full height from -64 to 319; bounds(20000, 96) gives 20000..20095.
        return new RealmBounds(start, -64, start, start + size - 1, 319, start + size - 1);
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.m_135820_(value);
    }

    // Prefers the pocket dimension, falling back to the test's own level when it is not loaded.
    private static ServerLevel level(GameTestHelper helper) {
        // When the server has no pocket dimension loaded, the lookup returns null and the test's
        // own level is used.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(PocketRealmDimensions.POCKET_SPACE);
        return level == null ? helper.m_177100_() : level;
    }

    private RealmGeologyGameTests() {
    }
}
