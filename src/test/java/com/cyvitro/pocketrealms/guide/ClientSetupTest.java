/*
 * Checks the mod's client side against one integrated server holding a compact realm: a data run's
 * log lines, the screens its menus open, what the door and projector renderers draw, and how
 * resource reloads and logouts empty the snapshot caches. The setup binds a realm door item at the
 * realm's core and links a projector with it. These static fields are shared by every test. The
 * cache test disconnects and so replaces `owner`, and the other tests use the realm door and the
 * projector the setup left behind.
 */
package com.cyvitro.pocketrealms.guide;

import static com.cyvitro.pocketrealms.TestHost.hold;
import static com.cyvitro.pocketrealms.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.client.snapshot.ClientMiniatureSceneCache;
import com.cyvitro.pocketrealms.client.snapshot.ClientSnapshotCache;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundProjectorConfigurationPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundReconnectDoorPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.screen.ProjectorConfigurationScreen;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;
import com.cyvitro.pocketrealms.screen.RealmDoorReconnectScreen;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data run, and the client's screens, renderers and snapshot caches. */
class ClientSetupTest {
    /**
     * JUnit creates this folder once for the class, and the single server started in setup keeps
     * its world here.
     */
    @TempDir
    static Path world;

    private static IntegratedServer server;
    private static ServerPlayer owner;
    private static TestHost.CreatedRealm realm;
    /**
     * The door item after it was attuned at the core; tests hold copies of it, so this stack is
     * never used up or changed.
     */
    private static ItemStack boundDoor;
    private static BlockPos core;
    /**
     * The projector's own block position. `placeProjector` returns the spot it was asked for, not
     * the ground block that was clicked.
     */
    private static BlockPos projector;

    @BeforeAll
    static void startWithARealm() {
        server = TestHost.start(world);
        owner = TestHost.join(server, "Painter");
        realm = TestHost.createCompactRealm(server, owner);
        // A realm door item attuned at the realm's core, as a player binds one.
        ServerLevel pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // Setup fails here if the new realm has no arrival data yet, since every later step needs
        // the core position.
        core = PocketRealmSavedData.get(server).getRealm(realm.realmId()).orElseThrow().arrivalData()
                .map(RealmArrivalData::corePosition).orElseThrow();
        // Yaw 90 faces negative X, so the owner stands two blocks east of the core and looks back
        // at it before using the item on its east face.
        owner.teleportTo(pocket, core.getX() + 2.5, core.getY(), core.getZ() + 0.5, 90.0F, 0.0F);
        hold(owner, new ItemStack(ModItems.REALM_DOOR.get()));
        use(owner, pocket, core, Direction.EAST);
        // Copied, so that replacing the held stack later leaves this reference unchanged.
        boundDoor = owner.getMainHandItem().copy();
        // A projector showing the realm: the door item used on it twice, for the preview and then the display.
        projector = placeProjector(realm.door().offset(0, 0, 6));
        hold(owner, boundDoor.copy());
        use(owner, server.overworld(), projector, Direction.UP);
        use(owner, server.overworld(), projector, Direction.UP);
        // An empty hand lets later plain uses of the projector open its configuration screen
        // instead of linking again.
        hold(owner, ItemStack.EMPTY);
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    @Test
    void aDataRunLogsTheSidesItWasAskedFor() {
        // `System.err` is swapped for a buffer, and the `finally` puts it back even if a run
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // Two runs with opposite client and server flags; each must log its own line.
            ModLoader.runData(true, false);
            ModLoader.runData(false, true);
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // The whole log is the failure message, so a missing line can be found in it.
        assertTrue(text.contains("Preparing Pocket Realms data generation (client=true, server=false)"), text);
        assertTrue(text.contains("Preparing Pocket Realms data generation (client=false, server=true)"), text);
    }

    @Test
    void eachMenuOpensItsScreenOnTheClient() {
        Minecraft minecraft = Minecraft.getInstance();
        // A fresh, unbound door; sneak-using it opens the creation menu.
        BlockPos door = TestHost.placeRealmDoor(owner);
        TestHost.sneakUse(owner, door);
        TestHost.tick(server, 1);
        assertInstanceOf(RealmCreationScreen.class, minecraft.screen);

        // The client-side menu supplies the container id and door id that the reconnect packet
        // must match.
        RealmCreationMenu creation = (RealmCreationMenu) minecraft.player.containerMenu;
        PocketRealmsNetwork.sendToServer(new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.OPEN,
                creation.containerId, door, creation.doorId(), 0, null));
        // This request gets two ticks before the check; the other screen opens below wait one.
        TestHost.tick(server, 2);
        assertInstanceOf(RealmDoorReconnectScreen.class, minecraft.screen);
        // Each screen is closed and ticked away so it doesn't stay open into the next interaction.
        minecraft.screen.onClose();
        TestHost.tick(server, 1);

        // Stands west of the projector facing positive X, as `placeProjector` does, so the
        // empty-handed use reaches it.
        owner.teleportTo(server.overworld(), projector.getX() - 1.5, projector.getY(), projector.getZ() + 0.5, -90.0F, 0.0F);
        use(owner, server.overworld(), projector, Direction.UP);
        TestHost.tick(server, 1);
        assertInstanceOf(ProjectorConfigurationScreen.class, minecraft.screen);
        minecraft.screen.onClose();
        TestHost.tick(server, 1);
    }

    @Test
    void theDoorRendererDrawsThePortalOfAnOpenReadyDoorOnlyAndTheProjectorRendererDraws() {
        Minecraft minecraft = Minecraft.getInstance();
        // The realm's door is closed here, so its renderer must add no vertices.
        assertEquals(Map.of(), render(minecraft.level.getBlockEntity(realm.door())), "a closed door");
        // Using the door's west face opens it; the `finally` closes it again, so later tests find
        // it shut.
        use(owner, server.overworld(), realm.door(), Direction.WEST);
        try {
            assertEquals(Map.of("entity_translucent[pocketrealms:textures/misc/realm_portal_cloud.png]", 24),
                    render(minecraft.level.getBlockEntity(realm.door())));
        } finally {
            use(owner, server.overworld(), realm.door(), Direction.WEST);
        }
        BlockPos unbound = TestHost.placeRealmDoor(owner);
        use(owner, server.overworld(), unbound, Direction.WEST);
        // An open door with no realm behind it still draws nothing.
        assertEquals(Map.of(), render(minecraft.level.getBlockEntity(unbound)), "an open unbound door");

        // One use with the bound door leaves this projector at the preview stage, which draws only
        // line vertices.
        BlockPos previewed = placeProjector(unbound.offset(0, 0, 3));
        hold(owner, boundDoor.copy());
        use(owner, server.overworld(), previewed, Direction.UP);
        hold(owner, ItemStack.EMPTY);
        assertEquals(Map.of("lines", 24), render(minecraft.level.getBlockEntity(previewed)), "the preview box");
    }

    @Test
    void aResourceReloadAndALogoutClearTheClientsSnapshotCaches() {
        Minecraft minecraft = Minecraft.getInstance();
        MiniatureProjectorBlockEntity shown = (MiniatureProjectorBlockEntity) minecraft.level.getBlockEntity(projector);
        // The id under which both client caches store this projector's snapshot.
        UUID displayId = shown.displayId();
        // A one-chunk capture around the realm's core keeps the snapshot small.
        PocketRealmsNetwork.sendToServer(new ServerboundProjectorConfigurationPacket(projector, displayId,
                core.getX(), core.getZ(), 1, true, true, true));
        // Waits for the capture that the packet asked for to arrive before the caches are cleared.
        tickUntilCached(displayId);
        assertTrue(ClientMiniatureSceneCache.get(displayId).isPresent());

        minecraft.reloadResourcePacks();
        // A revision of -1 is what the cache reports for a display it no longer holds.
        assertEquals(-1L, ClientSnapshotCache.revision(displayId));

        // The projector is drawn once more, and the test then waits for its snapshot to be cached
        // again before logging out.
        render(shown);
        tickUntilCached(displayId);
        minecraft.disconnect();
        assertEquals(-1L, ClientSnapshotCache.revision(displayId));
        assertTrue(ClientMiniatureSceneCache.get(displayId).isEmpty());
        // Logging out removed the old server player, so the shared field is refreshed for other
        // tests.
        owner = TestHost.join(server, "Painter");
    }

    private static void tickUntilCached(UUID displayId) {
        // Runs at most 400 server ticks and stops early once any revision of 1 or more is cached.
        for (int tick = 0; tick < 400 && ClientSnapshotCache.revision(displayId) < 1L; tick++) {
            server.tickServer();
        }
        // Fails after the tick limit instead of letting the caller go on without a snapshot.
        assertTrue(ClientSnapshotCache.revision(displayId) >= 1L);
    }

    /** The owner places a miniature projector on the ground here, standing west of it. */
    private static BlockPos placeProjector(BlockPos pos) {
        // Stands 1.5 blocks west facing positive X, then places the projector by using the top
        // face of the block below `pos`.
        owner.teleportTo(server.overworld(), pos.getX() - 1.5, pos.getY(), pos.getZ() + 0.5, -90.0F, 0.0F);
        hold(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()));
        use(owner, server.overworld(), pos.below(), Direction.UP);
        hold(owner, ItemStack.EMPTY);
        return pos;
    }

    /** Draws the block entity with its registered renderer; the vertices it gave, by render type. */
    private static Map<String, Integer> render(BlockEntity blockEntity) {
        // A `TreeMap` gives a stable key order in failure messages; equality with `Map.of` still
        // compares contents only.
        Map<String, Integer> vertices = new TreeMap<>();
        // Each render type gets its own builder, made with a 256-byte growable buffer and that
        // type's mode and format, at partial tick 0 and an identity pose.
        Minecraft.getInstance().getBlockEntityRenderDispatcher().render(blockEntity, 0.0F, new PoseStack(),
                type -> new BufferBuilder(new ByteBufferBuilder(256), type.mode(), type.format()) {
                    @Override
                    public VertexConsumer addVertex(float x, float y, float z) {
                        // Counts one vertex under the render type's string form, which is the key
                        // the assertions use.
                        vertices.merge(type.toString(), 1, Integer::sum);
                        // Passes the vertex on, so the builder stays consistent for the renderer's
                        // later calls on it.
                        return super.addVertex(x, y, z);
                    }
                });
        return vertices;
    }
}
