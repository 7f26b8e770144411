/*
 * Runs realm-door scenarios against one integrated server started for the whole class, acting as
 * players and reading the mod's saved data to check the outcome. Every test shares the static
 * server, the survival player "owner" and the registered wrench. Each test first calls freshArea,
 * which moves the owner to a new overworld spot so that blocks from earlier tests stay out of the
 * way. The helpers at the end look up door records, realm records and the pocket dimension, and
 * each throws if the lookup is empty. Client requests go through manage or sendToServer, followed
 * by server ticks before any assertion reads the result.
 */
package com.cyvitro.pocketrealms.door;

import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static com.cyvitro.pocketrealms.TestHost.use;
import static com.cyvitro.pocketrealms.TestHost.walkTo;
import static com.cyvitro.pocketrealms.door.DoorActions.attempt;
import static com.cyvitro.pocketrealms.door.DoorActions.door;
import static com.cyvitro.pocketrealms.door.DoorActions.goTo;
import static com.cyvitro.pocketrealms.door.DoorActions.openCreation;
import static com.cyvitro.pocketrealms.door.DoorActions.place;
import static com.cyvitro.pocketrealms.door.DoorActions.registerWrench;
import static com.cyvitro.pocketrealms.door.DoorActions.useOn;
import static com.cyvitro.pocketrealms.door.DoorActions.walkThrough;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.client.ClientTravelTransitionHandler;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmManagementPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundReconnectDoorPacket;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmRole;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlock;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.realm.core.RealmCoreItem;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;
import com.cyvitro.pocketrealms.screen.RealmDoorReconnectScreen;
import com.cyvitro.pocketrealms.travel.DoorThreshold;
import com.cyvitro.pocketrealms.travel.RealmTravelSavedData;
import com.cyvitro.pocketrealms.travel.TravelContext;
import com.cyvitro.pocketrealms.travel.TravelResult;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Realm doors, travel, door reconnection, realm management and the realm core, each run from the start the
 * way a player runs it. The world allows one open journey per player and realms up to 320 blocks wide.
 */
class RealmDoorJobsTest {
    /**
     * Because the field is static, JUnit creates a single temporary directory for the whole class,
     * and it serves as the world folder that start writes config into and boots the server from.
     */
    @TempDir
    static Path world;

    static IntegratedServer server;
    static ServerPlayer owner;
    static Item wrench;
    /**
     * Counts the areas handed out by freshArea; it starts at zero and is pre-incremented, so the
     * first area sits at x = 200.
     */
    static int nextArea;

    /**
     * Runs once before any test: it writes the server config, then starts the server, then
     * registers the wrench, then joins the owner.
     */
    @BeforeAll
    static void start() throws IOException {
        // The serverconfig folder has to exist before writeString, which does not create missing
        // parent directories.
        Files.createDirectories(world.resolve("serverconfig"));
        // The tests rely on these limits: a width cap of 320 is the size the core extender stops
        // at, a nesting depth of 1 is what yields NESTING_LIMIT in refusals, and 64 realms per
        // player leaves room for every createCompactRealm call made for the owner.
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"), """
                [realms]
                maxRealmsPerPlayer = 64
                maximumRealmWidth = 320
                maximumRealmDepth = 320
                [nesting]
                maximumNestingDepth = 1
                """);
        server = TestHost.start(world);
        // registerWrench returns the existing item when its id is already in the item registry, so
        // calling it again on the same registry does not register the id twice.
        wrench = registerWrench();
        // The one player whose state carries from test to test: position, level, game mode and
        // open journeys.
        owner = TestHost.join(server, "DoorKeeper");
    }

    @AfterAll
    static void stop() {
        // Runs once after every test has finished.
        server.stopServer();
    }

    /**
     * A new door placed in survival starts unbound and its record is PLACED. Breaking it in
     * survival packs the record, and the dropped item carries the same binding. Placing that item
     * again reuses the door id and moves the record's position. Breaking it in creative leaves the
     * record MISSING.
     */
    @Test
    void aDoorIsPlacedPackedByASurvivalBreakPlacedAgainUnderItsIdAndMissingWhenRemovedOtherwise() {
        // Two blocks east of the area's block, so the door does not stand where the owner is.
        BlockPos spot = freshArea(owner).offset(2, 0, 0);
        ServerLevel overworld = server.overworld();
        assertEquals(InteractionResult.CONSUME, place(owner, new ItemStack(ModItems.REALM_DOOR.get()), spot));

        // A door occupies two blocks: its lower half at the hit position and its upper half
        // directly above.
        assertSame(DoubleBlockHalf.LOWER, overworld.getBlockState(spot).getValue(DoorBlock.HALF));
        assertSame(DoubleBlockHalf.UPPER, overworld.getBlockState(spot.above()).getValue(DoorBlock.HALF));
        RealmDoorBinding binding = door(overworld, spot).binding();
        assertEquals(owner.getUUID(), binding.ownerId());
        assertEquals(RealmDoorState.UNBOUND, binding.state());
        RealmDoorRecord record = record(binding.doorId());
        assertEquals(RealmDoorRegistryState.PLACED, record.registryState());
        assertEquals(spot, record.lowerPosition());
        assertEquals(overworld.dimension(), record.dimension());

        assertTrue(owner.gameMode.destroyBlock(spot));
        assertTrue(overworld.getBlockState(spot).isAir() && overworld.getBlockState(spot.above()).isAir());
        assertEquals(RealmDoorRegistryState.PACKED, record(binding.doorId()).registryState());
        // Walking onto the broken door's spot lets the owner pick up the drop, which the next
        // lines then look for in the inventory.
        walkTo(owner, Vec3.atBottomCenterOf(spot));
        ItemStack dropped = owner.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.REALM_DOOR.get())).findFirst().orElseThrow();
        assertEquals(binding, RealmDoorItem.readBinding(dropped).orElseThrow());

        // Three blocks further east, so the second placement is a different position from the
        // first and the record's lowerPosition has to change.
        BlockPos again = spot.offset(3, 0, 0);
        assertEquals(InteractionResult.CONSUME, place(owner, dropped, again));
        assertEquals(binding.doorId(), door(overworld, again).binding().doorId());
        assertEquals(RealmDoorRegistryState.PLACED, record(binding.doorId()).registryState());
        assertEquals(again, record(binding.doorId()).lowerPosition());

        // The try/finally puts the shared owner back into survival even when the assertion fails,
        // because later tests break and pick up blocks as a survival player.
        owner.setGameMode(GameType.CREATIVE);
        try {
            assertTrue(owner.gameMode.destroyBlock(again));
        } finally {
            owner.setGameMode(GameType.SURVIVAL);
        }
        assertEquals(RealmDoorRegistryState.MISSING, record(binding.doorId()).registryState());
    }

    /**
     * A door attuned at the realm core carries a binding for that realm. When it is placed inside
     * the pocket dimension, its block comes up QUARANTINED while its record stays PACKED with no
     * position.
     */
    @Test
    void aBoundDoorPlacedWhereItsRoleMayNotStandIsQuarantined() {
        freshArea(owner);
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        RealmArrivalData arrival = realm(created.realmId()).arrivalData().orElseThrow();
        ServerLevel pocket = pocket();
        // The door is opened first; walkThrough only crosses an open doorway.
        use(owner, created.door());
        walkThrough(owner, created.door(), true);
        assertSame(pocket, owner.serverLevel());

        // An entrance attuned at the core is placed inside the realm, where entrances may not stand.
        walkTo(owner, Vec3.atBottomCenterOf(arrival.corePosition().offset(2, 0, 0)));
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REALM_DOOR.get()));
        // Using a door item on the core attunes it in the hand, so the stack read on the next line
        // now carries a binding.
        assertEquals(InteractionResult.CONSUME, useOn(owner, arrival.corePosition()));
        ItemStack entrance = owner.getMainHandItem();
        UUID doorId = RealmDoorItem.readBinding(entrance).orElseThrow().doorId();
        // Two blocks east and three south of the core, inside the realm and next to where the
        // owner stands.
        BlockPos inside = arrival.corePosition().offset(2, 0, 3);
        assertEquals(InteractionResult.CONSUME, place(owner, entrance, inside));

        RealmDoorBinding binding = door(pocket, inside).binding();
        assertEquals(doorId, binding.doorId());
        assertEquals(RealmDoorState.QUARANTINED, binding.state());
        RealmDoorRecord record = record(doorId);
        assertEquals(RealmDoorRegistryState.PACKED, record.registryState());
        assertEquals(null, record.lowerPosition());
        // Takes the owner back out through the internal door. The world allows only one open
        // journey per player, so a journey left open here would get in the way of later tests.
        leaveRealm(owner, created.realmId());
    }

    /**
     * A full round trip. Crossing the open exterior door along its facing puts the player on the
     * internal door's exit position with one travel context recorded, and the client handler is
     * told the realm is being entered. Crossing the internal door brings the player back to the
     * exterior door's exit position and clears the context.
     */
    @Test
    void walkingThroughTheOpenExteriorDoorEntersTheRealmAndTheInternalDoorLeadsBack() {
        freshArea(owner);
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        RealmArrivalData arrival = realm(created.realmId()).arrivalData().orElseThrow();
        ServerLevel overworld = server.overworld();
        ServerLevel pocket = pocket();

        use(owner, created.door());
        assertTrue(overworld.getBlockState(created.door()).getValue(DoorBlock.OPEN));
        walkThrough(owner, created.door(), true);
        // One extra tick before the level and position are checked.
        TestHost.tick(server, 1);

        assertSame(pocket, owner.serverLevel());
        Direction internalFacing = pocket.getBlockState(arrival.internalDoorPosition()).getValue(DoorBlock.FACING);
        // An exact position match: the arrival point is computed from the internal door's
        // threshold with exitPosition(false), while the return further down uses
        // exitPosition(true) at the exterior door.
        assertEquals(new DoorThreshold(arrival.internalDoorPosition(), internalFacing).exitPosition(false),
                owner.position());
        // The context remembers where the journey began (door id, dimension and lower position),
        // and the return trip leads back to that same door.
        List<TravelContext> journey = RealmTravelSavedData.get(server).contexts(owner.getUUID());
        assertEquals(1, journey.size());
        assertEquals(created.doorId(), journey.get(0).sourceDoorId());
        assertEquals(overworld.dimension(), journey.get(0).sourceDimension());
        assertEquals(created.door(), journey.get(0).sourceDoorPosition());
        assertEquals(created.realmId(), ClientTravelTransitionHandler.lastRealmId());
        assertTrue(ClientTravelTransitionHandler.entering());

        // Thirty ticks are waited out before each further crossing; leaveRealm does the same once
        // the travel cooldown has passed.
        TestHost.tick(server, 30);
        use(owner, arrival.internalDoorPosition());
        walkThrough(owner, arrival.internalDoorPosition(), true);
        TestHost.tick(server, 1);

        assertSame(overworld, owner.serverLevel());
        Direction facing = overworld.getBlockState(created.door()).getValue(DoorBlock.FACING);
        assertEquals(new DoorThreshold(created.door(), facing).exitPosition(true), owner.position());
        assertTrue(RealmTravelSavedData.get(server).contexts(owner.getUUID()).isEmpty());
        assertFalse(ClientTravelTransitionHandler.entering());

        // Jumps across the open doorway in one tick (a pearl, a command) are no walk through it.
        TestHost.tick(server, 30);
        Vec3 center = Vec3.atBottomCenterOf(created.door());
        // The player starts 20 blocks behind the door against its facing and ends 20 blocks ahead
        // of it, and must still be in the overworld afterwards.
        walkTo(owner, center.add(facing.getStepX() * -20, 0, facing.getStepZ() * -20));
        walkTo(owner, center.add(facing.getStepX() * 20, 0, facing.getStepZ() * 20));
        assertSame(overworld, owner.serverLevel());
    }

    /**
     * A second player owns the realm, so the shared owner can be tested as a stranger. The
     * try/finally removes that player from the player list even if an assertion fails.
     */
    @Test
    void aStrangerANestedJourneyAndADoorWhoseRecordNoLongerMatchesAreRefusedWithoutTeleport() {
        // nameUUIDFromBytes derives the same UUID from the same name on every run.
        ServerPlayer wanderer = server.getPlayerList().placeNewPlayer(
                new GameProfile(UUID.nameUUIDFromBytes("Wanderer".getBytes()), "Wanderer"));
        try {
            refusals(wanderer);
        } finally {
            server.getPlayerList().remove(wanderer);
        }
    }

    /**
     * The wanderer owns the realm and the owner is the stranger. Three refusals are checked: the
     * stranger gets ACCESS_DENIED at a private realm, the realm's owner gets NESTING_LIMIT while a
     * journey is still open, and a door whose record has been quarantined by a copy gets
     * INVALID_DOOR. None of them changes the player's level.
     */
    private static void refusals(ServerPlayer wanderer) {
        freshArea(owner);
        // Brings the wanderer to the owner's fresh area, so the wanderer's realm door is created
        // there.
        goTo(wanderer, server.overworld(), owner.position());
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, wanderer);
        BlockPos entrance = created.door();
        ServerLevel overworld = server.overworld();
        use(wanderer, entrance);

        // The realm is private: another player may not enter.
        walkThrough(owner, entrance, true);
        assertSame(overworld, owner.serverLevel());
        assertEquals(TravelResult.ACCESS_DENIED, attempt(owner, entrance));
        // Moves the owner four blocks south of the entrance, out of the doorway the wanderer walks
        // through next.
        goTo(owner, overworld, Vec3.atBottomCenterOf(entrance.offset(0, 0, 4)));

        // The realm's owner enters, is carried back out without the door, and may not start a second journey.
        walkThrough(wanderer, entrance, true);
        assertSame(pocket(), wanderer.serverLevel());
        // goTo teleports the wanderer straight back to the overworld, so the journey begun at the
        // door is never closed by the internal door.
        goTo(wanderer, overworld, Vec3.atBottomCenterOf(entrance.offset(0, 0, 2)));
        TestHost.tick(server, 30);
        // With one journey already open and a nesting depth of 1, this crossing leaves the
        // wanderer in the overworld, and attempt reports the reason.
        walkThrough(wanderer, entrance, true);
        assertSame(overworld, wanderer.serverLevel());
        assertEquals(TravelResult.NESTING_LIMIT, attempt(wanderer, entrance));

        // A copy of the door's binding placed elsewhere quarantines the record of the original.
        ItemStack copy = new ItemStack(ModItems.REALM_DOOR.get());
        // The copy gets the entrance's binding, door id included, so two placed blocks now claim
        // one record.
        RealmDoorItem.writeBinding(copy, door(overworld, entrance).binding());
        BlockPos elsewhere = entrance.offset(4, 0, 0);
        place(wanderer, copy, elsewhere);
        assertEquals(RealmDoorState.QUARANTINED, door(overworld, elsewhere).binding().state());
        assertEquals(RealmDoorRegistryState.QUARANTINED, record(created.doorId()).registryState());
        // The original block still reads READY; the refusal that follows comes from the record
        // being QUARANTINED, not from the block's own state.
        assertEquals(RealmDoorState.READY, door(overworld, entrance).binding().state());
        assertEquals(TravelResult.INVALID_DOOR, attempt(wanderer, entrance));
        TestHost.tick(server, 30);
        // Walking against the facing does not carry the wanderer anywhere either.
        walkThrough(wanderer, entrance, false);
        assertSame(overworld, wanderer.serverLevel());
    }

    /**
     * After the realm's primary door is removed, a new unbound door opens the creation menu and
     * saves a draft. The reconnect screen lists the owner's realms and marks this one as missing
     * its primary door. Back returns to the creation screen with the draft's revision and tier
     * unchanged. Connect then binds the new door as the realm's primary entrance and closes every
     * menu.
     */
    @Test
    void theReconnectScreenListsTheOwnersRealmsGoesBackToTheDraftAndConnectsTheDoor() {
        // The client instance is used to find the open screen and to click buttons through
        // TestHost.
        Minecraft minecraft = Minecraft.getInstance();
        freshArea(owner);
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        owner.setGameMode(GameType.CREATIVE);
        try {
            // A creative break leaves the door's record MISSING, as the first test shows, so the
            // realm is left without its primary door.
            owner.gameMode.destroyBlock(created.door());
        } finally {
            owner.setGameMode(GameType.SURVIVAL);
        }
        assertEquals(RealmDoorRegistryState.MISSING, record(created.doorId()).registryState());

        BlockPos spot = created.door().offset(0, 0, 3);
        place(owner, new ItemStack(ModItems.REALM_DOOR.get()), spot);
        RealmCreationMenu creation = openCreation(owner, spot);
        TestHost.tick(server, 1);
        // These three clicks edit the draft and save it; the revision read afterwards belongs to
        // that saved draft.
        TestHost.click(minecraft, ">");
        TestHost.clickOption(minecraft, 0, 0);
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 2);
        UUID doorId = creation.doorId();
        long revision = RealmDraftService.get(server).getDraft(owner, doorId).orElseThrow().revision();

        // The OPEN request names the creation menu's container id, the door's position and its id;
        // the reconnect screen that appears is the response.
        PocketRealmsNetwork.sendToServer(new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.OPEN,
                creation.containerId, spot, doorId, 0, null));
        TestHost.tick(server, 2);
        assertInstanceOf(RealmDoorReconnectScreen.class, minecraft.screen);
        RealmDoorReconnectMenu shown = (RealmDoorReconnectMenu) minecraft.player.containerMenu;
        List<UUID> offered = shown.options().stream().map(option -> option.realmId()).toList();
        // The created realm's row index is kept and reused later, when that row is clicked in the
        // reopened screen.
        int row = offered.indexOf(created.realmId());
        assertTrue(shown.options().get(row).missingPrimary());

        TestHost.click(minecraft, "Back");
        TestHost.tick(server, 2);
        assertInstanceOf(RealmCreationScreen.class, minecraft.screen);
        RealmCreationMenu reopened = (RealmCreationMenu) minecraft.player.containerMenu;
        assertEquals(revision, reopened.revision());
        assertEquals(RealmSizeTier.COMPACT, reopened.configuration().sizeTier());

        // A second OPEN request has to carry the new container id of the reopened creation menu.
        PocketRealmsNetwork.sendToServer(new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.OPEN,
                reopened.containerId, spot, doorId, 0, null));
        TestHost.tick(server, 2);
        TestHost.clickOption(minecraft, 0, row);
        TestHost.click(minecraft, "Connect");
        TestHost.tick(server, 2);

        RealmDoorBinding bound = door(server.overworld(), spot).binding();
        assertEquals(created.realmId(), bound.realmId());
        assertEquals(RealmDoorState.READY, bound.state());
        assertEquals(RealmDoorRole.PRIMARY_ENTRANCE, bound.role());
        assertEquals(doorId, realm(created.realmId()).primaryDoorId().orElseThrow());
        assertEquals(RealmDoorRegistryState.PLACED, record(doorId).registryState());
        // With every menu closed, the server has the owner back on its inventory menu and the
        // client shows no screen.
        assertSame(owner.inventoryMenu, owner.containerMenu);
        assertEquals(null, minecraft.screen);
        assertEquals("Door reconnected.", lastMessage(owner));
    }

    /**
     * Sends each management operation from the client as one packet and checks the realm record,
     * the door blocks, the door records and the core afterwards. The operations are: making the
     * realm public, binding a second door, setting that door's policy, adding and then removing a
     * player's role, revoking the door, and transferring ownership. No request may produce the
     * "You may not do that here." message.
     */
    @Test
    void managementRequestsFromTheClientBindRevokeSetPoliciesAndRolesAndTransferTheRealm() {
        freshArea(owner);
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        PocketRealmRecord realm = realm(created.realmId());
        // The friend is only a UUID and never joins the server; roles and ownership are stored by
        // id.
        UUID friend = UUID.nameUUIDFromBytes("Friend".getBytes());
        BlockPos anchor = created.door();

        manage(ServerboundRealmManagementPacket.Operation.SET_REALM_POLICY, created.realmId(), null, null, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.PUBLIC);
        assertEquals(RealmAccessPolicy.PUBLIC, realm.permissions().accessPolicy());

        BlockPos extra = anchor.offset(0, 0, 3);
        // A new unbound door three blocks south of the realm's entrance; BIND_ADDITIONAL below
        // attaches it to the realm.
        place(owner, new ItemStack(ModItems.REALM_DOOR.get()), extra);
        UUID extraId = door(server.overworld(), extra).binding().doorId();
        manage(ServerboundRealmManagementPacket.Operation.BIND_ADDITIONAL, created.realmId(), null, null, extra,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.INVITE_ONLY);
        RealmDoorBinding additional = door(server.overworld(), extra).binding();
        assertEquals(created.realmId(), additional.realmId());
        assertEquals(RealmDoorState.READY, additional.state());
        assertEquals(RealmDoorRole.SECONDARY_ENTRANCE, additional.role());
        // Binding the door with INVITE_ONLY also gives it its own access rule in the realm's
        // permissions.
        assertEquals(RealmAccessPolicy.INVITE_ONLY, realm.permissions().doorRules().get(extraId).policy());
        assertTrue(realm.doorIds().contains(extraId));

        manage(ServerboundRealmManagementPacket.Operation.SET_DOOR_POLICY, created.realmId(), extraId, null, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.TEAM);
        // The SET_DOOR_POLICY request results in a rule with the TEAM policy and two empty sets.
        assertEquals(new DoorAccessRule(RealmAccessPolicy.TEAM, Set.of(), Set.of()),
                realm.permissions().doorRules().get(extraId));

        manage(ServerboundRealmManagementPacket.Operation.SET_PLAYER_ROLE, created.realmId(), null, friend, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.BUILDER, RealmAccessPolicy.PUBLIC);
        assertEquals(RealmRole.BUILDER, realm.permissions().roleOf(friend));
        manage(ServerboundRealmManagementPacket.Operation.REMOVE_PLAYER_ROLE, created.realmId(), null, friend, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.PUBLIC);
        // After REMOVE_PLAYER_ROLE, roleOf returns VISITOR for the friend.
        assertEquals(RealmRole.VISITOR, realm.permissions().roleOf(friend));

        manage(ServerboundRealmManagementPacket.Operation.REVOKE_DOOR, created.realmId(), extraId, null, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.PUBLIC);
        assertEquals(RealmDoorRegistryState.REVOKED, record(extraId).registryState());
        assertEquals(RealmDoorState.DISABLED, door(server.overworld(), extra).binding().state());
        // After revocation the record reads REVOKED, the block reads DISABLED, and the door id is
        // no longer among the realm's doors.
        assertFalse(realm.doorIds().contains(extraId));

        manage(ServerboundRealmManagementPacket.Operation.TRANSFER_OWNERSHIP, created.realmId(), null, friend, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, RealmAccessPolicy.PUBLIC);
        assertEquals(friend, realm.ownerId());
        // The previous owner stays on as ADMINISTRATOR rather than losing their role.
        assertEquals(RealmRole.ADMINISTRATOR, realm.permissions().roleOf(owner.getUUID()));
        assertEquals(friend, door(server.overworld(), anchor).binding().ownerId());
        assertEquals(friend, record(created.doorId()).ownerId());
        // The ownership change reaches the placed door, and its binding revision matches the
        // record's, so block and record agree.
        assertEquals(record(created.doorId()).bindingRevision(), door(server.overworld(), anchor).binding().bindingRevision());
        BlockPos core = realm.arrivalData().orElseThrow().corePosition();
        assertEquals(friend, ((RealmCoreBlockEntity) pocket().getBlockEntity(core)).ownerId());
        assertTrue(owner.getClientMessages().stream().noneMatch(
                message -> message.getString().equals("You may not do that here.")));
    }

    /**
     * Inside the realm, the owner uses the core with the wrench to hide it and show it again, and
     * sneak-uses it to pack it into an item. Placing that item elsewhere moves the core along with
     * the build bounds. The extender widens the bounds up to the 320 cap. A door attuned at the
     * core becomes a secondary entrance that leads into the realm and then back out to itself.
     */
    @Test
    void theOwnerHidesPacksMovesAndExtendsTheCoreAndAttunesADoorThatLeadsIntoTheRealm() {
        BlockPos area = freshArea(owner);
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        PocketRealmRecord realm = realm(created.realmId());
        ServerLevel pocket = pocket();
        BlockPos core = realm.arrivalData().orElseThrow().corePosition();
        use(owner, created.door());
        walkThrough(owner, created.door(), true);
        assertSame(pocket, owner.serverLevel());
        walkTo(owner, Vec3.atBottomCenterOf(core.offset(2, 0, 0)));

        // The wrench lets a sneaking player use blocks; both the plain and the sneaking use on the
        // core are checked below.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench));
        assertEquals(InteractionResult.CONSUME, useOn(owner, core));
        assertTrue(pocket.getBlockState(core).getValue(RealmCoreBlock.HIDDEN));
        assertEquals("Realm core hidden.", lastMessage(owner));
        assertEquals(InteractionResult.CONSUME, useOn(owner, core));
        assertFalse(pocket.getBlockState(core).getValue(RealmCoreBlock.HIDDEN));
        assertEquals("Realm core shown.", lastMessage(owner));

        owner.setShiftKeyDown(true);
        try {
            assertEquals(InteractionResult.CONSUME, useOn(owner, core));
        } finally {
            owner.setShiftKeyDown(false);
        }
        // Packing removes the core block and switches the realm's boundaries off until the core is
        // placed again.
        assertTrue(pocket.getBlockState(core).isAir());
        assertFalse(realm.boundariesEnabled());
        ItemStack packed = owner.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.REALM_CORE.get())).findFirst().orElseThrow();
        assertEquals(created.realmId(), RealmCoreItem.realmId(packed).orElseThrow());

        BlockPos moved = core.offset(10, 0, 10);
        assertEquals(InteractionResult.CONSUME, place(owner, packed, moved));
        assertTrue(pocket.getBlockState(moved).is(ModBlocks.REALM_CORE.get()));
        assertEquals(created.realmId(), ((RealmCoreBlockEntity) pocket.getBlockEntity(moved)).realmId());
        // After the move, the bounds are centred on the new core: from x - 128 to x + 127 gives
        // 256 blocks, and likewise on z, with the height running from -64 to 319.
        assertEquals(new RealmBounds(moved.getX() - 128, -64, moved.getZ() - 128, moved.getX() + 127, 319,
                moved.getZ() + 127), realm.buildBounds());
        assertEquals(moved, realm.arrivalData().orElseThrow().corePosition());
        assertTrue(realm.boundariesEnabled());

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REALM_CORE_EXTENDER.get(), 2));
        assertEquals(InteractionResult.CONSUME, useOn(owner, moved));
        // One extender use adds 32 blocks on each side: x - 160 to x + 159 is 320 blocks, and one
        // of the two items is used up.
        assertEquals(new RealmBounds(moved.getX() - 160, -64, moved.getZ() - 160, moved.getX() + 159, 319,
                moved.getZ() + 159), realm.buildBounds());
        assertEquals(1, owner.getMainHandItem().getCount());
        assertEquals("Realm core updated.", lastMessage(owner));
        // At 320 blocks, the configured maximum width, a second use fails, leaves the remaining
        // item in the hand and reports the reason.
        assertEquals(InteractionResult.FAIL, useOn(owner, moved));
        assertEquals(320, realm.buildBounds().width());
        assertEquals(1, owner.getMainHandItem().getCount());
        assertEquals("The realm is already at its largest size.", lastMessage(owner));

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REALM_DOOR.get()));
        assertEquals(InteractionResult.CONSUME, useOn(owner, moved));
        assertEquals("Door attuned to this realm.", lastMessage(owner));
        ItemStack attuned = owner.getMainHandItem();
        RealmDoorBinding binding = RealmDoorItem.readBinding(attuned).orElseThrow();
        assertEquals(created.realmId(), binding.realmId());
        assertEquals(RealmDoorRole.SECONDARY_ENTRANCE, binding.role());
        // An attuned door is a SECONDARY_ENTRANCE whose record is PACKED until it is placed.
        assertEquals(RealmDoorRegistryState.PACKED, record(binding.doorId()).registryState());

        BlockPos internal = realm.arrivalData().orElseThrow().internalDoorPosition();
        // Waits two blocks north of the internal door before the cooldown and the walk out, as
        // leaveRealm does.
        walkTo(owner, Vec3.atBottomCenterOf(internal.offset(0, 0, -2)));
        TestHost.tick(server, 30);
        use(owner, internal);
        walkThrough(owner, internal, true);
        assertSame(server.overworld(), owner.serverLevel());
        // Two blocks east and six south of the area's block; the owner waits two blocks west of it
        // before placing.
        BlockPos outside = area.offset(2, 0, 6);
        goTo(owner, server.overworld(), Vec3.atBottomCenterOf(outside.offset(-2, 0, 0)));
        assertEquals(InteractionResult.CONSUME, place(owner, attuned, outside));
        assertEquals(RealmDoorRegistryState.PLACED, record(binding.doorId()).registryState());
        TestHost.tick(server, 30);
        use(owner, outside);
        walkThrough(owner, outside, true);
        assertSame(pocket, owner.serverLevel());
        // The new journey's source is the attuned door rather than the realm's first door.
        assertEquals(binding.doorId(), RealmTravelSavedData.get(server).contexts(owner.getUUID()).get(0).sourceDoorId());
        TestHost.tick(server, 30);
        walkThrough(owner, internal, true);
        assertSame(server.overworld(), owner.serverLevel());
        // Leaving through the internal door returns the owner to the door the journey started
        // from, one block north of its lower half.
        assertEquals(outside.north(), owner.blockPosition());
    }

    /** Moves the player to an overworld spot of its own along the x axis and returns the block it stands on. */
    static BlockPos freshArea(ServerPlayer player) {
        // Pre-incrementing gives x = 200, 400, 600 and so on, so each test's area lies 200 blocks
        // east of the previous one, always at y = -60 and z = 0.
        BlockPos area = new BlockPos(200 * ++nextArea, -60, 0);
        goTo(player, server.overworld(), Vec3.atBottomCenterOf(area));
        return area;
    }

    /** The player walks to the realm's internal door and out through it once the travel cooldown has passed. */
    static void leaveRealm(ServerPlayer player, UUID realmId) {
        // Waits two blocks north of the internal door, lets 30 ticks pass, opens the door and then
        // walks through it along its facing.
        BlockPos internal = realm(realmId).arrivalData().orElseThrow().internalDoorPosition();
        walkTo(player, Vec3.atBottomCenterOf(internal.offset(0, 0, -2)));
        TestHost.tick(server, 30);
        use(player, internal);
        walkThrough(player, internal, true);
    }

    /**
     * The request is sent from the client side like a player's own action, and six server ticks
     * run before the caller reads the saved data.
     */
    static void manage(ServerboundRealmManagementPacket.Operation operation, UUID realmId, UUID doorId,
            UUID subjectId, BlockPos anchor, RealmDoorRole doorRole, RealmRole realmRole,
            RealmAccessPolicy policy) {
        PocketRealmsNetwork.sendToServer(new ServerboundRealmManagementPacket(operation, realmId, doorId, subjectId,
                anchor, doorRole, realmRole, policy));
        TestHost.tick(server, 6);
    }

    static ServerLevel pocket() {
        // The pocket dimension that holds the realms and their interiors.
        return server.getLevel(PocketRealmDimensions.POCKET_SPACE);
    }

    static RealmDoorRecord record(UUID doorId) {
        // Throws if the door has no record, which fails the calling test.
        return RealmDoorSavedData.get(server).getDoor(doorId).orElseThrow();
    }

    static PocketRealmRecord realm(UUID realmId) {
        // Throws if no realm record exists for the id, which fails the calling test.
        return PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow();
    }
}
