/*
 * Two game tests exercise realm chunk handling in the pocket-space level. The first writes a lamp
 * and a roof through RealmFeatureWorld. It also writes a second lamp straight into a chunk section
 * inside a feature world that then throws. It checks block and sky light, then removes everything,
 * checks the light has cleared and the section is empty, and finally releases the job's tickets.
 * The second checks that a request for an unloaded window records 16 tickets and throws Pending,
 * and that placement rejects an unprepared chunk. It also checks that RealmGenerationService.stop
 * drops every ticket for the job. Both wait through ready, which fails its check while chunks are
 * still pending.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for lighting after feature-world and direct section writes, a rolled-back feature, and
 * emitter and roof removal; and for chunk requests that yield and are released on server stop.
 */
@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmLightingGameTests {
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "realm_lighting", m_177042_ = 10000)
    public static void rawSectionsUpdateBlockAndSkyLightWithoutWorldgenRelighting(GameTestHelper helper) {
        ServerLevel level = level(helper);
        UUID job = UUID.randomUUID();
        // X and Z run from 28672 to 28719, which is chunks 1792 to 1794: a 3 by 3 window centred
        // on the lamp's chunk, matching radius 1 in ready.
        RealmBounds bounds = new RealmBounds(28672, -64, 28672, 28719, 319, 28719);
        // Both the lamp and the raw-write lamp lie in chunk 1793,1793.
        BlockPos lamp = new BlockPos(28696, 244, 28696);
        // A second emitter 4 blocks from the lamp, in the same chunk, that is written only by a
        // direct section write.
        BlockPos rawLamp = lamp.m_122020_(4);
        ChunkPos center = new ChunkPos(lamp);
        // Waits until the 3 by 3 window is ready and checks the lamp's section starts empty, then
        // passes 10 ticks before any block is written.
        helper.m_177425_().m_177552_(() -> ready(helper, level, job, bounds, center, 1))
            .m_177562_(() -> helper.m_246336_(level.m_7726_().m_7131_(center.f_45578_, center.f_45579_)
                    .m_183278_(level.m_151564_(lamp.m_123342_())).m_188008_(),
                "Lighting fixture must start in an empty section"))
            .m_177544_(10).m_177562_(() -> {
                // Each step opens its own Scope for the job, so its chunk requests count toward
                // that job's tickets, and closes it when the step ends.
                try (RealmGenerationChunks.Scope scope = RealmGenerationChunks.open(level.m_7654_(), job)) {
                    RealmFeatureWorld world = new RealmFeatureWorld(level, bounds, RealmCreationOptions.WorldDimensionType.OVERWORLD, 1L, false, center);
                    world.m_6933_(lamp, Blocks.f_50141_.m_49966_(), 0, 0);
                    // A 7 by 7 roof two blocks above the lamp, covering offsets -3 to 3 on both
                    // axes.
                    for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) world.m_6933_(lamp.m_7918_(x, 2, z), Blocks.f_50069_.m_49966_(), 0, 0);
                    world.finish();
                    // The direct write bypasses the world's block setter. The simulated exception
                    // closes this world through try-with-resources before the catch runs, and the
                    // later checks expect that raw lamp to give light.
                    try (RealmFeatureWorld rejected = new RealmFeatureWorld(level, bounds, RealmCreationOptions.WorldDimensionType.OVERWORLD, 1L, false, center)) {
                        ChunkAccess rejectedChunk = rejected.m_46865_(rawLamp);
                        rejectedChunk.m_183278_(rejectedChunk.m_151564_(rawLamp.m_123342_()))
                            .m_62986_(rawLamp.m_123341_() & 15, rawLamp.m_123342_() & 15, rawLamp.m_123343_() & 15,
                                Blocks.f_50141_.m_49966_());
                        throw new IllegalArgumentException("simulated feature failure");
                    } catch (IllegalArgumentException expected) {
                        // Confirms that the caught exception is the simulated one and not some
                        // other IllegalArgumentException.
                        helper.m_246336_("simulated feature failure".equals(expected.getMessage()),
                            "Unexpected feature failure");
                    }
                }
            }).m_177552_(() -> {
                // Expects light 14 one block from each lamp.
                helper.m_246336_(level.m_45517_(LightLayer.BLOCK, lamp.m_122029_()) == 14,
                    "World writes must propagate block light");
                helper.m_246336_(level.m_45517_(LightLayer.BLOCK, rawLamp.m_122029_()) == 14,
                    "Direct section writes must propagate block light");
                // The position checked lies between the lamp and the roof placed two blocks up, so
                // its sky light must drop below 15.
                helper.m_246336_(level.m_45517_(LightLayer.SKY, lamp.m_7494_()) < 15,
                    "Raw roof writes must update sky occlusion");
            }).m_177562_(() -> {
                try (RealmGenerationChunks.Scope scope = RealmGenerationChunks.open(level.m_7654_(), job)) {
                    RealmFeatureWorld world = new RealmFeatureWorld(level, bounds, RealmCreationOptions.WorldDimensionType.OVERWORLD, 1L, false, center);
                    // Removes the lamp and the roof through the world setter. The raw lamp is
                    // cleared through the section array from m_7103_, not through m_183278_, so
                    // both ways of reaching a section are exercised.
                    world.m_6933_(lamp, Blocks.f_50016_.m_49966_(), 0, 0);
                    ChunkAccess raw = world.m_46865_(rawLamp);
                    raw.m_7103_()[raw.m_151564_(rawLamp.m_123342_())]
                        .m_62986_(rawLamp.m_123341_() & 15, rawLamp.m_123342_() & 15, rawLamp.m_123343_() & 15,
                            Blocks.f_50016_.m_49966_());
                    for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) world.m_6933_(lamp.m_7918_(x, 2, z), Blocks.f_50016_.m_49966_(), 0, 0);
                    world.finish();
                }
            }).m_177552_(() -> {
                helper.m_246336_(level.m_45517_(LightLayer.BLOCK, lamp.m_122029_()) == 0,
                    "Removed emitters must leave no stale block light");
                helper.m_246336_(level.m_45517_(LightLayer.BLOCK, rawLamp.m_122029_()) == 0,
                    "Direct emitter removal must clear block light");
                // With the roof gone, the lamp's position must again have sky light 15.
                helper.m_246336_(level.m_45517_(LightLayer.SKY, lamp) == 15,
                    "Removing the roof must restore sky light");
                helper.m_246336_(level.m_7726_().m_7131_(center.f_45578_, center.f_45579_)
                    .m_183278_(level.m_151564_(lamp.m_123342_())).m_188008_(),
                    "The section must return to empty safely");
            }).m_177544_(20).m_177562_(() -> RealmGenerationChunks.release(level.m_7654_(), job)).m_177543_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "realm_shutdown", m_177042_ = 10000)
    public static void chunkRequestsYieldAndShutdownReleasesPendingLoads(GameTestHelper helper) {
        ServerLevel level = level(helper);
        UUID job = UUID.randomUUID();
        // Chunk 1888,1888 must still be unloaded when the test starts.
        ChunkPos empty = new ChunkPos(1888, 1888);
        // 64 blocks on each axis, which is chunks 1888 to 1891. A radius-3 window around 1888 is
        // limited to these 4 by 4 chunks, which gives the 16 tickets asserted below.
        RealmBounds bounds = new RealmBounds(30208, -64, 30208, 30271, 319, 30271);
        // Recorded so the next step can prove the server kept ticking while the chunks loaded.
        long startedTick = level.m_7654_().m_129921_();
        helper.m_246336_(level.m_7726_().m_7131_(empty.f_45578_, empty.f_45579_) == null,
            "Fixture must exercise an unloaded chunk");
        // While the window is unloaded, a single request must ticket every chunk in it and then yield.
        try (RealmGenerationChunks.Scope scope = RealmGenerationChunks.open(level.m_7654_(), job)) {
            try {
                RealmGenerationChunks.requireNeighborhood(level, bounds, empty, 3);
                throw new IllegalStateException("An unloaded window must yield without blocking");
            } catch (RealmGenerationChunks.Pending expected) {
                helper.m_246336_(RealmGenerationChunks.ticketCount(level.m_7654_(), job) == 16,
                    "One tick must request the whole bounded window, not only its first missing chunk");
            }
        }
        helper.m_177425_().m_177552_(() -> ready(helper, level, job, bounds, empty, 3))
            .m_177562_(() -> {
                helper.m_246336_(level.m_7654_().m_129921_() > startedTick,
                    "Loading must allow the server to tick");
                try (RealmGenerationChunks.Scope scope = RealmGenerationChunks.open(level.m_7654_(), job)) {
                    try {
                        // Chunk 2000,2000 lies outside the realm bounds and is expected to be
                        // unloaded, so this call must throw Pending rather than return.
                        RealmGenerationChunks.requireChunk(level, 2000, 2000);
                        throw new IllegalStateException("The shutdown fixture must include a pending load");
                    } catch (RealmGenerationChunks.Pending expected) {
                        try {
                            // The same kind of request, wrapped in place, must become an
                            // IllegalStateException whose message mentions "unprepared chunk", not
                            // another Pending.
                            RealmGenerationChunks.place(() -> RealmGenerationChunks.requireChunk(level, 2001, 2001));
                            throw new AssertionError("Placement must reject an unprepared chunk");
                        } catch (IllegalStateException expectedPartialPlacement) {
                            helper.m_246336_(expectedPartialPlacement.getMessage().contains("unprepared chunk"),
                                "Partial placement must fail clearly, not yield and replay its writes");
                        }
                    }
                }
                // Called while the window is ready and the chunk 2000 request is still pending;
                // the ticket count must fall to 0 straight after.
                RealmGenerationService.stop(level.m_7654_());
                helper.m_246336_(RealmGenerationChunks.ticketCount(level.m_7654_(), job) == 0,
                    "Server stop must release both ready and pending generation tickets immediately");
            })
            .m_177543_();
    }

    /**
     * Turns Pending into a failed check with a waiting message, so the step that waits on it is
     * tried again until the whole window has loaded.
     */
    private static void ready(GameTestHelper helper, ServerLevel level, UUID job,
                              RealmBounds bounds, ChunkPos center, int radius) {
        try (RealmGenerationChunks.Scope scope = RealmGenerationChunks.open(level.m_7654_(), job)) {
            try {
                RealmGenerationChunks.requireNeighborhood(level, bounds, center, radius);
            } catch (RealmGenerationChunks.Pending pending) {
                helper.m_246336_(false, "Waiting for asynchronous realm chunks");
            }
        }
    }

    private static ServerLevel level(GameTestHelper helper) {
        // Falls back to the test's own level when the server returns no pocket-space level.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(PocketRealmDimensions.POCKET_SPACE);
        return level == null ? helper.m_177100_() : level;
    }
}
