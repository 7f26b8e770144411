/*
 * Integration tests that start one integrated server with a client in the same process, join two
 * players and give each a compact realm, then check the door registry, doorway geometry,
 * permission decisions, reconnect and management packets and realm core placement. The static
 * fields are filled once in start and shared by every test, so tests move the keeper with goTo or
 * walkTo before acting, and several return it to AREA when done. Packets go out through
 * PocketRealmsNetwork and the helpers tick the server afterwards, so the server has handled them
 * before the assertions run. Because the players persist across tests, denial messages are counted
 * as differences from a value taken just before the step under test.
 */
package com.cyvitro.pocketrealms.door;

import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static com.cyvitro.pocketrealms.TestHost.use;
import static com.cyvitro.pocketrealms.TestHost.walkTo;
import static com.cyvitro.pocketrealms.door.DoorActions.door;
import static com.cyvitro.pocketrealms.door.DoorActions.registerWrench;
import static com.cyvitro.pocketrealms.door.DoorActions.goTo;
import static com.cyvitro.pocketrealms.door.DoorActions.openCreation;
import static com.cyvitro.pocketrealms.door.DoorActions.place;
import static com.cyvitro.pocketrealms.door.DoorActions.useOn;
import static com.cyvitro.pocketrealms.door.DoorActions.walkThrough;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.management.RealmDoorReconnectService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.door.management.RealmReconnectOption;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmManagementPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundReconnectDoorPacket;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.permission.RealmPermissionTable;
import com.cyvitro.pocketrealms.permission.RealmRole;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.realm.core.RealmCoreItem;
import com.cyvitro.pocketrealms.realm.core.RealmCoreService;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.screen.RealmDoorReconnectScreen;
import com.cyvitro.pocketrealms.travel.DoorThreshold;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the door, travel, reconnection, management and core jobs rest on: the door registry's states,
 * the doorway crossing, access policies and roles, who may reconnect which door, who may manage a realm from where,
 * and where a realm core may go.
 */
class RealmDoorRulesTest {
    /**
     * JUnit fills this static field with one temporary directory for the whole class, and the
     * single server started in start uses it as its world.
     */
    @TempDir
    static Path world;

    static IntegratedServer server;
    static ServerPlayer keeper;
    static ServerPlayer stranger;
    static TestHost.CreatedRealm kept;
    static TestHost.CreatedRealm foreign;
    /**
     * Both players start here; doors placed in the reconnect test sit at small offsets from it,
     * and tests that travel elsewhere send the keeper back here.
     */
    static final BlockPos AREA = new BlockPos(200, -60, 0);

    @BeforeAll
    static void start() {
        server = TestHost.start(world);
        keeper = TestHost.join(server, "RuleKeeper");
        // The stranger joins directly through the player list, with a UUID derived from its name
        // by UUID.nameUUIDFromBytes, so its id is the same on every run.
        stranger = server.getPlayerList().placeNewPlayer(
                new GameProfile(UUID.nameUUIDFromBytes("RuleStranger".getBytes()), "RuleStranger"));
        // Both players stand at AREA before their realms are created.
        goTo(keeper, server.overworld(), Vec3.atBottomCenterOf(AREA));
        goTo(stranger, server.overworld(), Vec3.atBottomCenterOf(AREA));
        // kept belongs to the keeper and foreign to the stranger; later tests use foreign as a
        // realm the keeper has no rights over.
        kept = TestHost.createCompactRealm(server, keeper);
        foreign = TestHost.createCompactRealm(server, stranger);
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    /**
     * Runs on a fresh registry that is never attached to the server, so its states and revisions
     * are independent of the doors the other tests create.
     */
    @Test
    void theDoorRegistryRefusesStaleRevokedAndDuplicatedDoorsAndTracksPackedAndMissingOnes() {
        ServerLevel overworld = server.overworld();
        RealmDoorSavedData registry = new RealmDoorSavedData();
        UUID realm = UUID.randomUUID();
        UUID ownerId = UUID.randomUUID();
        // The first binding carries revision 2, so both a lower revision and an equal one with a
        // different owner can be tried against it.
        RealmDoorBinding binding = bound(UUID.randomUUID(), realm, ownerId, 2);
        BlockPos here = new BlockPos(10, -60, 10);
        BlockPos there = new BlockPos(20, -60, 10);

        assertTrue(registry.registerPlaced(overworld, here, Direction.NORTH, binding));
        // Revision 1 is older than the stored 2, so the placement is refused.
        assertFalse(registry.registerPlaced(overworld, here, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 1)));
        // Same revision but a different owner is refused as well.
        assertFalse(registry.registerPlaced(overworld, here, Direction.NORTH,
                bound(binding.doorId(), realm, UUID.randomUUID(), 2)));
        // The refused calls left the stored record untouched: it still holds revision 2.
        assertEquals(2, registry.getDoor(binding.doorId()).orElseThrow().bindingRevision());
        // A newer revision, 3, replaces the stored binding and is accepted.
        assertTrue(registry.registerPlaced(overworld, here, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 3)));
        assertEquals(3, registry.getDoor(binding.doorId()).orElseThrow().bindingRevision());

        // The same door reported placed somewhere else: the stored record is quarantined where it stood.
        assertFalse(registry.registerPlaced(overworld, there, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 3)));
        // The quarantined record keeps the position it was first placed at, not the conflicting
        // one just reported.
        RealmDoorRecord quarantined = registry.getDoor(binding.doorId()).orElseThrow();
        assertEquals(RealmDoorRegistryState.QUARANTINED, quarantined.registryState());
        assertEquals(here, quarantined.lowerPosition());
        // Marking a quarantined door missing leaves it quarantined; the second argument only grows
        // from call to call here.
        registry.markMissing(binding.doorId(), 5);
        assertEquals(RealmDoorRegistryState.QUARANTINED, state(registry, binding.doorId()));
        // Packing the door lifts the quarantine, and a packed door marked missing stays packed.
        registry.markPacked(binding.doorId(), 6);
        registry.markMissing(binding.doorId(), 7);
        assertEquals(RealmDoorRegistryState.PACKED, state(registry, binding.doorId()));
        // From the packed state the door may be placed at the other position without conflict, and
        // once placed it can be marked missing.
        assertTrue(registry.registerPlaced(overworld, there, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 3)));
        registry.markMissing(binding.doorId(), 8);
        assertEquals(RealmDoorRegistryState.MISSING, state(registry, binding.doorId()));

        // A new owner makes every older copy of the realm's bindings stale.
        registry.transferRealmOwnership(realm, UUID.randomUUID(), 9);
        // Transferring ownership raised the stored revision from 3 to 4, so the old owner's
        // revision 3 binding below no longer registers.
        assertEquals(4, registry.getDoor(binding.doorId()).orElseThrow().bindingRevision());
        assertFalse(registry.registerPlaced(overworld, there, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 3)));

        // revoke reports true only the first time; a second revoke of the same door returns false.
        assertTrue(registry.revoke(binding.doorId(), 10));
        assertFalse(registry.revoke(binding.doorId(), 11));
        // After revocation packing has no effect, and even a far newer revision, 9, cannot place
        // the door again.
        registry.markPacked(binding.doorId(), 12);
        assertEquals(RealmDoorRegistryState.REVOKED, state(registry, binding.doorId()));
        assertFalse(registry.registerPlaced(overworld, there, Direction.NORTH, bound(binding.doorId(), realm, ownerId, 9)));

        // An attuned door is registered without a position: it enters the registry as packed, with
        // a null lower position, and registering it twice is refused.
        RealmDoorBinding attuned = bound(UUID.randomUUID(), realm, ownerId, 1);
        assertTrue(registry.registerAttuned(attuned, 13));
        assertFalse(registry.registerAttuned(attuned, 14));
        assertEquals(RealmDoorRegistryState.PACKED, state(registry, attuned.doorId()));
        assertNull(registry.getDoor(attuned.doorId()).orElseThrow().lowerPosition());
        // Placing the attuned door later turns it from packed into placed, here facing east.
        assertTrue(registry.registerPlaced(overworld, here, Direction.EAST, attuned));
        assertEquals(RealmDoorRegistryState.PLACED, state(registry, attuned.doorId()));

        // Saved and loaded, the registry is the same; a door listed twice loads quarantined.
        CompoundTag saved = registry.save(new CompoundTag(), server.registryAccess());
        // Both lists are sorted by door id before comparing, so the check does not depend on the
        // order doors() returns.
        assertEquals(registry.doors().stream().sorted((a, b) -> a.doorId().compareTo(b.doorId())).toList(),
                RealmDoorSavedData.load(saved, server.registryAccess()).doors().stream()
                        .sorted((a, b) -> a.doorId().compareTo(b.doorId())).toList());
        // Element type 10 is the NBT compound tag. The list is the one stored inside saved, so the
        // entry added below changes saved itself.
        ListTag doors = saved.getList("Doors", 10);
        // The duplicate is stamped 1000 ticks ahead of the current game time; if the time were
        // 500, the loaded record would report 1500.
        long later = overworld.getGameTime() + 1000;
        // A second copy of the attuned door, claiming to be placed, is appended so the door
        // appears twice in the saved list.
        CompoundTag twice = registry.getDoor(attuned.doorId()).orElseThrow()
                .withState(RealmDoorRegistryState.PLACED, later).save();
        doors.add(twice);
        RealmDoorRecord loaded = RealmDoorSavedData.load(saved, server.registryAccess()).getDoor(attuned.doorId())
                .orElseThrow();
        // A door listed twice loads quarantined, and it keeps the later of the two last-seen
        // times.
        assertEquals(RealmDoorRegistryState.QUARANTINED, loaded.registryState());
        assertEquals(later, loaded.lastSeenGameTime());
        // With the schema version overwritten to 3, loading the same tag is rejected with
        // IllegalArgumentException.
        saved.putInt("SchemaVersion", 3);
        assertThrows(IllegalArgumentException.class, () -> RealmDoorSavedData.load(saved, server.registryAccess()));
    }

    @Test
    void aDoorwayIsCrossedOnlyThroughItsOpeningAndItsExitsLieOnEitherSide() {
        // For this north-facing door at the origin the crossing plane lies at z = 0.5: a move from
        // z 1.3 to 0.6 stops short, while 0.51 to 0.49 crosses it.
        DoorThreshold north = new DoorThreshold(new BlockPos(0, 64, 0), Direction.NORTH);
        Vec3 south = new Vec3(0.5, 64, 1.3);
        Vec3 northSide = new Vec3(0.5, 64, -0.3);
        assertTrue(north.segmentCrosses(south, northSide));
        // Moving from positive to negative z, toward north, counts as moving to the positive side;
        // the reverse move still crosses but does not.
        assertTrue(north.movedTowardPositiveSide(south, northSide));
        assertTrue(north.segmentCrosses(northSide, south));
        assertFalse(north.movedTowardPositiveSide(northSide, south));
        assertFalse(north.segmentCrosses(south, new Vec3(0.5, 64, 0.6)));
        assertTrue(north.segmentCrosses(new Vec3(0.5, 64, 0.51), new Vec3(0.5, 64, 0.49)));
        // The opening reaches a little past the block's sides: x = 1.2 still crosses, x = 1.25 no
        // longer does.
        assertTrue(north.segmentCrosses(new Vec3(1.2, 64, 1.3), new Vec3(1.2, 64, -0.3)));
        assertFalse(north.segmentCrosses(new Vec3(1.25, 64, 1.3), new Vec3(1.25, 64, -0.3)));
        // In height the opening runs from the floor at y 64 to below 66: y 65.9 crosses, 66.1 and
        // 63.8 do not.
        assertTrue(north.segmentCrosses(new Vec3(0.5, 65.9, 1.3), new Vec3(0.5, 65.9, -0.3)));
        assertFalse(north.segmentCrosses(new Vec3(0.5, 66.1, 1.3), new Vec3(0.5, 66.1, -0.3)));
        assertFalse(north.segmentCrosses(new Vec3(0.5, 63.8, 1.3), new Vec3(0.5, 63.8, -0.3)));
        // Exits lie 1.05 blocks either side of the plane at the block centre and 0.01 above the
        // floor: 0.5 - 1.05 = -0.55 on the north side, 0.5 + 1.05 = 1.55 on the south side.
        assertEquals(new Vec3(0.5, 64.01, -0.55), north.exitPosition(true));
        assertEquals(new Vec3(0.5, 64.01, 1.55), north.exitPosition(false));

        // For an east-facing door the plane is at x = 10.5: moving from x 10.2 to 10.9 crosses it,
        // and a move along z that stays at x 10.5 does not.
        DoorThreshold east = new DoorThreshold(new BlockPos(10, 64, 10), Direction.EAST);
        assertTrue(east.segmentCrosses(new Vec3(10.2, 64, 10.5), new Vec3(10.9, 64, 10.9)));
        assertFalse(east.segmentCrosses(new Vec3(10.5, 64, 10.2), new Vec3(10.5, 64, 10.9)));
        // The positive exit is 10.5 + 1.05 = 11.55 along x, at the block centre in z.
        assertEquals(new Vec3(11.55, 64.01, 10.5), east.exitPosition(true));
        // Only horizontal facings make a threshold; UP is rejected.
        assertThrows(IllegalArgumentException.class, () -> new DoorThreshold(BlockPos.ZERO, Direction.UP));
    }

    /**
     * In the allows calls, the four booleans after the door id change the outcome by position: the
     * first lets anyone enter, even a banned player; the second is needed for a team mate under
     * TEAM; the third under REDSTONE_CONTROLLED; the fourth under KEY_REQUIRED.
     */
    @Test
    void theAccessPolicyAndRolesDecideWhoEntersThroughWhichDoorAndWhoManages() {
        UUID ownerId = UUID.randomUUID();
        UUID visitor = UUID.randomUUID();
        UUID builder = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        UUID banned = UUID.randomUUID();
        UUID teamMate = UUID.randomUUID();
        UUID privateDoor = UUID.randomUUID();
        UUID invitingDoor = UUID.randomUUID();
        // A new table names only its owner and starts with the PRIVATE policy.
        RealmPermissionTable table = new RealmPermissionTable(ownerId);
        table.setPlayerRole(builder, RealmRole.BUILDER);
        table.setPlayerRole(admin, RealmRole.ADMINISTRATOR);
        table.setPlayerRole(banned, RealmRole.BANNED);

        assertEquals(RealmAccessPolicy.PRIVATE, table.accessPolicy());
        // Under PRIVATE only the owner and the administrator enter without a flag; the builder and
        // a player with no role do not.
        assertTrue(enters(table, ownerId, null) && enters(table, admin, null));
        assertFalse(enters(table, builder, null) || enters(table, visitor, null));
        assertTrue(table.allows(visitor, RealmAction.ENTER, null, true, false, false, false));
        // Leaving is allowed even for a banned player with every flag false.
        assertTrue(table.allows(banned, RealmAction.EXIT, null, false, false, false, false));

        // INVITE_ONLY admits a player holding a role, such as the builder, but not one with none.
        table.setAccessPolicy(RealmAccessPolicy.INVITE_ONLY);
        assertTrue(enters(table, builder, null));
        assertFalse(enters(table, visitor, null));
        table.setAccessPolicy(RealmAccessPolicy.TEAM);
        assertTrue(table.allows(teamMate, RealmAction.ENTER, null, false, true, false, false));
        assertFalse(enters(table, visitor, null));
        // Under REDSTONE_CONTROLLED the visitor enters only with the third flag set.
        table.setAccessPolicy(RealmAccessPolicy.REDSTONE_CONTROLLED);
        assertTrue(table.allows(visitor, RealmAction.ENTER, null, false, false, true, false));
        assertFalse(enters(table, visitor, null));
        table.setAccessPolicy(RealmAccessPolicy.KEY_REQUIRED);
        assertTrue(table.allows(visitor, RealmAction.ENTER, null, false, false, false, true));
        // LOCKED keeps out even an administrator; only the owner still enters.
        table.setAccessPolicy(RealmAccessPolicy.LOCKED);
        assertFalse(enters(table, admin, null));
        assertTrue(enters(table, ownerId, null));

        // A door rule narrows the realm's policy; its allow list invites, its deny list wins.
        table.setAccessPolicy(RealmAccessPolicy.PUBLIC);
        // Under a PUBLIC realm the visitor enters with no door given, but not through the private
        // door.
        table.setDoorRule(privateDoor, DoorAccessRule.privateDoor());
        // This door admits only players on its allow list; the builder is on both lists and is
        // refused, because the deny list wins.
        table.setDoorRule(invitingDoor, new DoorAccessRule(RealmAccessPolicy.INVITE_ONLY, Set.of(visitor, builder),
                Set.of(builder)));
        assertTrue(enters(table, visitor, null));
        assertFalse(enters(table, visitor, privateDoor));
        assertTrue(enters(table, visitor, invitingDoor));
        assertFalse(enters(table, builder, invitingDoor));
        // A banned player stays out even under PUBLIC unless the first flag is set.
        assertFalse(enters(table, banned, null));
        assertTrue(table.allows(banned, RealmAction.ENTER, null, true, false, false, false));

        // Transferring ownership makes the administrator the owner and demotes the previous owner
        // to administrator.
        table.transferOwnership(admin);
        assertEquals(RealmRole.OWNER, table.roleOf(admin));
        assertEquals(RealmRole.ADMINISTRATOR, table.roleOf(ownerId));

        // load takes the owner id, and the round trip yields the same saved tag and door rules;
        // passing the previous owner's id is rejected.
        RealmPermissionTable loaded = RealmPermissionTable.load(table.save(), admin);
        assertEquals(table.save(), loaded.save());
        assertFalse(enters(loaded, builder, invitingDoor));
        assertThrows(IllegalArgumentException.class, () -> RealmPermissionTable.load(table.save(), ownerId));
        // The realm's policy passes first: a locked realm keeps out even a door's invited player.
        table.setAccessPolicy(RealmAccessPolicy.LOCKED);
        assertFalse(enters(table, visitor, invitingDoor));
    }

    @Test
    void onlyRealmsThePlayerManagesAreOfferedAndStaleFarOrBusyDoorsAreRefused() {
        // The client runs in the same process, so the screen and menu it shows can be checked next
        // to the server's state.
        Minecraft minecraft = Minecraft.getInstance();
        ServerLevel overworld = server.overworld();
        goTo(keeper, overworld, Vec3.atBottomCenterOf(AREA));
        // A fresh, unbound door is placed near AREA and its creation menu supplies the door id
        // used below.
        BlockPos spot = AREA.offset(2, 0, 4);
        place(keeper, new ItemStack(ModItems.REALM_DOOR.get()), spot);
        RealmCreationMenu creation = openCreation(keeper, spot);
        UUID doorId = creation.doorId();

        // A stale container id is refused and leaves the creation screen open.
        int denials = denials(keeper);
        reconnect(ServerboundReconnectDoorPacket.Action.OPEN, creation.containerId + 1, spot, doorId, null);
        assertEquals(denials + 1, denials(keeper));
        assertSame(creation, keeper.containerMenu);

        // With the matching id the keeper's open container becomes the reconnect menu.
        reconnect(ServerboundReconnectDoorPacket.Action.OPEN, creation.containerId, spot, doorId, null);
        RealmDoorReconnectMenu menu = (RealmDoorReconnectMenu) keeper.containerMenu;
        // Only realms the keeper manages are offered: kept is listed, the stranger's realm is not,
        // and kept's option still has its primary door.
        List<UUID> offered = menu.options().stream().map(RealmReconnectOption::realmId).toList();
        assertTrue(offered.contains(kept.realmId()));
        assertFalse(offered.contains(foreign.realmId()));
        assertFalse(menu.options().get(offered.indexOf(kept.realmId())).missingPrimary());

        // A realm the list did not offer (a stranger's) is refused, and the screen says so.
        reconnect(ServerboundReconnectDoorPacket.Action.CONNECT, menu.containerId, spot, doorId, foreign.realmId());
        assertEquals(RealmManagementResult.ACCESS_DENIED, menu.result());
        assertFalse(door(overworld, spot).binding().isBound());
        assertInstanceOf(RealmDoorReconnectScreen.class, minecraft.screen);
        assertEquals(RealmManagementResult.ACCESS_DENIED,
                ((RealmDoorReconnectMenu) minecraft.player.containerMenu).result());
        assertEquals(RealmManagementResult.ACCESS_DENIED,
                RealmDoorReconnectService.reconnect(keeper, foreign.realmId(), door(overworld, spot)));

        // From ten blocks away the screen is closed and the door can neither be listed nor reconnected.
        walkTo(keeper, Vec3.atBottomCenterOf(spot.offset(10, 0, 0)));
        assertNull(minecraft.screen);
        denials = denials(keeper);
        reconnect(ServerboundReconnectDoorPacket.Action.OPEN, menu.containerId, spot, doorId, null);
        assertEquals(denials + 1, denials(keeper));
        assertEquals(RealmManagementResult.INVALID_DOOR,
                RealmDoorReconnectService.reconnect(keeper, kept.realmId(), door(overworld, spot)));

        // With a working primary the door becomes a private additional entrance, once.
        walkTo(keeper, Vec3.atBottomCenterOf(spot.offset(2, 0, 0)));
        reconnect(ServerboundReconnectDoorPacket.Action.OPEN, openCreation(keeper, spot).containerId, spot, doorId, null);
        menu = (RealmDoorReconnectMenu) keeper.containerMenu;
        reconnect(ServerboundReconnectDoorPacket.Action.CONNECT, menu.containerId, spot, doorId, kept.realmId());
        // The door joins kept as a secondary entrance, kept's primary door is unchanged, and the
        // new door gets the private door rule.
        RealmDoorBinding bound = door(overworld, spot).binding();
        assertEquals(kept.realmId(), bound.realmId());
        assertEquals(RealmDoorRole.SECONDARY_ENTRANCE, bound.role());
        assertEquals(kept.doorId(), realm(kept.realmId()).primaryDoorId().orElseThrow());
        assertEquals(DoorAccessRule.privateDoor(), realm(kept.realmId()).permissions().doorRules().get(doorId));
        // The door is now bound, so a second reconnect is refused as INVALID_DOOR.
        assertEquals(RealmManagementResult.INVALID_DOOR,
                RealmDoorReconnectService.reconnect(keeper, kept.realmId(), door(overworld, spot)));

        // A door whose realm is being created is not reconnected, and a realm not yet READY is not offered.
        BlockPos busy = spot.offset(0, 0, 3);
        place(keeper, new ItemStack(ModItems.REALM_DOOR.get()), busy);
        RealmCreationMenu busyMenu = openCreation(keeper, busy);
        draft(ServerboundRealmDraftPacket.Action.UPDATE, busyMenu.doorId(),
                busyMenu.configuration().withSize(RealmSizeTier.COMPACT, 256, 256));
        draft(ServerboundRealmDraftPacket.Action.VALIDATE, busyMenu.doorId(), null);
        draft(ServerboundRealmDraftPacket.Action.SUBMIT, busyMenu.doorId(), null);
        assertTrue(RealmGenerationSavedData.get(server).getByDoor(busyMenu.doorId()).isPresent());
        assertEquals(RealmManagementResult.INVALID_DOOR,
                RealmDoorReconnectService.reconnect(keeper, kept.realmId(), door(overworld, busy)));
        // After five more ticks every realm offered to the keeper is READY.
        TestHost.tick(server, 5);
        assertTrue(RealmDoorReconnectService.options(keeper).stream().allMatch(option ->
                realm(option.realmId()).lifecycleState() == RealmLifecycleState.READY));
    }

    /**
     * Each refused change leaves the policy as it was and adds one denial message, so the expected
     * count grows by one per refusal.
     */
    @Test
    void managementIsDeniedWithoutPermissionFromAfarThroughAnotherRealmsDoorAndWithinTheCooldown() {
        ServerLevel overworld = server.overworld();
        goTo(keeper, overworld, Vec3.atBottomCenterOf(AREA));
        PocketRealmRecord mine = realm(kept.realmId());
        PocketRealmRecord theirs = realm(foreign.realmId());
        RealmAccessPolicy before = theirs.permissions().accessPolicy();

        int denials = denials(keeper);
        // The keeper holds no rights over the stranger's realm, so setting its policy is refused.
        manage(foreign.realmId(), foreign.door(), RealmAccessPolicy.PUBLIC);
        assertEquals(before, theirs.permissions().accessPolicy());
        assertEquals(denials + 1, denials(keeper));

        // The keeper's own realm cannot be managed through another realm's door.
        manage(kept.realmId(), foreign.door(), RealmAccessPolicy.PUBLIC);
        assertEquals(RealmAccessPolicy.PRIVATE, mine.permissions().accessPolicy());
        assertEquals(denials + 2, denials(keeper));

        // Nine blocks from its own door the keeper is too far, and the change is refused.
        walkTo(keeper, Vec3.atBottomCenterOf(kept.door().offset(0, 0, 9)));
        manage(kept.realmId(), kept.door(), RealmAccessPolicy.PUBLIC);
        assertEquals(RealmAccessPolicy.PRIVATE, mine.permissions().accessPolicy());
        assertEquals(denials + 3, denials(keeper));

        walkTo(keeper, Vec3.atBottomCenterOf(AREA));
        TestHost.tick(server, 5);
        // Two requests are sent without ticks between them: the first, TEAM, is applied and the
        // second, PUBLIC, is refused within the cooldown.
        send(kept.realmId(), kept.door(), RealmAccessPolicy.TEAM);
        send(kept.realmId(), kept.door(), RealmAccessPolicy.PUBLIC);
        TestHost.tick(server, 3);
        assertEquals(RealmAccessPolicy.TEAM, mine.permissions().accessPolicy());
        assertEquals(denials + 4, denials(keeper));
        // Once more ticks have passed, a new change is accepted and no denial is added.
        TestHost.tick(server, 5);
        manage(kept.realmId(), kept.door(), RealmAccessPolicy.PRIVATE);
        assertEquals(RealmAccessPolicy.PRIVATE, mine.permissions().accessPolicy());
        assertEquals(denials + 4, denials(keeper));
    }

    @Test
    void aRealmCoreGoesOnlyIntoItsOwnCellInPocketSpaceWhileNoOtherCoreIsActive() {
        ServerLevel overworld = server.overworld();
        // This realm is created 200 blocks east of AREA, so its door stands apart from the doors
        // of the other tests.
        goTo(keeper, overworld, Vec3.atBottomCenterOf(AREA.offset(200, 0, 0)));
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, keeper);
        PocketRealmRecord realm = realm(created.realmId());
        // The core stands at the position recorded in the realm's arrival data, inside the pocket
        // space dimension.
        BlockPos core = realm.arrivalData().orElseThrow().corePosition();
        ServerLevel pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        RealmCoreBlockEntity coreEntity = (RealmCoreBlockEntity) pocket.getBlockEntity(core);

        // The stranger may neither pack nor extend the keeper's core.
        assertEquals(RealmCoreService.Result.DENIED, RealmCoreService.pack(stranger, coreEntity));
        assertEquals(RealmCoreService.Result.DENIED, RealmCoreService.extend(stranger, coreEntity));
        // A core cannot be placed at the realm's overworld door position.
        assertEquals(RealmCoreService.Result.INVALID_LOCATION,
                RealmCoreService.canPlace(keeper, created.realmId(), created.door()));

        // The keeper walks through the door into pocket space and stands beside the core; from
        // there no realm is offered for reconnection, though the keeper manages some.
        use(keeper, created.door());
        walkThrough(keeper, created.door(), true);
        walkTo(keeper, Vec3.atBottomCenterOf(core.offset(2, 0, 0)));
        assertTrue(RealmDoorReconnectService.options(keeper).isEmpty());

        // A second core of the realm cannot be placed while the first one stands.
        BlockPos beside = core.offset(3, 0, 3);
        assertEquals(InteractionResult.FAIL, place(keeper, RealmCoreItem.createBound(created.realmId(),
                keeper.getUUID()), beside));
        assertEquals("This realm already has an active core.", lastMessage(keeper));
        assertTrue(pocket.getBlockState(beside).isAir());

        // Packing needs room in the inventory.
        Item wrench = registerWrench();
        keeper.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench));
        for (int slot = 0; slot < keeper.getInventory().items.size(); slot++) {
            if (slot != keeper.getInventory().selected) {
                keeper.getInventory().items.set(slot, new ItemStack(ModItems.SPATIAL_CORE.get(), 64));
            }
        }
        keeper.setShiftKeyDown(true);
        // Shift-using the wrench fails with an inventory-full message and the core is left in
        // place.
        assertEquals(InteractionResult.FAIL, useOn(keeper, core));
        assertEquals("Your inventory is full.", lastMessage(keeper));
        assertTrue(pocket.getBlockState(core).is(ModBlocks.REALM_CORE.get()));
        for (int slot = 0; slot < keeper.getInventory().items.size(); slot++) {
            if (slot != keeper.getInventory().selected) {
                keeper.getInventory().items.set(slot, ItemStack.EMPTY);
            }
        }
        // With the other slots cleared, packing succeeds and the core item appears in the
        // inventory.
        assertEquals(InteractionResult.CONSUME, useOn(keeper, core));
        keeper.setShiftKeyDown(false);
        ItemStack packed = keeper.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.REALM_CORE.get())).findFirst().orElseThrow();

        // The realm's bounds must keep the cell margin: 256 blocks from the cell's edge.
        RealmBounds cell = realm.allocationBounds();
        BlockPos tooClose = new BlockPos(cell.minX() + 383, core.getY(), core.getZ());
        walkTo(keeper, Vec3.atBottomCenterOf(tooClose.offset(2, 0, 0)));
        assertEquals(InteractionResult.FAIL, place(keeper, packed, tooClose));
        assertEquals("The realm core cannot go here.", lastMessage(keeper));
        assertTrue(pocket.getBlockState(tooClose).isAir());
        BlockPos edge = tooClose.offset(1, 0, 0);
        assertEquals(InteractionResult.CONSUME, place(keeper, packed, edge));
        assertEquals(cell.minX() + 256, realm.buildBounds().minX());

        // The realm is already at its largest size, so the extender fails, the width stays 256 and
        // the extender stays in hand.
        keeper.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REALM_CORE_EXTENDER.get()));
        assertEquals(InteractionResult.FAIL, useOn(keeper, edge));
        assertEquals("The realm is already at its largest size.", lastMessage(keeper));
        assertEquals(256, realm.buildBounds().width());
        assertEquals(1, keeper.getMainHandItem().getCount());
        // The keeper is returned to AREA in the overworld.
        goTo(keeper, overworld, Vec3.atBottomCenterOf(AREA));
    }

    /**
     * Builds a READY primary-entrance binding with default settings; only the ids and the revision
     * vary.
     */
    static RealmDoorBinding bound(UUID doorId, UUID realmId, UUID ownerId, long revision) {
        return new RealmDoorBinding(doorId, realmId, ownerId, RealmDoorState.READY, RealmDoorRole.PRIMARY_ENTRANCE,
                RealmDoorSettings.DEFAULT, revision);
    }

    static RealmDoorRegistryState state(RealmDoorSavedData registry, UUID doorId) {
        return registry.getDoor(doorId).orElseThrow().registryState();
    }

    /**
     * All four flags are false, so only the roles, the realm policy and any door rule decide.
     */
    static boolean enters(RealmPermissionTable table, UUID player, UUID door) {
        return table.allows(player, RealmAction.ENTER, door, false, false, false, false);
    }

    /**
     * Counts the denial messages the player has received so far; callers compare before and after
     * values because earlier tests leave messages behind.
     */
    static int denials(ServerPlayer player) {
        return (int) player.getClientMessages().stream()
                .filter(message -> message.getString().equals("You may not do that here.")).count();
    }

    /**
     * The packet's zero argument is passed the same in every call. The three ticks let the server
     * handle the packet before the caller asserts.
     */
    static void reconnect(ServerboundReconnectDoorPacket.Action action, int containerId, BlockPos door, UUID doorId,
            UUID realmId) {
        PocketRealmsNetwork.sendToServer(new ServerboundReconnectDoorPacket(action, containerId, door, doorId, 0,
                realmId));
        TestHost.tick(server, 3);
    }

    /**
     * Reads the current draft revision so each packet matches it; the draft must already exist,
     * from an opened creation menu, or orElseThrow fails.
     */
    static void draft(ServerboundRealmDraftPacket.Action action, UUID doorId, RealmDraftConfiguration configuration) {
        long revision = RealmDraftService.get(server).getDraft(keeper, doorId).orElseThrow().revision();
        PocketRealmsNetwork.sendToServer(new ServerboundRealmDraftPacket(action, doorId, revision, configuration));
        TestHost.tick(server, 3);
    }

    /**
     * Sends without ticking, so several requests can reach the server within the same ticks; the
     * role arguments are fixed and only the realm, anchor and policy vary.
     */
    static void send(UUID realmId, BlockPos anchor, RealmAccessPolicy policy) {
        PocketRealmsNetwork.sendToServer(new ServerboundRealmManagementPacket(
                ServerboundRealmManagementPacket.Operation.SET_REALM_POLICY, realmId, null, null, anchor,
                RealmDoorRole.SECONDARY_ENTRANCE, RealmRole.VISITOR, policy));
    }

    /**
     * Sends, then ticks six times so the request is handled before the caller checks the policy.
     */
    static void manage(UUID realmId, BlockPos anchor, RealmAccessPolicy policy) {
        send(realmId, anchor, policy);
        TestHost.tick(server, 6);
    }

    /**
     * Reads the live record from the server's saved data; the tests hold these records and see
     * later changes through them.
     */
    static PocketRealmRecord realm(UUID realmId) {
        return PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow();
    }
}
