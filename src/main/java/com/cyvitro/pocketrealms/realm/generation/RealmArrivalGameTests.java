/*
 * Game tests that generate realm terrain in the loaded pocket-space dimension and check where
 * RealmArrivalBuilder.prepareEntry places the arrival. Most tests build a configuration from
 * defaults() and run prepareArea, which applies the legacy terrain fixture, then carvers, then
 * surface generation over a square of chunks. They then resolve an arrival for a throwaway
 * PocketRealmRecord and assert on the safe position. assertSurfaceArrival holds the shared
 * open-air checks, while the cavern tests inspect the roof row at terrainMaxY instead. All tests
 * share one level, and boundsAt regions are 256 blocks wide with chunk offsets stepping by 16, so
 * neighbouring test regions abut without overlapping.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.CellCoordinate;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalBuilder;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.arrival.RealmSafePositionResolver;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verifies the finished surface path, not merely the underlying terrain source column. */
@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmArrivalGameTests {
    private RealmArrivalGameTests() {}

    /**
     * Regression seed with water above caves at the realm's center; the arrival must still
     * land on the surface above the water.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 400)
    public static void normalOverworldDoesNotEnterACaveBeneathWater(GameTestHelper helper) {
        ServerLevel level = testLevel(helper);
        // A 512-block square matching the STANDARD size below; center() resolves it to x -1057, z
        // 5663, since floorDiv(-2113, 2) rounds down to -1057.
        RealmBounds bounds = new RealmBounds(-1312, -64, 5408, -801, 319, 5919);
        long seed = -1_199_082_959_882_877_662L;
        RealmDraftConfiguration config =
            defaults().withSize(RealmSizeTier.STANDARD, 512, 512);
        // Radius 3 generates a 7x7 square of 49 chunks around the bounds center.
        prepareArea(level, bounds, config, seed, 3);
        BlockPos centre = center(bounds, 63);
        // Precondition on the seed itself: if the center at y 63 ever stops being water, the test
        // fails here instead of passing without exercising the water-over-caves case.
        helper.m_246336_(level.m_6425_(centre).m_205070_(FluidTags.f_13131_),
            "Regression seed must have water above the caves at its center");
        assertSurfaceArrival(helper, level, bounds, config, seed);
        // Reached only when no assertion above has thrown.
        helper.m_177412_();
    }

    /** A normal open world whose authored surface is below sea level still enters above water. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 400)
    public static void oceanArrivalBuildsAnOpenAirPlatform(GameTestHelper helper) {
        ServerLevel level = testLevel(helper);
        // Chunk 96 puts the block center at 1536, so x and z each span 1408..1663.
        RealmBounds bounds = boundsAt(96);
        RealmDraftConfiguration config = defaults().withTerrain(RealmTerrainPreset.OCEAN_WORLD);
        prepareArea(level, bounds, config, 12_345L, 3);
        assertSurfaceArrival(helper, level, bounds, config, 12_345L);
        helper.m_177412_();
    }

    /**
     * Cavern terrain and normal Nether terrain keep their ceilings above a safe arrival.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 400)
    public static void enclosedArrivalsAreReservedForCavernTerrain(GameTestHelper helper) {
        ServerLevel level = testLevel(helper);
        // Pass 0 uses the Cavern preset and pass 1 the Nether world type, at chunks 112 and 128
        // respectively.
        for (int i = 0; i < 2; i++) {
            RealmBounds bounds = boundsAt(112 + i * 16);
            RealmDraftConfiguration config = i == 0 ? defaults()
                .withTerrain(RealmTerrainPreset.CAVERN)
                : defaults().withWorldDimensionType(RealmCreationOptions.WorldDimensionType.NETHER);
            // A 3x3 chunk square is enough here, because only the arrival block and the roof
            // directly above it are inspected.
            prepareArea(level, bounds, config, 12_345L, 1);
            RealmArrivalData arrival =
                RealmArrivalBuilder.prepareEntry(level, realm(bounds, config, 12_345L));
            // These arrivals skip assertSurfaceArrival, because its open-column checks would fail
            // under an intended ceiling, so only isSafe and the roof are checked.
            helper.m_246336_(RealmSafePositionResolver.isSafe(level, arrival.safePosition()),
                "Cavern arrival must remain supported, dry and clear");
            // Looks at the single block at terrainMaxY above the arrival column; anything other
            // than air counts as a retained ceiling.
            helper.m_246336_(!level.m_8055_(new BlockPos(arrival.safePosition().m_123341_(),
                    RealmWorldTypes.terrainMaxY(config.worldDimensionType()),
                    arrival.safePosition().m_123343_())).m_60795_(),
                "Explicit cavern and normal Nether terrain must retain their ceilings");
        }
        helper.m_177412_();
    }

    /**
     * Open presets must retain open-air arrivals even on supported non-Overworld geometries.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 400)
    public static void openPresetArrivalsStayOpenForOtherWorldTypes(GameTestHelper helper) {
        ServerLevel level = testLevel(helper);
        RealmBounds bounds = boundsAt(144);
        // All four configurations regenerate the same bounds at chunk 144 in turn, each pass
        // writing over the terrain left by the previous one.
        for (RealmDraftConfiguration config : List.of(
                defaults().withWorldDimensionType(RealmCreationOptions.WorldDimensionType.NETHER)
                    .withTerrain(RealmTerrainPreset.FLAT),
                defaults().withWorldDimensionType(RealmCreationOptions.WorldDimensionType.END),
                defaults().withWorldDimensionType(RealmCreationOptions.WorldDimensionType.AETHER),
                defaults().withTerrain(RealmTerrainPreset.VOID).withFeatures(Set.of()))) {
            // Without the holystone block registered, RealmBlockPalette.required would throw for
            // the Aether palette, so that case is skipped.
            if (config.worldDimensionType() == RealmCreationOptions.WorldDimensionType.AETHER
                    && !aetherAvailable()) {
                continue;
            }
            prepareArea(level, bounds, config, 12_345L, 3);
            assertSurfaceArrival(helper, level, bounds, config, 12_345L);
        }
        helper.m_177412_();
    }

    /**
     * With caves enabled, only Cavern terrain and normal Nether terrain get a bedrock ceiling.
     * Every world type and preset is scanned across legacy terrain and actual carver output.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177042_ = 400)
    public static void worldTypesAndPresetsDoNotAllProduceCaverns(GameTestHelper helper) {
        ServerLevel level = testLevel(helper);
        // Gives each type/preset pair its own region: chunk = 160 + 16 * index, so the first pair
        // uses chunk 160, the second 176, and so on.
        int index = 0;
        for (RealmCreationOptions.WorldDimensionType type
                : RealmCreationOptions.WorldDimensionType.values()) {
            if (type == RealmCreationOptions.WorldDimensionType.AETHER && !aetherAvailable()) {
                continue;
            }
            for (RealmTerrainPreset preset : RealmTerrainPreset.values()) {
                int chunk = 160 + index++ * 16;
                RealmBounds bounds = boundsAt(chunk);
                RealmDraftConfiguration config = defaults().withWorldDimensionType(type)
                    .withTerrain(preset).withFeatures(Set.of(RealmWorldFeature.CAVES));
                RealmCreationTransaction transaction = transaction(config, 12_345L);
                // Only the single chunk (chunk, chunk) is generated and carved, with no surface
                // pass, so the roof row reflects terrain plus carver output alone.
                RealmLegacyTerrainFixture.generate(level, transaction, bounds, chunk, chunk);
                RealmCarverGenerator.carve(level.m_6325_(chunk, chunk), config, bounds, 12_345L,
                    chunk, chunk);
                // Because && binds tighter than ||, this means CAVERN under any world type, or
                // NORMAL only under the Nether type.
                boolean expected = preset == RealmTerrainPreset.CAVERN
                    || preset == RealmTerrainPreset.NORMAL
                        && type == RealmCreationOptions.WorldDimensionType.NETHER;
                String label = type + "/" + preset;
                // chunk << 4 is the chunk's first block coordinate, so the two loops cover all 256
                // columns of that chunk.
                for (int x = chunk << 4; x < (chunk << 4) + 16; x++) {
                    for (int z = chunk << 4; z < (chunk << 4) + 16; z++) {
                        int roof = RealmWorldTypes.terrainMaxY(type);
                        // Compared with ==, so a roof block where none is expected fails just as a
                        // missing one does.
                        helper.m_246336_(
                            level.m_8055_(new BlockPos(x, roof, z)).m_60713_(Blocks.f_50752_)
                                    == expected, label + " must use only its selected ceiling policy");
                        if (!expected) {
                            // For open policies the block just under the roof must also be air, so
                            // a ceiling one block lower still fails.
                            helper.m_246336_(level.m_8055_(new BlockPos(x, roof - 1, z)).m_60795_(),
                                label + " must be open above its terrain even with caves enabled");
                        }
                    }
                }
            }
        }
        helper.m_177412_();
    }

    /** Query the arrival of a prepared realm and check it is open, dry and stable on revisit. */
    private static void assertSurfaceArrival(GameTestHelper helper, ServerLevel level,
            RealmBounds bounds, RealmDraftConfiguration config, long seed) {
        // The fresh record has no stored arrival, so this first prepareEntry call must resolve and
        // build a new one.
        PocketRealmRecord realm = realm(bounds, config, seed);
        RealmArrivalData arrival = RealmArrivalBuilder.prepareEntry(level, realm);
        BlockPos safe = arrival.safePosition();
        // Strictly above y 63: an arrival at 63 or lower counts as underwater or buried.
        helper.m_246336_(safe.m_123342_() > 63, config.terrainPreset()
            + " arrival must be above the water, not in a buried cave; found " + safe);
        helper.m_246336_(RealmSafePositionResolver.isSafe(level, safe), "Arrival platform must be safe");
        // The platform is checked as an 11x11 square around the arrival, radius 5.
        int radius = 5;
        // Checking the two opposite corners of the box covers its whole volume, from the floor at
        // y - 1 up to y + 3, four blocks of headroom.
        helper.m_246336_(bounds.contains(safe.m_123341_() - radius, safe.m_123342_() - 1,
            safe.m_123343_() - radius)
            && bounds.contains(safe.m_123341_() + radius, safe.m_123342_() + 4 - 1,
                safe.m_123343_() + radius),
            "The whole arrival platform must fit within the realm");
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Every column of the 11x11 square must be fluid-free at the arrival's own height,
                // not just the center.
                helper.m_246336_(level.m_6425_(safe.m_7918_(dx, 0, dz)).m_76178_(),
                    "The full platform must be above surrounding fluid");
                // From y + 4 to the top of the realm, each platform column must be pure air.
                for (int y = safe.m_123342_() + 4; y <= bounds.maxY(); y++) {
                    helper.m_246336_(level.m_8055_(new BlockPos(safe.m_123341_() + dx, y,
                        safe.m_123343_() + dz)).m_60795_(), "No part of a surface arrival may be buried beneath terrain");
                }
            }
        }
        // The center column is also checked from the arrival height itself, which covers the
        // headroom rows the loop above starts past.
        for (int y = safe.m_123342_(); y <= bounds.maxY(); y++) {
            helper.m_246336_(level.m_8055_(new BlockPos(safe.m_123341_(), y,
                safe.m_123343_())).m_60795_(), "Surface arrival must not have terrain overhead");
        }
        // Revisits must not reroll or rebuild an already chosen destination.
        realm.setArrivalData(arrival);
        // The second call sees the stored arrival and must return an equal value; a rerolled
        // position or rebuilt data would fail the equality.
        helper.m_246336_(RealmArrivalBuilder.prepareEntry(level, realm).equals(arrival),
            "Revisiting an existing arrival must not relocate it or regenerate the terrain");
    }

    private static void prepareArea(ServerLevel level, RealmBounds bounds,
            RealmDraftConfiguration config, long seed, int chunkRadius) {
        // Only x and z of this center matter; floorDiv keeps negative coordinates in the correct
        // chunk, e.g. x -1057 maps to chunk -67, not -66.
        BlockPos center = center(bounds, 64);
        int cx = Math.floorDiv(center.m_123341_(), 16);
        int cz = Math.floorDiv(center.m_123343_(), 16);
        // One transaction is shared by every chunk in the square, so all chunks generate from the
        // same configuration and seed.
        RealmCreationTransaction transaction = transaction(config, seed);
        for (int x = cx - chunkRadius; x <= cx + chunkRadius; x++) {
            for (int z = cz - chunkRadius; z <= cz + chunkRadius; z++) {
                // Per chunk the order is terrain, then carvers, then surface, so the surface pass
                // works on already carved terrain.
                RealmLegacyTerrainFixture.generate(level, transaction, bounds, x, z);
                RealmCarverGenerator.carve(level.m_6325_(x, z), config, bounds, seed, x, z);
                RealmSurfaceGenerator.apply(level, level.m_6325_(x, z), config, bounds, seed, x, z);
            }
        }
    }

    private static PocketRealmRecord realm(RealmBounds bounds, RealmDraftConfiguration config, long seed) {
        // Fresh random ids, cell (0, 0) and the same bounds passed twice, in the GENERATING state.
        return new PocketRealmRecord(UUID.randomUUID(), UUID.randomUUID(), 0,
            new CellCoordinate(0, 0), bounds, bounds, seed, config, RealmLifecycleState.GENERATING);
    }

    private static RealmCreationTransaction transaction(RealmDraftConfiguration config, long seed) {
        return new RealmCreationTransaction(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
            config, RealmGenerationMode.FULL_PREGENERATION, 0L, seed);
    }

    private static RealmDraftConfiguration defaults() {
        // COMPACT 256x256 matches the 256-block width produced by boundsAt.
        return RealmDraftConfiguration.defaults(ResourceLocation.fromNamespaceAndPath("minecraft", "plains"))
            .withSize(RealmSizeTier.COMPACT, 256, 256);
    }

    private static RealmBounds boundsAt(int chunk) {
        int center = chunk << 4;
        // Spans 256 blocks on x and z (center - 128 to center + 127) and the full y range
        // -64..319.
        return new RealmBounds(center - 128, -64, center - 128, center + 127, 319, center + 127);
    }

    private static BlockPos center(RealmBounds bounds, int y) {
        return new BlockPos(Math.floorDiv(bounds.minX() + bounds.maxX(), 2), y,
            Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2));
    }

    private static ServerLevel testLevel(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_().m_7654_()
            .m_129880_(PocketRealmDimensions.POCKET_SPACE);
        // Fails the test with a clear message before any caller uses a null level.
        helper.m_246336_(level != null, "Pocket-space dimension must be loaded");
        return level;
    }

    private static boolean aetherAvailable() {
        // The Aether is treated as available exactly when this one block id is registered.
        return BuiltInRegistries.f_256975_.m_7804_(
            ResourceLocation.m_135820_("aether:holystone"));
    }
}
