/*
 * Game tests that drive the realm generation steps directly in the pocket-space dimension and
 * check the blocks and biomes they leave. Each test fetches that dimension from the test server
 * and builds a draft configuration and a creation transaction with seed 12345. It then lays base
 * terrain with RealmLegacyTerrainFixture and runs the carver, structure or decoration generator on
 * it. The decoration tests share helpers that lay flat terrain over a 3×3 chunk area and scan that
 * area for placed blocks.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.CellCoordinate;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmGenerationGameTests {
    private RealmGenerationGameTests() {
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty",
            m_177042_ = 200)
    public static void netherCavernIsBoundedCarvedAndBiomed(GameTestHelper helper) {
        // The template only hosts the test; all generation happens in the pocket-space level
        // looked up from the same server.
        ServerLevel level = helper.m_177100_().m_7654_()
                .m_129880_(PocketRealmDimensions.POCKET_SPACE);
        helper.m_246336_(level != null, "Pocket-space dimension must be loaded");
        // Covers 256×256 blocks centred on the origin (chunks -8..7) at full height -64..319,
        // matching the 256, 256 size given in the configuration.
        RealmBounds bounds = new RealmBounds(-128, -64, -128, 127, 319, 127);
        ResourceLocation netherWastes = ResourceLocation.fromNamespaceAndPath("minecraft",
                "nether_wastes");
        ResourceLocation mineshaft = ResourceLocation.fromNamespaceAndPath("minecraft",
                "mineshaft");
        // Mineshaft is the only selected structure, and the test later expects it to be left out
        // rather than placed.
        RealmDraftConfiguration configuration = new RealmDraftConfiguration(
                RealmCreationOptions.WorldDimensionType.NETHER, RealmSizeTier.COMPACT,
                256, 256,
                RealmBiomeMode.SINGLE_BIOME, List.of(netherWastes),
                RealmTerrainPreset.CAVERN,
                EnumSet.of(RealmWorldFeature.CAVES, RealmWorldFeature.AQUIFERS,
                        RealmWorldFeature.ORE_VEINS),
                Set.of(mineshaft), RealmCreationOptions.TimeMode.FIXED_NIGHT,
                RealmCreationOptions.SkyMode.ENCLOSED_CAVERN, false, Set.of());
        // Seed 12345 is reused for carving and for the realm record, so every step sees the same
        // seed.
        RealmCreationTransaction transaction = new RealmCreationTransaction(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), configuration,
                RealmGenerationMode.FULL_PREGENERATION, 0L, 12345L);
        // Only chunk (0, 0) is laid down, and every later check reads a position inside it.
        RealmLegacyTerrainFixture.generate(level, transaction, bounds, 0, 0);
        // Reads y=16 before carving, so the carver cannot yet have altered this block.
        helper.m_246336_(level.m_8055_(new BlockPos(0, 16, 0)).m_60713_(Blocks.f_50134_),
                "Cavern base must use the Nether material family before carving");
        RealmCarverGenerator.carve(level.m_6325_(0, 0), configuration, bounds, 12345L, 0, 0);
        helper.m_246336_(level.m_8055_(new BlockPos(0, 64, 0)).m_60795_(),
                "Cavern center chamber must be traversable");
        // Position (8, 64, 8) lies in chunk (0, 0); orElseThrow fails the test if the biome holder
        // has no key.
        ResourceLocation actualBiome = level
                .m_204166_(new BlockPos(8, 64, 8)).m_203543_().orElseThrow()
                .m_135782_();
        helper.m_246336_(actualBiome.equals(netherWastes),
                "Selected biome must be written to the chunk (found " + actualBiome + ")");
        // Builds a record in the GENERATING state, with the test bounds passed for both bounds
        // arguments and the same seed.
        PocketRealmRecord realm = new PocketRealmRecord(UUID.randomUUID(),
                UUID.randomUUID(), 0, new CellCoordinate(0, 0), bounds, bounds, 12345L,
                configuration, RealmLifecycleState.GENERATING);
        RealmStructureGenerator.place(level, realm, mineshaft, 0, false);
        // Reaching this check already shows that place did not throw. The check then requires that
        // no structure start in chunk (0, 0) satisfies StructureStart::m_73603_.
        helper.m_246336_(level.m_6325_(0, 0).m_6633_().values().stream()
                .noneMatch(StructureStart::m_73603_),
                "An ineligible structure must be omitted without failing generation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty",
            m_177042_ = 200)
    public static void overworldDecorationHonorsSelectionAndBiomeContext(GameTestHelper helper) {
        ServerLevel level = decorationLevel(helper);
        // Chunk 32 starts at block 512, giving bounds 384..639. The forest test uses chunk 64
        // (bounds 896..1151), so the two tests never share terrain.
        int centerChunk = 32;
        RealmBounds bounds = decorationBounds(centerChunk);
        RealmDraftConfiguration configuration = prepareDecorationTerrain(
                level, bounds, centerChunk, "sunflower_plains");
        // Confirms that the biome's feature lists include glow_lichen before decorating, so the
        // test really exercises that feature.
        helper.m_246336_(level
                .m_204166_(new BlockPos((centerChunk << 4) + 8, 68, (centerChunk << 4) + 8))
                .m_203334_().m_47536_().m_47818_().stream()
                .flatMap(holders -> holders.m_203614_())
                .anyMatch(holder -> holder.m_203543_().map(key -> key.m_135782_().toString())
                        .orElse("").equals("minecraft:glow_lichen")),
                "Regression biome must include the glow_lichen feature that previously crashed creation");
        // Runs with the empty feature set from prepareDecorationTerrain. This run must come before
        // the vegetation run, whose blocks would otherwise make the bare check fail.
        RealmDecorationGenerator.apply(level, level.m_6325_(centerChunk, centerChunk),
                configuration, bounds, 12345L, centerChunk, centerChunk);
        helper.m_246336_(!hasSurfaceDecoration(level, centerChunk, false),
                "Disabling decoration must leave the flat surface bare");
        // Uses the same chunk and seed; only the feature set changes.
        RealmDecorationGenerator.apply(level, level.m_6325_(centerChunk, centerChunk),
                configuration.withFeatures(Set.of(RealmWorldFeature.VEGETATION)), bounds,
                12345L, centerChunk, centerChunk);
        helper.m_246336_(hasSurfaceDecoration(level, centerChunk, false),
                "Selected vegetation must actually place blocks, not just avoid throwing");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty",
            m_177042_ = 200)
    public static void forestDecorationPlacesSelectedTrees(GameTestHelper helper) {
        ServerLevel level = decorationLevel(helper);
        int centerChunk = 64;
        RealmBounds bounds = decorationBounds(centerChunk);
        // Enables only LARGE_TREES, and the check below looks for log-tagged blocks rather than
        // any block.
        RealmDraftConfiguration configuration = prepareDecorationTerrain(
                level, bounds, centerChunk, "forest").withFeatures(
                Set.of(RealmWorldFeature.LARGE_TREES));
        RealmDecorationGenerator.apply(level, level.m_6325_(centerChunk, centerChunk),
                configuration, bounds, 12345L, centerChunk, centerChunk);
        helper.m_246336_(hasSurfaceDecoration(level, centerChunk, true),
                "Selected forest trees must pass the biome filter and place logs");
        helper.m_177412_();
    }

    private static ServerLevel decorationLevel(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_().m_7654_()
                .m_129880_(PocketRealmDimensions.POCKET_SPACE);
        helper.m_246336_(level != null, "Pocket-space dimension must be loaded");
        return level;
    }

    private static RealmBounds decorationBounds(int centerChunk) {
        // Spans 16 chunks per axis: centre chunk 32 maps to block 512, giving x and z 384..639.
        int center = centerChunk << 4;
        return new RealmBounds(center - 128, -64, center - 128, center + 127, 319,
                center + 127);
    }

    private static RealmDraftConfiguration prepareDecorationTerrain(ServerLevel level,
            RealmBounds bounds, int centerChunk, String biomePath) {
        // Flat terrain with no features, so any block found above it afterwards can only have come
        // from decoration.
        RealmDraftConfiguration configuration = RealmDraftConfiguration
                .defaults(ResourceLocation.fromNamespaceAndPath("minecraft", biomePath))
                .withSize(RealmSizeTier.COMPACT, 256, 256)
                .withTerrain(RealmTerrainPreset.FLAT)
                .withFeatures(Set.of());
        RealmCreationTransaction transaction = new RealmCreationTransaction(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), configuration,
                RealmGenerationMode.FULL_PREGENERATION, 0L, 12345L);
        // Generates terrain for the center chunk and its eight neighbours.
        for (int x = centerChunk - 1; x <= centerChunk + 1; x++) {
            for (int z = centerChunk - 1; z <= centerChunk + 1; z++) {
                // This 3×3 chunk area is the same area hasSurfaceDecoration scans.
                RealmLegacyTerrainFixture.generate(level, transaction, bounds, x, z);
            }
        }
        return configuration;
    }

    /**
     * Scans the 3x3 chunk area around the center between y=68 and y=100 for
     * logs, or for any non-air block when {@code logsOnly} is false.
     */
    private static boolean hasSurfaceDecoration(ServerLevel level, int centerChunk,
            boolean logsOnly) {
        // A single mutable position is reused for every lookup.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For centre chunk 32 the scan covers blocks 496..543 on both axes, three chunks wide.
        int min = (centerChunk - 1) << 4;
        int max = ((centerChunk + 1) << 4) + 15;
        for (int x = min; x <= max; x++) {
            for (int z = min; z <= max; z++) {
                for (int y = 68; y <= 100; y++) {
                    BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                    if (logsOnly ? state.m_204336_(BlockTags.f_13106_) : !state.m_60795_()) {
                        // Returns at the first match, and returns false only after checking all
                        // 48×48×33 positions.
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
