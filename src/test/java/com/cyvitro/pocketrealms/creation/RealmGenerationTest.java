/*
 * Each test starts its own server in a fresh temporary world and stops it afterwards. A submitted
 * draft becomes a RealmCreationTransaction in RealmGenerationSavedData, found by door ID. The
 * tests tick the server until the job is terminal, then check the PocketRealmRecord, both door
 * bindings, the saved chunk files and the arrival complex. Restarts are checked as well: a failed
 * job with an intact arrival is repaired, an unfinished job resumes from its stored chunk count, a
 * READY realm stays unchanged, and a stopped server can be garbage-collected. The helpers read the
 * server field, so after a restart they look at the new server.
 */
package com.cyvitro.pocketrealms.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.arrival.RealmSafePositionResolver;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmCreationTransaction;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationStage;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A submitted draft becomes a generation job that ticks build to a READY realm. */
class RealmGenerationTest {
    private static final ResourceLocation PLAINS = ResourceLocation.fromNamespaceAndPath("minecraft", "plains");

    @TempDir
    Path world;
    private IntegratedServer server;
    private final Minecraft minecraft = Minecraft.getInstance();

    @AfterEach
    void stop() {
        server.stopServer();
    }

    @Test
    void creatingARealmQueuesAJobThatTicksBuildToAReadyRealmWithinTheQuota() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        // Caps each player at one realm for the quota check below.
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"), "[realms]\nmaxRealmsPerPlayer = 1\n");
        server = TestHost.start(world);
        ServerPlayer player = TestHost.join(server, "Builder");
        BlockPos door = TestHost.placeRealmDoor(player);
        // The door ID is read while the door is still unbound.
        UUID doorId = door(door).doorId();
        TestHost.sneakUse(player, door);
        TestHost.validateCompactDraftOnScreen(server, minecraft);
        TestHost.click(minecraft, "Create pocket realm");
        TestHost.tick(server, 1);

        assertNull(minecraft.screen);
        assertFalse(player.containerMenu instanceof RealmCreationMenu);
        // Right after creation the door is VALIDATING and has no realm yet; the job has only been
        // queued.
        assertEquals(RealmDoorState.VALIDATING, door(door).state());
        assertNull(door(door).realmId());
        RealmCreationTransaction job = RealmGenerationSavedData.get(server).getByDoor(doorId).orElseThrow();
        assertEquals(player.getUUID(), job.ownerId());
        assertEquals(RealmDraftConfiguration.defaults(PLAINS).withSize(RealmSizeTier.COMPACT, 256, 256),
                job.configuration());

        tickUntil(() -> job.terminal());
        assertEquals(RealmGenerationStage.COMPLETE, job.stage());
        PocketRealmRecord realm = PocketRealmSavedData.get(server).getRealm(job.realmId()).orElseThrow();
        assertEquals(RealmLifecycleState.READY, realm.lifecycleState());
        assertEquals(job.configuration(), realm.configuration());
        // Bounds are inclusive, so the width is max - min + 1.
        assertEquals(256, realm.buildBounds().maxX() - realm.buildBounds().minX() + 1);
        // 256 blocks square is 16 × 16 = 256 chunks.
        assertEquals(256, job.completedChunks());
        assertEquals(256, job.totalChunks());
        assertAllChunksSaved(realm.buildBounds());
        assertArrivalBuilt(realm);
        assertEquals(RealmDoorState.READY, door(door).state());
        assertEquals(realm.realmId(), door(door).realmId());
        assertEquals(doorId, realm.primaryDoorId().orElseThrow());
        List<String> messages = actionBar();
        assertTrue(messages.stream().anyMatch(message -> message.startsWith("Generating realm: BASE_TERRAIN, ")),
                messages.toString());
        // The last action-bar message shows the final stage and the full chunk count.
        assertEquals("Generating realm: COMPLETE, 100% (256 of 256 chunks)", messages.get(messages.size() - 1));

        // A second realm is over the quota of one.
        BlockPos second = TestHost.placeRealmDoor(player);
        TestHost.sneakUse(player, second);
        TestHost.tick(server, 1);
        TestHost.click(minecraft, "<");
        TestHost.click(minecraft, "Validate configuration");
        TestHost.tick(server, 1);
        TestHost.click(minecraft, "Create pocket realm");
        TestHost.tick(server, 1);
        // Over the quota, creation is refused with this message, the screen stays open, the door
        // stays UNBOUND, and no second job is added.
        assertEquals("The realm draft is not valid.", actionBar().get(actionBar().size() - 1));
        assertInstanceOf(RealmCreationScreen.class, minecraft.screen);
        assertEquals(RealmDoorState.UNBOUND, door(second).state());
        assertEquals(1, RealmGenerationSavedData.get(server).transactions().size());
    }

    @Test
    void aJobThatThrowsEndsFailedAndOnlyAnIntactArrivalIsRepairedOnTheNextStart() {
        server = TestHost.start(world);
        ServerPlayer player = TestHost.join(server, "Builder");
        BlockPos first = TestHost.submitCompactRealm(server, player);
        BlockPos second = TestHost.submitCompactRealm(server, player);
        RealmCreationTransaction firstJob = job(first);
        RealmCreationTransaction secondJob = job(second);
        // The second door is broken while its realm waits.
        assertTrue(player.gameMode.destroyBlock(second));

        // Something is built where arrivals stand before the first job's final check.
        tickUntil(() -> firstJob.stage() == RealmGenerationStage.FINAL_VALIDATION);
        RealmArrivalData arrival = realm(firstJob).arrivalData().orElseThrow();
        // Flag 3 both updates neighbours and sends the change to clients; the block sits on the
        // arrival's safe position.
        pocketSpace().setBlock(arrival.safePosition(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
        TestHost.tick(server, 1);
        assertEquals(RealmGenerationStage.FAILED, firstJob.stage());
        // The failure text is the exception's simple class name, then its message.
        assertEquals("IllegalStateException: Arrival complex failed final integrity validation", firstJob.failure());
        assertEquals(RealmLifecycleState.FAILED, realm(firstJob).lifecycleState());
        assertEquals(RealmDoorState.ERROR, door(first).state());
        assertTrue(actionBar().contains(
                "Realm generation failed: IllegalStateException: Arrival complex failed final integrity validation"));

        tickUntil(secondJob::terminal);
        assertEquals(RealmGenerationStage.FAILED, secondJob.stage());
        assertEquals("IllegalStateException: Exterior Realm Door block entity is missing or mismatched",
                secondJob.failure());
        assertEquals(RealmLifecycleState.FAILED, realm(secondJob).lifecycleState());

        // The first realm's core and internal door are intact: the next start binds its door and makes it READY.
        server = TestHost.restart(server);
        RealmCreationTransaction repaired = RealmGenerationSavedData.get(server).get(firstJob.realmId()).orElseThrow();
        assertEquals(RealmGenerationStage.COMPLETE, repaired.stage());
        assertEquals(RealmLifecycleState.READY, realm(repaired).lifecycleState());
        assertEquals(RealmDoorState.READY, door(first).state());
        assertEquals(repaired.realmId(), door(first).realmId());
        RealmCreationTransaction failed = RealmGenerationSavedData.get(server).get(secondJob.realmId()).orElseThrow();
        assertEquals(RealmGenerationStage.FAILED, failed.stage());
        assertEquals(RealmLifecycleState.FAILED, realm(failed).lifecycleState());
    }

    @Test
    void aRestartResumesAnUnfinishedJobAndLeavesAReadyRealmAsItWas() {
        server = TestHost.start(world);
        ServerPlayer player = TestHost.join(server, "Builder");
        TestHost.CreatedRealm ready = TestHost.createCompactRealm(server, player);
        PocketRealmRecord readyRealm = PocketRealmSavedData.get(server).getRealm(ready.realmId()).orElseThrow();
        RealmArrivalData readyArrival = readyRealm.arrivalData().orElseThrow();
        RealmDoorBinding readyDoor = door(ready.door());
        // A snapshot of the READY realm's arrival area, compared after two restarts.
        Map<BlockPos, BlockState> readyBlocks = arrivalBlocks(readyArrival);

        BlockPos door = TestHost.submitCompactRealm(server, player);
        RealmCreationTransaction job = job(door);
        // Stops partway through terrain so the restart finds an unfinished job.
        tickUntil(() -> job.completedChunks() >= 100);
        int completed = job.completedChunks();

        server = TestHost.restart(server);
        RealmCreationTransaction resumed = job(door);
        assertEquals(RealmGenerationStage.BASE_TERRAIN, resumed.stage());
        // The restarted job keeps its stage and completed-chunk count, so it resumes rather than
        // restarting.
        assertEquals(completed, resumed.completedChunks());
        tickUntil(resumed::terminal);
        assertEquals(RealmGenerationStage.COMPLETE, resumed.stage());
        assertEquals(RealmLifecycleState.READY, realm(resumed).lifecycleState());
        assertEquals(RealmDoorState.READY, door(door).state());
        assertAllChunksSaved(realm(resumed).buildBounds());
        assertArrivalBuilt(realm(resumed));

        server = TestHost.restart(server);
        for (PocketRealmRecord realm : List.of(realm(resumed),
                PocketRealmSavedData.get(server).getRealm(ready.realmId()).orElseThrow())) {
            assertEquals(RealmLifecycleState.READY, realm.lifecycleState());
            assertArrivalBuilt(realm);
        }
        assertEquals(RealmDoorState.READY, door(door).state());
        // The READY realm's door binding, arrival data and blocks come through both restarts
        // unchanged.
        assertEquals(readyDoor, door(ready.door()));
        assertEquals(readyArrival, PocketRealmSavedData.get(server).getRealm(ready.realmId()).orElseThrow()
                .arrivalData().orElseThrow());
        assertEquals(readyBlocks, arrivalBlocks(readyArrival));
    }

    @Test
    void aStoppedServerWhosePlayerOpenedADraftIsLetGo() throws InterruptedException {
        // The stopped server is built in a separate method, so no local in this frame holds it.
        WeakReference<IntegratedServer> stopped = openDraftAndStop();
        server = TestHost.start(world);
        TestHost.join(server, "Builder");
        // Up to 20 collections about 20 ms apart before asserting that nothing still references
        // the stopped server.
        for (int attempt = 0; attempt < 20 && stopped.get() != null; attempt++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(stopped.get());
    }

    /** A player opens a realm draft in a world that then stops; gives that server weakly. */
    private WeakReference<IntegratedServer> openDraftAndStop() {
        // Uses the same world directory the test later starts again.
        IntegratedServer first = TestHost.start(world);
        ServerPlayer player = TestHost.join(first, "Builder");
        TestHost.sneakUse(player, TestHost.placeRealmDoor(player));
        assertInstanceOf(RealmCreationMenu.class, player.containerMenu);
        first.stopServer();
        return new WeakReference<>(first);
    }

    private void tickUntil(BooleanSupplier done) {
        // Calls tickServer directly, at most 2000 times, and stops as soon as the condition holds.
        for (int tick = 0; tick < 2000 && !done.getAsBoolean(); tick++) {
            server.tickServer();
        }
        assertTrue(done.getAsBoolean(), "not reached in 2000 ticks");
    }

    private RealmDoorBinding door(BlockPos door) {
        return ((RealmDoorBlockEntity) server.overworld().getBlockEntity(door)).binding();
    }

    private RealmCreationTransaction job(BlockPos door) {
        return RealmGenerationSavedData.get(server).getByDoor(door(door).doorId()).orElseThrow();
    }

    private PocketRealmRecord realm(RealmCreationTransaction job) {
        return PocketRealmSavedData.get(server).getRealm(job.realmId()).orElseThrow();
    }

    private ServerLevel pocketSpace() {
        return server.getLevel(PocketRealmDimensions.POCKET_SPACE);
    }

    private List<String> actionBar() {
        // Reads the client's received messages as plain strings, oldest first.
        return minecraft.player.getClientMessages().stream().map(message -> message.getString()).toList();
    }

    /** The pocket space has made and saved every chunk of the realm. */
    private void assertAllChunksSaved(RealmBounds bounds) {
        // Saving first makes sure every chunk has been written to disk.
        server.saveEverything();
        Path region = server.getWorldPath().resolve("dimensions/pocketrealms/pocket_space/region");
        // floorDiv keeps negative coordinates on the right chunk: -129 gives chunk -9, while -129
        // / 16 would give -8.
        for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++) {
            for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++) {
                // Expects one file per chunk, named c.<x>.<z>.dat.
                assertTrue(Files.exists(region.resolve("c." + x + "." + z + ".dat")), "chunk " + x + ", " + z);
            }
        }
    }

    /** The platform at the resolved safe position, the realm core and the READY internal door. */
    private void assertArrivalBuilt(PocketRealmRecord realm) {
        ServerLevel pocket = pocketSpace();
        RealmArrivalData arrival = realm.arrivalData().orElseThrow();
        RealmBounds bounds = realm.buildBounds();
        // The safe position is the bounds' horizontal midpoint at y -60; bounds 0 to 255 give 127.
        assertEquals(new BlockPos(Math.floorDiv(bounds.minX() + bounds.maxX(), 2), -60,
                Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2)), arrival.safePosition());
        assertTrue(RealmSafePositionResolver.isSafe(pocket, arrival.safePosition()));
        // The floor block one below the safe position, offset 5 east and 5 north.
        assertTrue(pocket.getBlockState(arrival.safePosition().offset(5, -1, -5)).is(Blocks.POLISHED_DEEPSLATE));
        RealmCoreBlockEntity core = (RealmCoreBlockEntity) pocket.getBlockEntity(arrival.corePosition());
        assertTrue(core.matches(realm.realmId(), realm.ownerId()));
        RealmDoorBinding internal = ((RealmDoorBlockEntity) pocket.getBlockEntity(arrival.internalDoorPosition()))
                .binding();
        assertEquals(arrival.internalDoorId(), internal.doorId());
        assertEquals(realm.realmId(), internal.realmId());
        assertEquals(RealmDoorRole.INTERNAL_RETURN, internal.role());
        assertEquals(RealmDoorState.READY, internal.state());
    }

    private Map<BlockPos, BlockState> arrivalBlocks(RealmArrivalData arrival) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // A 13 × 7 × 13 box around the safe position, 1183 positions.
        for (BlockPos pos : BlockPos.betweenClosed(arrival.safePosition().offset(-6, -2, -6),
                arrival.safePosition().offset(6, 4, 6))) {
            // betweenClosed reuses one mutable position, so each key is copied before it is
            // stored.
            blocks.put(pos.immutable(), pocketSpace().getBlockState(pos));
        }
        return blocks;
    }
}
