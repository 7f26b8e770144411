/*
 * Starts an integrated server whose config sets a snapshot budget of 32768 blocks per tick,
 * creates a compact realm for one player and binds a realm door item to it at its core. The tests
 * then drive miniature projectors placed in the overworld through the full flow: preview, display
 * creation, the configuration screen, capture and refresh, and the client cache and renderer.
 * Later tests call SnapshotGeometry, SnapshotService with SnapshotJob, and SnapshotSavedData
 * directly to pin down their rules. Server, players, realm, core and bound door are static and set
 * once in startWithARealm. Every block a test places is recorded in placed and removed after that
 * test.
 */
package com.cyvitro.pocketrealms.snapshot;

import static com.cyvitro.pocketrealms.TestHost.hold;
import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static com.cyvitro.pocketrealms.TestHost.profile;
import static com.cyvitro.pocketrealms.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.client.snapshot.ClientMiniatureSceneCache;
import com.cyvitro.pocketrealms.client.snapshot.ClientSnapshotCache;
import com.cyvitro.pocketrealms.client.snapshot.ClientSnapshotMesh;
import com.cyvitro.pocketrealms.client.snapshot.CreateContraptionRenderBridge;
import com.cyvitro.pocketrealms.client.snapshot.CreateKineticRenderBridge;
import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.menu.ProjectorConfigurationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundProjectorConfigurationPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.screen.ProjectorConfigurationScreen;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The miniature projector bound to a READY realm, its configuration screen, the capture and its
 * refresh, and the client's miniature; then the rules they rest on (SnapshotGeometry, SnapshotJob sampling,
 * SnapshotSavedData reservation and dirty marking).
 */
class MiniatureProjectorTest {
    /** The per-tick block budget this world's config sets. */
    private static final int BUDGET = 32768;

    /**
     * Static, so JUnit gives the whole class one directory, which serves as the world root that
     * the server starts in.
     */
    @TempDir
    static Path world;

    /**
     * One server for every test, started once and stopped after the last test.
     */
    private static IntegratedServer server;
    /**
     * Owns the realm; places projectors, previews with the bound door and receives the chat
     * messages the tests check.
     */
    private static ServerPlayer owner;
    /**
     * A second player who never owns the realm; used to show that a bound door alone does not let
     * a preview through.
     */
    private static ServerPlayer stranger;
    /** An operator who stays in the realm (moved there before its first tick). */
    private static ServerPlayer builder;
    /**
     * Identifies the realm that every preview and display binds to.
     */
    private static UUID realmId;
    /**
     * The realm core's position in the pocket dimension; captures are centred on it and sample
     * cells are located from it.
     */
    private static BlockPos core;
    /**
     * A copy of the door item bound to the realm; tests hand out further copies so this one keeps
     * its binding.
     */
    private static ItemStack boundDoor;
    private static ServerLevel overworld;
    private static ServerLevel pocket;
    /**
     * Static, so positions keep advancing across tests and no two placeProjector calls in one run
     * share a spot.
     */
    private static int nextProjector;
    /**
     * Per instance, so with JUnit's default of one instance per test it holds only the current
     * test's positions for removeProjectors.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @BeforeAll
    static void startWithARealm() throws Exception {
        // The config is written before TestHost.start so the server reads the budget at startup;
        // the capture test's counts depend on it.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"),
                "[jobs]\nsnapshotBlocksPerTick = " + BUDGET + "\n", StandardCharsets.UTF_8);
        server = TestHost.start(world);
        owner = TestHost.join(server, "Viewer");
        realmId = TestHost.createCompactRealm(server, owner).realmId();
        overworld = server.overworld();
        pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // The arrival data is cast to RealmArrivalData to read the core; orElseThrow fails setup
        // if the realm has none.
        core = ((RealmArrivalData) realm().arrivalData().orElseThrow()).corePosition();
        // A realm door item is bound to the realm at its core, as a player attunes one. (Far moves happen between
        // ticks: RealmTravelService sweeps every block between a player's positions of two ticks.)
        Vec3 spawn = owner.position();
        // Puts the owner two and a half blocks east of the core facing west, so that the use on
        // the core's east face reaches it.
        owner.teleportTo(pocket, core.getX() + 2.5, core.getY(), core.getZ() + 0.5, 90.0F, 0.0F);
        hold(owner, new ItemStack(ModItems.REALM_DOOR.get()));
        use(owner, pocket, core, Direction.EAST);
        // Copied because the later hold calls replace the main-hand stack; the assertion confirms
        // the copy carries the realm's binding.
        boundDoor = owner.getMainHandItem().copy();
        assertEquals(realmId, RealmDoorItem.readBinding(boundDoor).orElseThrow().realmId());
        hold(owner, ItemStack.EMPTY);
        // Returns the owner to the overworld spawn, where every projector is placed.
        owner.teleportTo(overworld, spawn.x, spawn.y, spawn.z, 0.0F, 0.0F);
        stranger = server.getPlayerList().placeNewPlayer(profile("Stranger"));
        GameProfile builderProfile = profile("Builder");
        builder = server.getPlayerList().placeNewPlayer(builderProfile);
        // Only the builder is made an operator; the capture test has it break and place blocks
        // inside the realm.
        server.getPlayerList().op(builderProfile);
        builder.teleportTo(pocket, core.getX() + 3.5, core.getY(), core.getZ() - 2.5, 0.0F, 0.0F);
    }

    @AfterAll
    static void stop() {
        // Stopping the server at the end releases the world held in the temporary directory.
        server.stopServer();
    }

    @AfterEach
    void removeProjectors() {
        // Clears each projector and extra block this test placed, so a later test's preview space
        // is not blocked by it.
        placed.forEach(pos -> overworld.removeBlock(pos, false));
    }

    @Test
    void aBoundDoorPreviewsThenCreatesTheDisplayAndBreakingTheProjectorRemovesIt() {
        BlockPos pos = placeProjector();
        MiniatureProjectorBlockEntity projector = projector(pos);

        // The stranger stands just west of the projector, within reach, holding a door bound to
        // the same realm.
        stranger.teleportTo(overworld, pos.getX() - 1.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        hold(stranger, boundDoor.copy());
        use(stranger, overworld, pos, Direction.UP);
        assertEquals("The preview is blocked.", lastMessage(stranger));
        // The refused preview leaves nothing stored on the projector.
        assertNull(projector.previewRealmId());

        hold(owner, boundDoor.copy());
        use(owner, overworld, pos, Direction.UP);
        assertEquals("Preview ready; use the projector again to create the display.", lastMessage(owner));
        assertTrue(projector.previewMatches(realmId) && projector.previewValid());
        // A core capture covers 7 by 7 chunks, 7 × 16 = 112 blocks across, over the full height
        // from -64 to 319, which is 384 blocks.
        assertEquals(List.of(112, 384, 112),
                List.of(projector.previewWidth(), projector.previewHeight(), projector.previewDepth()));
        // The first use only previews; no display exists until the projector is used again.
        assertNull(projector.displayId());

        // A second use with the preview ready turns it into a display record.
        use(owner, overworld, pos, Direction.UP);
        assertEquals("Miniature display created.", lastMessage(owner));
        UUID displayId = projector.displayId();
        assertNotNull(displayId);
        MiniatureDisplayRecord display = data().display(displayId).orElseThrow();
        // The expected capture passes the core's own height with the world floor -64 and the
        // height 320, giving the 112 × 384 × 112 box previewed above.
        assertEquals(SnapshotGeometry.coreCaptureBounds(core, core.getY(), -64, 320), display.captureBounds());
        assertEquals(SnapshotGeometry.tabletopReservation(pos), display.reservedDisplayBounds());
        // The new job queues one cell per block of the capture: 112 × 384 × 112 = 4,816,896.
        assertEquals(112 * 384 * 112, data().job(displayId).orElseThrow().pendingCount());
        assertTrue(realm().miniatureDisplayIds().contains(displayId));

        // Moves the owner to the projector's north side so that destroyBlock is in reach.
        owner.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5, 0.0F, 0.0F);
        assertTrue(owner.gameMode.destroyBlock(pos));
        assertTrue(overworld.getBlockState(pos).isAir());
        // Breaking the projector drops the display record, its job and the realm's link to it.
        assertTrue(data().display(displayId).isEmpty() && data().job(displayId).isEmpty());
        assertFalse(realm().miniatureDisplayIds().contains(displayId));
    }

    @Test
    void theConfigurationScreenMovesZoomsTogglesAndApplies() {
        BlockPos pos = placeProjector();
        MiniatureProjectorBlockEntity projector = createDisplay(pos);
        MiniatureDisplayRecord before = data().display(projector.displayId()).orElseThrow();
        // Half of the 112-block width, so these are the capture's centre columns, which the menu
        // reports as its centre.
        int centerX = before.captureBounds().minX() + 56;
        int centerZ = before.captureBounds().minZ() + 56;

        hold(owner, ItemStack.EMPTY);
        use(owner, overworld, pos, Direction.UP);
        assertInstanceOf(ProjectorConfigurationMenu.class, owner.containerMenu);
        // One tick lets the opened menu reach the client, where it becomes the current screen.
        TestHost.tick(server, 1);
        Minecraft minecraft = Minecraft.getInstance();
        ProjectorConfigurationScreen screen = assertInstanceOf(ProjectorConfigurationScreen.class, minecraft.screen);
        ProjectorConfigurationMenu menu = screen.getMenu();
        // A new display opens at the core capture's settings: diameter 7 with entities, moving
        // parts and fluids all shown.
        assertEquals(List.of(pos, before.displayId(), centerX, centerZ, 7, true, true, true),
                List.of(menu.projectorPosition(), menu.displayId(), menu.centerX(), menu.centerZ(),
                        menu.chunkDiameter(), menu.showEntities(), menu.showBlockEntities(), menu.showFluids()));

        // Four zoom-ins and one zoom-out from 7 end at diameter 3, East and North each move the
        // centre one chunk, and the three toggles turn off, as the assertions below expect.
        for (String label : List.of("Zoom in", "Zoom in", "Zoom in", "Zoom in", "Zoom out", "East", "North",
                "Entities: on", "Moving parts: on", "Fluids: on")) {
            TestHost.click(minecraft, label);
        }
        // Apply closes the screen as it sends.
        Button apply = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage().getString().equals("Apply")).findFirst().orElseThrow();
        // Clicks two pixels inside the Apply button; two ticks then let the server handle the
        // packet and send its reply.
        screen.mouseClicked(apply.getX() + 2, apply.getY() + 2, 0);
        TestHost.tick(server, 2);

        MiniatureDisplayRecord after = data().display(before.displayId()).orElseThrow();
        // Expected bounds: centre shifted +16 in x and -16 in z, diameter 3, with the capture's
        // original vertical range kept.
        assertEquals(SnapshotGeometry.chunkCaptureBounds(centerX + 16, centerZ - 16, 3,
                before.captureBounds().minY(), before.captureBounds().maxY()), after.captureBounds());
        // Any change made through the screen makes the capture a custom box rather than a core
        // capture.
        assertEquals(MiniatureCaptureMode.CUSTOM_BOX, after.captureMode());
        assertFalse(projector.showEntities() || projector.showBlockEntities() || projector.showFluids());
        assertEquals("Miniature display updated.", lastMessage(owner));
        assertNull(minecraft.screen);
    }

    @Test
    void configurationsOutsideTheRulesAreRefused() {
        BlockPos pos = placeProjector();
        MiniatureProjectorBlockEntity projector = createDisplay(pos);
        UUID displayId = projector.displayId();
        MiniatureDisplayRecord before = data().display(displayId).orElseThrow();
        RealmBounds build = realm().buildBounds();

        // Diameters 2, 0 and 9 are each refused; the geometry test shows the same diameters
        // throwing in chunkCaptureBounds.
        for (int diameter : new int[] {2, 0, 9}) {
            configure(pos, displayId, core.getX(), core.getZ(), diameter);
            assertEquals("That projector setting is not valid.", lastMessage(owner), "diameter " + diameter);
        }
        // A centre inside the realm's allocation but outside its build bounds.
        configure(pos, displayId, build.minX() - 1, core.getZ(), 1);
        // Read from the realm's build bounds, so one block west of them is the nearest refused
        // column.
        assertEquals("The projector must show a place inside its realm.", lastMessage(owner));
        // None of the refused packets changed the stored record.
        assertEquals(before, data().display(displayId).orElseThrow());
    }

    @Test
    void theCaptureKeepsToItsBudgetThenNotifiesAndABlockChangeBringsANewRevision() {
        // Waits until no capture is left running, so the per-tick counts below apply to this
        // display's job alone.
        settleSnapshotJobs();
        BlockPos pos = placeProjector();
        UUID displayId = createDisplay(pos).displayId();
        // The player zooms onto the core's chunk, as the configuration screen sends it.
        configure(pos, displayId, core.getX(), core.getZ(), 1);
        // After configure's single tick the job is this zoomed capture's, with one budget already
        // spent.
        SnapshotJob job = data().job(displayId).orElseThrow();
        // One chunk column over the full height: 16 × 384 × 16 = 98,304 = 3 × 32768, so the
        // capture ends exactly on the third tick.
        int cells = 16 * 384 * 16;
        assertEquals(cells - BUDGET, job.pendingCount());
        TestHost.tick(server, 1);
        assertEquals(cells - 2 * BUDGET, job.pendingCount());
        TestHost.tick(server, 1);
        assertTrue(job.isEmpty());
        MiniatureDisplayRecord display = data().display(displayId).orElseThrow();
        // The first completed capture is revision 1.
        assertEquals(1L, display.snapshotRevision());
        MiniatureSnapshot snapshot = data().snapshot(displayId).orElseThrow();
        // The cell for the core holds the realm core's encoded block state.
        assertEquals("pocketrealms:realm_core[hidden=false]", snapshot.sample(cell(display, core)));
        // The owner's client tracks the projector's chunk: told of the revision, it asks for it and holds it.
        tickUntil(() -> ClientSnapshotCache.revision(displayId) == 1L);

        // A block near the core, one level below it, inside the captured chunk; the assertion
        // below checks that it is not air.
        BlockPos changed = core.offset(2, -1, -2);
        String was = snapshot.sample(cell(display, changed));
        assertNotEquals(MiniatureSnapshot.AIR, was);
        assertTrue(builder.gameMode.destroyBlock(changed));
        // Breaking one block queues the whole 16 × 16 × 16 section around it, 4096 cells, at one
        // block per cell.
        assertEquals(16 * 16 * 16, job.pendingCount());
        // 4096 is below the budget, so one tick finishes the section and raises the revision to 2.
        TestHost.tick(server, 1);
        assertEquals(2L, data().display(displayId).orElseThrow().snapshotRevision());
        assertEquals(MiniatureSnapshot.AIR, snapshot.sample(cell(display, changed)));

        hold(builder, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()));
        use(builder, pocket, changed.below(), Direction.UP);
        // Placing a block in the same spot dirties the same section again and brings revision 3.
        assertTrue(pocket.getBlockState(changed).is(ModBlocks.MINIATURE_PROJECTOR.get()));
        assertEquals(16 * 16 * 16, job.pendingCount());
        TestHost.tick(server, 1);
        assertEquals(3L, data().display(displayId).orElseThrow().snapshotRevision());
        assertTrue(snapshot.sample(cell(display, changed)).startsWith("pocketrealms:miniature_projector["));
        // The decoded sample puts the original block back, so the realm stays as it was for the
        // other tests.
        pocket.setBlock(changed, SnapshotBlockStateCodec.decode(was), 3);
    }

    @Test
    void theClientReceivesCachesAndRendersTheMiniatureWithItsLiveScene() throws Exception {
        // The builder opens the realm's internal door and stays in its chunk, which the display shows.
        BlockPos door = ((RealmArrivalData) realm().arrivalData().orElseThrow()).internalDoorPosition();
        // Block 8 in x and 4 in z of the door's chunk, at the door's height, so the builder stays
        // inside the one chunk captured below.
        BlockPos stand = new BlockPos(Math.floorDiv(door.getX(), 16) * 16 + 8, door.getY(),
                Math.floorDiv(door.getZ(), 16) * 16 + 4);
        builder.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
        hold(builder, ItemStack.EMPTY);
        use(builder, pocket, door, Direction.UP);
        // The door must be open for its portal to appear in the captured scene.
        assertTrue(pocket.getBlockState(door).getValue(DoorBlock.OPEN));
        BlockPos pos = placeProjector();
        MiniatureProjectorBlockEntity projector = createDisplay(pos);
        UUID displayId = projector.displayId();
        // Diameter 1 around the door captures only the chunk the door and the builder stand in.
        configure(pos, displayId, door.getX(), door.getZ(), 1);

        // The first frame asks for the snapshot and shows the placeholder box.
        Counter frame = render(projector);
        assertTrue(frame.vertices > 0);
        assertEquals(0L, frame.drawn);
        tickUntil(() -> ClientSnapshotCache.revision(displayId) == 1L);
        // Waits for the client to build a mesh from the new revision.
        ClientSnapshotMesh mesh = awaitMesh(displayId);
        // Only cells rendered as block models count toward the drawn vertices.
        long blocks = mesh.cells().stream().filter(cell -> cell.state().getRenderShape() == RenderShape.MODEL).count();
        assertTrue(blocks > 0);
        // Records the reserved buffer memory after the first build, to compare once the second
        // build is done.
        long reserved = ByteBufferBuilder.reservedByteCount();

        frame = render(projector);
        // 24 drawn vertices for each model cell, one cube of six four-vertex faces each.
        assertEquals(24L * blocks, frame.drawn);
        // The live scene: the builder is drawn as a box, and the open door's portal as the door's renderer draws it.
        var scene = ClientMiniatureSceneCache.get(displayId).orElseThrow();
        // The scene carries each entity as a tag; the builder is recognised by the player name
        // stored in it.
        assertTrue(scene.entities().stream().anyMatch(tag -> tag.getString("PocketRealmsPlayerName").equals("Builder")));
        assertTrue(scene.blockEntities().stream().anyMatch(tag -> tag.getString("id").equals("pocketrealms:realm_door")));
        // The door's own renderer, drawn straight from the pocket level, gives the portal's vertex
        // count to expect inside the miniature.
        int portal = render(pocket.getBlockEntity(door)).vertices;
        assertTrue(portal > 0);
        // Immediate vertices in the frame: a 24-vertex box per scene entity plus the portal.
        assertEquals(24 * scene.entities().size() + portal, frame.vertices);
        // Without Create both bridges stay off, so the vanilla renderers drew the scene.
        assertFalse(CreateKineticRenderBridge.render(pocket.getBlockEntity(door), new PoseStack(), type -> new Counter(),
                0xF000F0));
        assertFalse(CreateContraptionRenderBridge.render(builder, new PoseStack(), type -> new Counter()));

        // One more block in the captured chunk: a new revision reaches the client and one more cube is drawn.
        BlockPos added = stand.offset(-3, 0, 0);
        assertTrue(pocket.getBlockState(added).isAir());
        hold(builder, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()));
        use(builder, pocket, added.below(), Direction.UP);
        assertTrue(pocket.getBlockState(added).is(ModBlocks.MINIATURE_PROJECTOR.get()));
        tickUntil(() -> ClientSnapshotCache.revision(displayId) == 2L);
        ClientSnapshotMesh next = awaitMesh(displayId);
        // The new revision adds exactly one cell to the mesh.
        assertEquals(mesh.cells().size() + 1, next.cells().size());
        frame = render(projector);
        assertEquals(24L * (blocks + 1), frame.drawn);
        // Each build frees the memory its layers were written into once they are uploaded.
        assertEquals(reserved, ByteBufferBuilder.reservedByteCount());
        // Removes the added block and closes the door again, so the realm is back as it was.
        pocket.removeBlock(added, false);
        hold(builder, ItemStack.EMPTY);
        use(builder, pocket, door, Direction.UP);
    }

    @Test
    void geometryCentresCapturesOnChunksAndNumbersCellsXFirst() {
        // A core at x = -1 lies in chunk -1; the capture never reaches below the world floor.
        assertEquals(new RealmBounds(-64, -64, 0, 47, 319, 111),
                SnapshotGeometry.coreCaptureBounds(new BlockPos(-1, -60, 60), -60, -64, 320));
        // x -1 is in chunk -1 and z 5 in chunk 0; diameter 3 gives x -32..15 and z -16..31, with y
        // kept as given, 0..10 inclusive.
        assertEquals(new RealmBounds(-32, 0, -16, 15, 10, 31),
                SnapshotGeometry.chunkCaptureBounds(-1, 5, 3, 0, 10));
        // Diameters 0, 2, 8 and 9 all throw.
        for (int diameter : new int[] {0, 2, 8, 9}) {
            assertThrows(IllegalArgumentException.class,
                    () -> SnapshotGeometry.chunkCaptureBounds(0, 0, diameter, 0, 10), "diameter " + diameter);
        }
        // A 10 × 5 × 10 box in cells 4 wide and 2 tall rounds up to 3 × 3 × 3 = 27 cells, so a
        // limit of 26 throws.
        RealmBounds capture = new RealmBounds(0, 0, 0, 9, 4, 9);
        assertEquals(27, SnapshotGeometry.checkedCellCount(capture, 4, 2, 27));
        assertThrows(IllegalArgumentException.class, () -> SnapshotGeometry.checkedCellCount(capture, 4, 2, 26));
        // Cell 5 = x 2 + 3 × (y 1 + 3 × z 0): blocks x 8..11 cut off at 9, y 2..3, z 0..3.
        assertEquals(new RealmBounds(8, 2, 0, 9, 3, 3), SnapshotGeometry.cellBounds(capture, 4, 2, 5));
        // Cell 26 is x 2, y 2, z 2, the last cell; the box cuts it to x 8..9, y 4 only and z 8..9.
        assertEquals(new RealmBounds(8, 4, 8, 9, 4, 9), SnapshotGeometry.cellBounds(capture, 4, 2, 26));
        assertThrows(IndexOutOfBoundsException.class, () -> SnapshotGeometry.cellBounds(capture, 4, 2, 27));
        RealmBounds section = new RealmBounds(0, 0, 0, 15, 15, 15);
        // The stride grows until a section's samples fit: 16³ = 4096 at stride 1, 8³ = 512 at 2,
        // and 6³ = 216 at 3, since 16 / 3 rounds up to 6.
        assertEquals(List.of(1, 2, 3), List.of(SnapshotGeometry.sampleStride(section, 4096),
                SnapshotGeometry.sampleStride(section, 512), SnapshotGeometry.sampleStride(section, 216)));
        assertEquals(6 * 6 * 6, SnapshotGeometry.sampleCount(section, 3));
        SnapshotGeometry.TabletopLayout layout = SnapshotGeometry.tabletopLayout(7, 20, 7);
        // Width and height are the counts times the scale: 7 × 0.15 = 1.05 and 20 × 0.15 = 3.0.
        assertEquals(0.15D, layout.scale(), 1e-9);
        assertEquals(1.05D, layout.width(), 1e-9);
        assertEquals(3.0D, layout.height(), 1e-9);
    }

    @Test
    void samplingResumesWhereTheBudgetEndedAndKeepsTheCommonestNonAirBlock() {
        // Two 16x8x16 cells over the ground (bedrock, dirt, dirt, grass) and two in the air above them.
        int x = 200;
        int z = 200;
        for (int dx = 16; dx < 32; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                overworld.setBlock(new BlockPos(x + dx, -62, z + dz), Blocks.BEDROCK.defaultBlockState(), 3);
                overworld.setBlock(new BlockPos(x + dx, -60, z + dz), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        BlockPos projectorPos = new BlockPos(x, -60, z - 8);
        // A 32 × 16 × 16 capture in cells 16 wide and 8 tall, 2 × 2 × 1 = 4 cells of 2048 blocks
        // each; this record never enters the saved data.
        MiniatureDisplayRecord display = new MiniatureDisplayRecord(UUID.randomUUID(), UUID.randomUUID(),
                Level.OVERWORLD.location(), projectorPos, new RealmBounds(x, -64, z, x + 31, -49, z + 15),
                SnapshotGeometry.tabletopReservation(projectorPos), MiniatureScalePreset.DETAILED_16_TO_1, 16, 8,
                MiniatureCaptureMode.CUSTOM_BOX, CaptureAlignmentMode.SCALE_CELL, MiniatureDisplayMode.TABLETOP,
                SnapshotRefreshMode.MANUAL, SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L);
        MiniatureSnapshot snapshot = new MiniatureSnapshot(display.displayId(), display.realmId(), 0L, 2, 2, 1);
        SnapshotJob job = new SnapshotJob(display.displayId());
        // Queues all four cells; they are processed here without server ticks.
        job.enqueueAll(snapshot.size());

        // The 1000-block budget stops partway through cell 0, so cell 0 is still active at offset
        // 1000 and nothing has been written to it.
        assertEquals(1000, SnapshotService.process(overworld, display, snapshot, job, 1000));
        assertEquals(List.of(0, 1000, 4), List.of(job.activeCell(), job.activeOffset(), job.pendingCount()));
        assertEquals(MiniatureSnapshot.AIR, snapshot.sample(0));

        // Saving and reloading the job keeps its place: the rest of cell 0 (2048 - 1000 = 1048)
        // plus three full cells are processed.
        SnapshotJob resumed = SnapshotJob.load(job.save());
        assertEquals(1048 + 3 * 2048, SnapshotService.process(overworld, display, snapshot, resumed, 100_000));
        assertTrue(resumed.isEmpty());
        // Air is counted but loses to any block; a tie goes to the greater id (bedrock 512, grass 512).
        assertEquals(List.of("minecraft:dirt", "minecraft:grass_block", MiniatureSnapshot.AIR, MiniatureSnapshot.AIR),
                List.of(snapshot.sample(0), snapshot.sample(1), snapshot.sample(2), snapshot.sample(3)));
    }

    @Test
    void aPreviewIsBlockedByBlocksOrAnotherDisplayInItsSpace() {
        BlockPos first = placeProjector();
        MiniatureProjectorBlockEntity display = createDisplay(first);
        hold(owner, boundDoor.copy());

        // Two blocks east: its 3x3x3 space overlaps the first display's.
        BlockPos near = first.offset(2, 0, 0);
        place(near);
        MiniatureProjectorBlockEntity neighbour = projector(near);
        // Used twice, because with a valid preview the second use would create a display; here it
        // stays blocked and no display is made.
        for (int use = 0; use < 2; use++) {
            hold(owner, boundDoor.copy());
            use(owner, overworld, near, Direction.UP);
            assertEquals("The preview is blocked.", lastMessage(owner));
            assertTrue(neighbour.previewMatches(realmId));
            assertFalse(neighbour.previewValid());
            assertNull(neighbour.displayId());
        }

        // A block in the space above.
        BlockPos covered = first.offset(-4, 0, 0);
        place(covered);
        // Bedrock two blocks above the projector fills part of its space; it is recorded so that
        // cleanup removes it too.
        overworld.setBlock(covered.above(2), Blocks.BEDROCK.defaultBlockState(), 3);
        placed.add(covered.above(2));
        hold(owner, boundDoor.copy());
        use(owner, overworld, covered, Direction.UP);
        assertEquals("The preview is blocked.", lastMessage(owner));
        assertFalse(projector(covered).previewValid());

        // The same space in another dimension does not clash.
        MiniatureDisplayRecord existing = data().display(display.displayId()).orElseThrow();
        // The overworld space of an existing display reads as taken; the same bounds in the Nether
        // read as free.
        assertFalse(data().reservationAvailable(existing.withRevision(0L)));
        assertTrue(data().reservationAvailable(new MiniatureDisplayRecord(UUID.randomUUID(), realmId,
                Level.NETHER.location(), first, existing.captureBounds(), existing.reservedDisplayBounds(),
                MiniatureScalePreset.CUSTOM, 1, 1, MiniatureCaptureMode.CORE_7X7_CHUNKS, CaptureAlignmentMode.SCALE_CELL,
                MiniatureDisplayMode.TABLETOP, SnapshotRefreshMode.LIVE_INCREMENTAL,
                SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L)));
    }

    @Test
    void aDirtySectionQueuesOnlyTheCellsItOverlapsOfItsRealmsDisplays() {
        // A stand-alone saved data, not the server's, so no ticks consume the queued cells.
        SnapshotSavedData data = new SnapshotSavedData();
        UUID realm = UUID.randomUUID();
        BlockPos projectorPos = new BlockPos(0, 100, 0);
        // A 64-block cube from (10, 0, 10) in 4-block cells gives 16 × 16 × 16 = 4096 cells.
        MiniatureDisplayRecord display = new MiniatureDisplayRecord(UUID.randomUUID(), realm,
                PocketRealmDimensions.POCKET_SPACE.location(), projectorPos, new RealmBounds(10, 0, 10, 73, 63, 73),
                SnapshotGeometry.tabletopReservation(projectorPos), MiniatureScalePreset.CUSTOM, 4, 4,
                MiniatureCaptureMode.CUSTOM_BOX, CaptureAlignmentMode.SCALE_CELL, MiniatureDisplayMode.TABLETOP,
                SnapshotRefreshMode.LIVE_INCREMENTAL, SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L);
        data.addDisplay(display, 4096);
        SnapshotJob job = data.job(display.displayId()).orElseThrow();
        // Drains the initial full capture so that only later dirtying shows up.
        assertEquals(4096, drain(job).size());

        // A section of another realm, one beyond the capture's x and z (blocks 80..95), and one
        // above its top (y 64..79) queue nothing.
        data.markDirty(UUID.randomUUID(), section(1, 0, 1));
        data.markDirty(realm, section(5, 0, 5));
        data.markDirty(realm, section(0, 4, 0));
        assertTrue(job.isEmpty());

        // Blocks x 16..31, y 0..15, z 0..15 against a capture from (10, 0, 10) in 4-block cells: x 1..5, y 0..3,
        // z 0..1, numbered x + 16 * (y + 16 * z).
        data.markDirty(realm, section(1, 0, 0));
        // 5 × 4 × 2 = 40 cells are expected.
        Set<Integer> expected = new HashSet<>();
        for (int cz = 0; cz <= 1; cz++) {
            for (int cy = 0; cy <= 3; cy++) {
                for (int cx = 1; cx <= 5; cx++) {
                    expected.add(cx + 16 * (cy + 16 * cz));
                }
            }
        }
        assertEquals(expected, new HashSet<>(drain(job)));

        // A display whose job was dropped gets a new one.
        SnapshotSavedData loaded = SnapshotSavedData.load(withoutJobs(data.save(new CompoundTag())));
        assertTrue(loaded.job(display.displayId()).isEmpty());
        // Section (4, 3, 4) covers blocks 64..79 in x and z and 48..63 in y: cells 13..15, 12..15
        // and 13..15, 3 × 4 × 3 = 36.
        loaded.markDirty(realm, section(4, 3, 4));
        List<Integer> requeued = drain(loaded.job(display.displayId()).orElseThrow());
        assertEquals(3 * 4 * 3, requeued.size());
        // The last cell drained is 4095, the capture's far corner.
        assertEquals(15 + 16 * (15 + 16 * 15), requeued.get(requeued.size() - 1));
    }

    // --- helpers ---

    private static PocketRealmRecord realm() {
        return PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow();
    }

    private static SnapshotSavedData data() {
        return SnapshotSavedData.get(server);
    }

    /** Moves the owner next to the projector in the overworld. */
    private static void toProjector(BlockPos pos) {
        // A yaw of -90 faces east, toward the projector one and a half blocks away.
        owner.teleportTo(overworld, pos.getX() - 1.5, pos.getY(), pos.getZ() + 0.5, -90.0F, 0.0F);
    }

    /** The owner places a miniature projector on the ground at the next free spot. */
    private BlockPos placeProjector() {
        // Positions run x = 16, 24, 32 and on, all on the same ground row, one per call across the
        // run.
        BlockPos pos = new BlockPos(16 + 8 * nextProjector++, -60, 24);
        place(pos);
        return pos;
    }

    private void place(BlockPos pos) {
        toProjector(pos);
        hold(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()));
        // Using the top face of the block below places the projector at pos.
        use(owner, overworld, pos.below(), Direction.UP);
        assertTrue(overworld.getBlockState(pos).is(ModBlocks.MINIATURE_PROJECTOR.get()));
        placed.add(pos);
    }

    private static MiniatureProjectorBlockEntity projector(BlockPos pos) {
        return (MiniatureProjectorBlockEntity) overworld.getBlockEntity(pos);
    }

    /** The owner binds the projector with the realm's door item: preview, then display. */
    private static MiniatureProjectorBlockEntity createDisplay(BlockPos pos) {
        toProjector(pos);
        hold(owner, boundDoor.copy());
        // The first use stores the preview and the second turns it into a display.
        use(owner, overworld, pos, Direction.UP);
        use(owner, overworld, pos, Direction.UP);
        assertEquals("Miniature display created.", lastMessage(owner));
        // An empty hand makes the owner's next use of the projector open the configuration menu.
        hold(owner, ItemStack.EMPTY);
        return projector(pos);
    }

    /** The local client sends a projector configuration (as the screen's Apply does); one tick handles it. */
    private static void configure(BlockPos pos, UUID displayId, int centerX, int centerZ, int diameter) {
        // All three toggles are sent as on, so configure changes only the centre and the diameter.
        PocketRealmsNetwork.sendToServer(new ServerboundProjectorConfigurationPacket(pos, displayId, centerX, centerZ,
                diameter, true, true, true));
        TestHost.tick(server, 1);
    }

    /**
     * Index of the cell holding pos, for captures with one block per cell, numbered x first, then
     * y, then z.
     */
    private static int cell(MiniatureDisplayRecord display, BlockPos pos) {
        RealmBounds bounds = display.captureBounds();
        int countX = bounds.width();
        int countY = bounds.maxY() - bounds.minY() + 1;
        // Example: in a 16 × 384 × 16 capture, the offset (2, 10, 3) gives 2 + 16 × (10 + 384 × 3)
        // = 18594.
        return pos.getX() - bounds.minX() + countX * (pos.getY() - bounds.minY() + countY * (pos.getZ() - bounds.minZ()));
    }

    private static void settleSnapshotJobs() {
        tickUntil(() -> data().activeJobs().isEmpty());
    }

    private static void tickUntil(java.util.function.BooleanSupplier condition) {
        // Gives up after 400 ticks; the assertion after the loop then fails if the condition never
        // held.
        for (int tick = 0; tick < 400 && !condition.getAsBoolean(); tick++) {
            server.tickServer();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ClientSnapshotMesh awaitMesh(UUID displayId) throws InterruptedException {
        // The revision is read first, so a mesh counts only if no newer revision arrives while
        // waiting.
        long revision = ClientSnapshotCache.revision(displayId);
        // Polls for up to 500 × 10 ms = 5 seconds, because the mesh may become available only
        // after the call returns.
        for (int wait = 0; wait < 500; wait++) {
            var mesh = ClientSnapshotCache.mesh(displayId);
            if (mesh.isPresent() && ClientSnapshotCache.revision(displayId) == revision) {
                return mesh.get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No mesh built for " + displayId);
    }

    private static List<Integer> drain(SnapshotJob job) {
        List<Integer> cells = new ArrayList<>();
        // beginNext returns a negative value once nothing is queued; finishActive returns each
        // cell's index in processing order.
        while (job.beginNext() >= 0) {
            cells.add(job.finishActive());
        }
        return cells;
    }

    private static SectionPos section(int x, int y, int z) {
        // Section coordinates count in 16-block steps, so any block inside the section yields the
        // section.
        return SectionPos.of(new BlockPos(x * 16, y * 16, z * 16));
    }

    private static CompoundTag withoutJobs(CompoundTag tag) {
        // Drops the saved jobs list so that load sees displays with no job.
        tag.remove("Jobs");
        return tag;
    }

    /** One frame of the block entity through the client's block-entity renderers. */
    private static Counter render(net.minecraft.world.level.block.entity.BlockEntity projector) {
        Counter counter = new Counter();
        // The difference in drawn vertices counts only what this frame drew from retained buffers;
        // the immediate vertices go to the counter.
        long drawnBefore = VertexBuffer.drawnVertexCount();
        Minecraft.getInstance().getBlockEntityRenderDispatcher().render(projector, 0.0F, new PoseStack(),
                (MultiBufferSource) type -> counter);
        counter.drawn = VertexBuffer.drawnVertexCount() - drawnBefore;
        return counter;
    }

    /** Counts the vertices given to the frame's buffers, and those drawn from retained vertex buffers. */
    private static final class Counter extends BufferBuilder {
        int vertices;
        long drawn;

        Counter() {
            super(null, null, null);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Counts each immediate vertex before handing it to the normal builder.
            vertices++;
            return super.addVertex(x, y, z);
        }
    }
}
