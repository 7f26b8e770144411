/*
 * Game tests for linking a new door to an existing pocket realm, driven through
 * ServerboundReconnectDoorPacket.apply and RealmDoorReconnectService. Each test first builds a
 * Fixture: a reserved, READY realm with arrival data and a registered primary door, at an absolute
 * position spaced 32 blocks apart by test index. The test then uses place() to add an unbound door
 * and puts the player near it. It checks the door binding, the primary designation, per-door
 * access rules, the realm and generation job counts, and the open menu. Tests that go through the
 * packet handler must first set the menu as the player's open container and build the request from
 * that menu.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmDraft;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorSettings;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmDoorReconnectService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.door.management.RealmReconnectOption;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmRole;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmCreationTransaction;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationMode;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The tests work at absolute coordinates around x 40,000 rather than inside the structure the
 * helper provides, so the shared template only has to load.
 */
@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmDoorReconnectGameTests {
    /**
     * All six tests share the same annotation settings and differ only in the fixture index they
     * pass, which keeps their blocks apart.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void brokenPrimaryReconnectsWithoutRegeneratingOrChangingAccess(GameTestHelper helper) {
        // Index 0 puts this fixture's door at x 40,000.
        Fixture fixture = fixture(helper, 0);
        ServerPlayer actor = fixture.actor();
        PocketRealmRecord realm = fixture.realm();
        ServerLevel level = actor.m_284548_();
        RealmDoorSavedData registry = RealmDoorSavedData.get(actor.f_8924_);
        // Keep the original door's id, because its registry record and its access rule are looked
        // up by this id after the block is gone.
        UUID originalId = fixture.original().binding().doorId();

        // Random allow and deny sets make this rule distinct from any default, so the later
        // equality check proves that this exact rule was copied.
        DoorAccessRule rule = new DoorAccessRule(RealmAccessPolicy.INVITE_ONLY, Set.of(UUID.randomUUID()), Set.of(UUID.randomUUID()));
        realm.permissions().setDoorRule(originalId, rule);

        // Removing the original's block with false as the second argument should be enough to move
        // its registry record to MISSING, which the next check requires.
        level.m_7471_(fixture.original().m_58899_(), false);
        helper.m_246336_(registry.getDoor(originalId).orElseThrow().registryState() == RealmDoorRegistryState.MISSING,
                "Breaking a placed entrance must mark its registry record missing");

        RealmDoorBlockEntity door = place(level, fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), actor.m_20148_()));
        // Keep the player about two blocks from the new door, because reconnecting from far away
        // fails with INVALID_DOOR, as the last test shows.
        actor.m_6034_(door.m_58899_().m_123341_() + 0.5D, door.m_58899_().m_123342_(), door.m_58899_().m_123343_() + 2.5D);
        // Snapshot the realm's saved tag before reconnecting so the terrain seed can be compared
        // through its "TerrainSeed" key afterwards.
        CompoundTag beforeRealm = realm.save();
        int realmsBefore = PocketRealmSavedData.get(actor.f_8924_).realms().size();
        int jobsBefore = RealmGenerationSavedData.get(actor.f_8924_).transactions().size();

        // Build the menu while the original is MISSING, so its option list reflects the broken
        // primary.
        RealmDoorReconnectMenu menu = menu(actor, door);
        // The packet handler only acts on the player's current menu, so it must be set before the
        // request is applied.
        actor.f_36096_ = menu;
        ServerboundReconnectDoorPacket.apply(actor, request(menu, realm.realmId()));

        helper.m_246336_(door.binding().state() == RealmDoorState.READY && realm.realmId().equals(door.binding().realmId()),
                "A confirmed replacement must bind to the original realm");
        helper.m_246336_(realm.primaryDoorId().orElseThrow().equals(door.binding().doorId()),
                "Replacement must become the primary exit");
        // The new door's id looks up the rule that was set under the old id, so a match shows the
        // rule was carried over to the new id.
        helper.m_246336_(rule.equals(realm.permissions().doorRules().get(door.binding().doorId())),
                "Replacement must retain the old door's allow/deny policy");
        helper.m_246336_(realm.terrainSeed() == beforeRealm.m_128454_("TerrainSeed")
                        && realm.arrivalData().orElseThrow().equals(fixture.arrival()),
                "Reconnection must preserve terrain seed and arrival identity");
        helper.m_246336_(PocketRealmSavedData.get(actor.f_8924_).realms().size() == realmsBefore
                        && RealmGenerationSavedData.get(actor.f_8924_).transactions().size() == jobsBefore,
                "Reconnection must not allocate or generate another realm");

        // Save and reload the realm record, to show the new primary and door list are stored and
        // not just held in memory.
        PocketRealmRecord restored = PocketRealmRecord.load(realm.save());
        helper.m_246336_(restored.primaryDoorId().equals(realm.primaryDoorId())
                        && restored.doorIds().contains(door.binding().doorId()),
                "Replacement linkage must survive a saved-data round trip");
        // Closing is detected only as the open menu no longer being the same object.
        helper.m_246336_(actor.f_36096_ != menu, "Successful reconnection must close the menu");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void menuNavigationPreservesTheDraftAndDoesNotStartGeneration(GameTestHelper helper) {
        // Index 4 places this fixture at x 40,128.
        Fixture fixture = fixture(helper, 4);
        ServerPlayer actor = fixture.actor();
        RealmDoorBlockEntity door = place(actor.m_284548_(), fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), actor.m_20148_()));
        RealmDraftService drafts = RealmDraftService.get(actor.f_8924_);
        int jobsBefore = RealmGenerationSavedData.get(actor.f_8924_).transactions().size();

        // Opening the unbound door sets a RealmCreationMenu as the actor's open menu and creates a
        // draft keyed by the door id. The cast on the next line depends on both.
        helper.m_246336_(drafts.open(actor, door.m_58899_(), door), "An unbound door must open its setup screen");
        RealmCreationMenu creation = (RealmCreationMenu) actor.f_36096_;
        // Keep the draft from before navigation so its configuration can be compared after going
        // to the reconnect screen and back.
        RealmDraft draft = drafts.getDraft(actor, door.binding().doorId()).orElseThrow();

        // The OPEN request carries the creation menu's container id, because that is the menu open
        // at this moment.
        ServerboundReconnectDoorPacket.apply(actor, new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.OPEN,
                creation.f_38840_, door.m_58899_(), door.binding().doorId(), 0, null));
        helper.m_246336_(actor.f_36096_ instanceof RealmDoorReconnectMenu, "Reconnect must open its own menu");
        RealmDoorReconnectMenu reconnect = (RealmDoorReconnectMenu) actor.f_36096_;
        helper.m_246336_(reconnect.options().stream().anyMatch(option -> option.realmId().equals(fixture.realm().realmId())),
                "The owner must see their existing realm");

        // BACK must carry the reconnect menu's id, since that menu has replaced the creation menu.
        ServerboundReconnectDoorPacket.apply(actor, new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.BACK,
                reconnect.f_38840_, door.m_58899_(), door.binding().doorId(), 0, null));
        helper.m_246336_(actor.f_36096_ instanceof RealmCreationMenu, "Back must restore the creation screen");
        // Comparing configurations rather than draft objects allows the draft to be rebuilt, as
        // long as its settings survive.
        helper.m_246336_(drafts.getDraft(actor, door.binding().doorId()).orElseThrow().configuration().equals(draft.configuration()),
                "Opening reconnection must not discard the creation draft");
        helper.m_246336_(!door.binding().isBound() && RealmGenerationSavedData.get(actor.f_8924_).transactions().size() == jobsBefore,
                "Browsing reconnection choices must not create a realm or bind the door");
        // Closes the menu so the creation screen left open here does not carry past the test.
        actor.m_6915_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void anUnloadedPrimaryIsNotTreatedAsBrokenOrForceLoaded(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 5);
        ServerPlayer actor = fixture.actor();
        ServerLevel level = actor.m_284548_();
        RealmDoorSavedData registry = RealmDoorSavedData.get(actor.f_8924_);
        RealmDoorBinding original = fixture.original().binding();
        // A coordinate of 2,000,000 shifted right by 4 gives chunk 125,000 on both axes, far from
        // anything the tests load. The first check only confirms that this chunk starts out
        // unloaded.
        BlockPos remote = new BlockPos(2_000_000, 80, 2_000_000);
        // Block coordinates shifted by 4 give the chunk coordinates
        helper.m_246336_(level.m_7726_().m_7131_(remote.m_123341_() >> 4, remote.m_123343_() >> 4) == null,
                "This fixture requires an unloaded remote chunk");
        // Marking the record missing comes before registerPlaced, and the same pair of calls moves
        // the entry back to the fixture position at the end of the test.
        registry.markMissing(original.doorId(), level.m_46467_());
        helper.m_246336_(registry.registerPlaced(level, remote, Direction.SOUTH, original), "Register an unloaded primary");

        RealmReconnectOption option = RealmDoorReconnectService.options(actor).stream()
                .filter(value -> value.realmId().equals(fixture.realm().realmId())).findFirst().orElseThrow();
        // The primary's record points into an unloaded chunk, yet the listing must still treat it
        // as present rather than missing.
        helper.m_246336_(!option.missingPrimary(), "An unloaded primary must not be reported as missing");
        RealmDoorBlockEntity door = place(level, fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), actor.m_20148_()));
        // With the primary still counted as present, the new door becomes a secondary entrance
        // instead of taking over as primary.
        helper.m_246336_(RealmDoorReconnectService.reconnect(actor, fixture.realm().realmId(), door) == RealmManagementResult.SUCCESS
                        && door.binding().role() == RealmDoorRole.SECONDARY_ENTRANCE,
                "Preserve a primary whose chunk is unloaded");
        // Repeating the chunk lookup after both service calls checks that neither of them loaded
        // the remote chunk.
        helper.m_246336_(level.m_7726_().m_7131_(remote.m_123341_() >> 4, remote.m_123343_() >> 4) == null,
                "Neither listing nor reconnecting may force the primary's chunk to load");

        // Move the original's registry entry back to its real position
        registry.markMissing(original.doorId(), level.m_46467_());
        // The result is not checked here, unlike the earlier registration at the remote position.
        registry.registerPlaced(level, fixture.position(), Direction.SOUTH, original);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void recoveredOriginalAndReplacementHaveIndependentDoorIdentities(GameTestHelper helper) {
        // Index 1 places this fixture at x 40,032.
        Fixture fixture = fixture(helper, 1);
        ServerPlayer actor = fixture.actor();
        RealmDoorSavedData registry = RealmDoorSavedData.get(actor.f_8924_);
        RealmDoorBinding original = fixture.original().binding();
        // Marking the original packed and then removing its block models a door picked up as an
        // item whose item was then lost.
        registry.markPacked(original.doorId(), actor.m_284548_().m_46467_());
        actor.m_284548_().m_7471_(fixture.position(), false);

        RealmDoorBlockEntity replacement = place(actor.m_284548_(), fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), actor.m_20148_()));
        helper.m_246336_(RealmDoorReconnectService.reconnect(actor, fixture.realm().realmId(), replacement) == RealmManagementResult.SUCCESS,
                "A lost dropped door item must not prevent replacement");

        // Reusing the original binding makes place() call registerPlaced with the packed id.
        // place() throws if that registration is refused, so reaching the next line already shows
        // it was allowed.
        RealmDoorBlockEntity recovered = place(actor.m_284548_(), fixture.position().m_122030_(8), original);
        helper.m_246336_(!recovered.binding().doorId().equals(replacement.binding().doorId()), "Never clone a lost door UUID");
        // The original keeps its own id and is PLACED again, while the replacement stays the
        // primary.
        helper.m_246336_(registry.getDoor(original.doorId()).orElseThrow().registryState() == RealmDoorRegistryState.PLACED,
                "Finding the original item later must still allow it to be placed");
        helper.m_246336_(fixture.realm().primaryDoorId().orElseThrow().equals(replacement.binding().doorId()),
                "Re-placing the original item must not steal the replacement's primary designation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void reconnectingWithAnExistingPrimaryCreatesAPrivateAdditionalEntrance(GameTestHelper helper) {
        // Index 2 places this fixture at x 40,064, and its original door stays in place as a
        // working primary.
        Fixture fixture = fixture(helper, 2);
        RealmDoorBlockEntity replacement = place(fixture.actor().m_284548_(), fixture.position().m_122030_(4),
                RealmDoorBinding.unbound(UUID.randomUUID(), fixture.actor().m_20148_()));
        helper.m_246336_(RealmDoorReconnectService.reconnect(fixture.actor(), fixture.realm().realmId(), replacement) == RealmManagementResult.SUCCESS,
                "An existing realm must allow another authorized entrance");
        helper.m_246336_(replacement.binding().role() == RealmDoorRole.SECONDARY_ENTRANCE
                        && fixture.realm().primaryDoorId().orElseThrow().equals(fixture.original().binding().doorId()),
                "A working primary must not be replaced");
        // The secondary gets DoorAccessRule.privateDoor() rather than a copy of the primary's
        // rule.
        helper.m_246336_(DoorAccessRule.privateDoor().equals(fixture.realm().permissions().doorRules().get(replacement.binding().doorId())),
                "Additional entrances default to private");
        // A second reconnect of the same door fails with INVALID_DOOR because the door is now
        // bound.
        helper.m_246336_(RealmDoorReconnectService.reconnect(fixture.actor(), fixture.realm().realmId(), replacement)
                        == RealmManagementResult.INVALID_DOOR, "Already-bound doors must not be rebound");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void stalePermissionsMenusAndGenerationDoorsCannotBeReconnected(GameTestHelper helper) {
        // Index 3 places this fixture at x 40,096.
        Fixture fixture = fixture(helper, 3);
        ServerLevel level = fixture.actor().m_284548_();
        // The guest is the new door's owner but has no role in the realm, which isolates the
        // access checks from door ownership.
        FakePlayer guest = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "reconnect_guest"));
        RealmDoorBlockEntity door = place(level, fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), guest.m_20148_()));
        guest.m_6034_(door.m_58899_().m_123341_(), door.m_58899_().m_123342_(), door.m_58899_().m_123343_() + 2);

        // Making the realm PUBLIC shows that open entry alone does not let a player manage or
        // reconnect to the realm.
        fixture.realm().permissions().setAccessPolicy(RealmAccessPolicy.PUBLIC);
        helper.m_246336_(RealmDoorReconnectService.options(guest).stream().noneMatch(
                        option -> option.realmId().equals(fixture.realm().realmId())),
                "Public entry does not expose a realm in the management list");
        helper.m_246336_(RealmDoorReconnectService.reconnect(guest, fixture.realm().realmId(), door) == RealmManagementResult.ACCESS_DENIED,
                "An unrelated player cannot connect their door to someone else's realm");
        // The role is granted only while the menu builds its option list and is removed before the
        // request is applied. This checks that permission is checked again when the request is
        // applied, not only when the list was built.
        fixture.realm().permissions().setPlayerRole(guest.m_20148_(), RealmRole.ADMINISTRATOR);
        RealmDoorReconnectMenu menu = menu(guest, door);
        guest.f_36096_ = menu;
        fixture.realm().permissions().removePlayerRole(guest.m_20148_());
        ServerboundReconnectDoorPacket.apply(guest, request(menu, fixture.realm().realmId()));
        helper.m_246336_(menu.result() == RealmManagementResult.ACCESS_DENIED && !door.binding().isBound(),
                "Permission must be rechecked after the list was opened");

        // With the role restored, permission is no longer the reason for failure, so only the
        // container id mismatch can block this request.
        fixture.realm().permissions().setPlayerRole(guest.m_20148_(), RealmRole.ADMINISTRATOR);
        ServerboundReconnectDoorPacket stale = request(menu, fixture.realm().realmId());
        // Id plus one guarantees the replacement menu's id differs from the id carried in the
        // stale request.
        guest.f_36096_ = new RealmDoorReconnectMenu(menu.f_38840_ + 1, guest.m_150109_(),
                door.m_58899_(), door.binding().doorId(), 0, 1, menu.options());
        ServerboundReconnectDoorPacket.apply(guest, stale);
        helper.m_246336_(!door.binding().isBound(), "Requests from a closed/replaced menu must be rejected");

        // Moving the guest 100 blocks along one axis puts them out of reach. The guest is moved
        // back to the door afterwards so the job check below is not blocked by distance.
        guest.m_6034_(door.m_58899_().m_123341_() + 100, door.m_58899_().m_123342_(), door.m_58899_().m_123343_());
        helper.m_246336_(RealmDoorReconnectService.reconnect(guest, fixture.realm().realmId(), door)
                == RealmManagementResult.INVALID_DOOR, "Remote reconnection is not allowed");
        guest.m_6034_(door.m_58899_().m_123341_(), door.m_58899_().m_123342_(), door.m_58899_().m_123343_() + 2);

        // The job is registered for the new door's id, so the door is now held by a pending
        // creation job.
        RealmCreationTransaction job = RealmGenerationSavedData.get(guest.f_8924_).create(guest.m_20148_(), door.binding().doorId(),
                fixture.realm().configuration(), RealmGenerationMode.FULL_PREGENERATION, level.m_46467_());
        helper.m_246336_(RealmDoorReconnectService.reconnect(guest, fixture.realm().realmId(), door) == RealmManagementResult.INVALID_DOOR,
                "An existing creation job must retain exclusive ownership of its door");
        // Fails the job created above and marks the generation data changed, so the job is not
        // left open in the saved data.
        job.fail("Finished reconnection regression fixture", level.m_46467_());
        RealmGenerationSavedData.get(guest.f_8924_).changed();
        helper.m_177412_();
    }

    /**
     * Builds a reconnect menu for the door, with a fixed container id and the options listed for
     * the actor at the moment this is called. A later change in permissions does not alter that
     * list.
     */
    private static RealmDoorReconnectMenu menu(ServerPlayer actor, RealmDoorBlockEntity door) {
        return new RealmDoorReconnectMenu(37, actor.m_150109_(), door.m_58899_(), door.binding().doorId(),
                0, 1, RealmDoorReconnectService.options(actor));
    }

    /**
     * Copies the container id, lower door position, door id and page from the menu, so the request
     * matches the menu it came from. The only way the request can fail to match is if the player's
     * open menu is later changed.
     */
    private static ServerboundReconnectDoorPacket request(RealmDoorReconnectMenu menu, UUID realm) {
        return new ServerboundReconnectDoorPacket(ServerboundReconnectDoorPacket.Action.CONNECT,
                menu.f_38840_, menu.lowerPosition(), menu.doorId(), menu.page(), realm);
    }

    /**
     * Everything a test needs from setup: the owning player, the realm record, the placed primary
     * door, its position and the arrival data set on the realm.
     */
    record Fixture(ServerPlayer actor, PocketRealmRecord realm, RealmDoorBlockEntity original,
                   BlockPos position, RealmArrivalData arrival) {
    }

    /**
     * Creates a fresh owner and realm on every call, so tests share no owner or realm records.
     * Only the x coordinate depends on index, 32 blocks per step.
     */
    static Fixture fixture(GameTestHelper helper, int index) {
        ServerLevel level = helper.m_177100_();
        FakePlayer actor = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "reconnect_owner"));
        BlockPos position = new BlockPos(40_000 + index * 32, 80, 40_000);
        actor.m_6034_(position.m_123341_() + 4, position.m_123342_(), position.m_123343_() + 2);
        // A small custom-sized VOID configuration with no features or structures.
        RealmDraftConfiguration config = RealmDraftConfiguration.defaults(ResourceLocation.fromNamespaceAndPath("minecraft", "plains"))
                .withSize(RealmSizeTier.CUSTOM, 64, 64)
                .withTerrain(RealmTerrainPreset.VOID)
                .withFeatures(Set.of()).withStructures(Set.of());
        PocketRealmSavedData data = PocketRealmSavedData.get(actor.f_8924_);
        // Reserving only registers the realm record. The tests later compare generation
        // transaction counts, and nothing here adds one.
        PocketRealmRecord realm = data.reserve(UUID.randomUUID(), actor.m_20148_(), 64, 64, 16, -64, 319, 12345L, config);
        RealmBounds bounds = realm.buildBounds();
        // Integer averages of the bounds give the center, for example bounds 0 to 63 give 31.
        BlockPos center = new BlockPos((bounds.minX() + bounds.maxX()) / 2, 80, (bounds.minZ() + bounds.maxZ()) / 2);
        RealmArrivalData arrival = new RealmArrivalData(center.m_122030_(3), center.m_122013_(3), center, bounds, UUID.randomUUID());
        data.setArrivalData(realm.realmId(), arrival);
        // The realm is set READY directly, with no generation run.
        data.setLifecycleState(realm.realmId(), RealmLifecycleState.READY);
        // The binding's doorId is added to the realm with true, so this door is the realm's
        // primary. Test 1 replaces it, while other tests use it as the working primary.
        RealmDoorBinding binding = new RealmDoorBinding(UUID.randomUUID(), realm.realmId(), actor.m_20148_(),
                RealmDoorState.READY, RealmDoorRole.PRIMARY_ENTRANCE, RealmDoorSettings.DEFAULT, 1L);
        RealmDoorBlockEntity original = place(level, position, binding);
        data.addDoor(realm.realmId(), binding.doorId(), true);
        return new Fixture(actor, realm, original, position, arrival);
    }

    /**
     * Builds a door on a prepared pad, attaches the binding to its block entity and registers it.
     * It throws if registration is refused, so a test never carries on with an unregistered door.
     */
    static RealmDoorBlockEntity place(ServerLevel level, BlockPos position, RealmDoorBinding binding) {
        // Solid floor with two blocks of clear space above it around the door
        for (int dx = -1; dx <= 1; dx++) {
            // Three columns by five rows gives 15 spots, each set to one floor block and two
            // blocks of a second kind above it. Flag 2 is used for each placement.
            for (int dz = -2; dz <= 2; dz++) {
                level.m_7731_(position.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(position.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 2);
                level.m_7731_(position.m_7918_(dx, 1, dz), Blocks.f_50016_.m_49966_(), 2);
            }
        }
        // Both door halves face SOUTH, matching the direction passed to registerPlaced below.
        BlockState lower = ModBlocks.REALM_DOOR.get().m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.SOUTH)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
        level.m_7731_(position, lower, 2);
        // The upper half reuses the lower state with only its half property changed, so both
        // halves agree on facing.
        level.m_7731_(position.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        // The cast requires the lower half of REALM_DOOR to carry a RealmDoorBlockEntity.
        RealmDoorBlockEntity door = (RealmDoorBlockEntity) level.m_7702_(position);
        // The binding is attached before registration, so the registry sees the door already
        // carrying it.
        door.setBinding(binding);
        if (!RealmDoorSavedData.get(level.m_7654_()).registerPlaced(level, position, Direction.SOUTH, binding)) {
            throw new IllegalStateException("Could not register the test door");
        }
        return door;
    }
}
