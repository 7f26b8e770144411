/*
 * Game test for reconnecting a realm to a new entrance while a player is still inside the pocket
 * dimension. It builds the shared fixture, places the realm's internal return door and a stocked
 * chest in the pocket, and gives a fake traveller a travel context that points at the original
 * door. The original door block is then removed from the origin level but left registered as
 * placed, and a fresh unbound door is reconnected to the realm. Crossing the internal door must
 * then land the traveller at the replacement, clear its travel context and leave the pocket's
 * blocks and chest untouched.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorSettings;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmDoorReconnectService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.travel.DoorThreshold;
import com.cyvitro.pocketrealms.travel.RealmTravelSavedData;
import com.cyvitro.pocketrealms.travel.RealmTravelService;
import com.cyvitro.pocketrealms.travel.TravelContext;
import com.cyvitro.pocketrealms.travel.TravelResult;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("pocketrealms")
@PrefixGameTestTemplate(false)
public final class RealmDoorReconnectTravelGameTests {
    /**
     * Uses the empty template from the minecraft namespace; every check acts on the origin and
     * pocket levels directly, not on blocks inside the template.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "bastion/mobs/empty", m_177043_ = "door_reconnect", m_177042_ = 400)
    public static void aPlayerAlreadyInsideCanReturnThroughTheReplacement(GameTestHelper helper) {
        RealmDoorReconnectGameTests.Fixture fixture = RealmDoorReconnectGameTests.fixture(helper, 6);
        ServerPlayer actor = fixture.actor();
        ServerLevel originLevel = actor.m_284548_();
        PocketRealmRecord realm = fixture.realm();
        ServerLevel pocket = actor.f_8924_.m_129880_(PocketRealmDimensions.POCKET_SPACE);
        // Without the pocket level none of the return-travel steps can run, so the test fails here
        // rather than on a null level later.
        helper.m_246336_(pocket != null, "The pocket dimension must be available for real return travel");
        RealmArrivalData arrival = fixture.arrival();
        // The internal door takes the arrival's door id and position and is READY with the
        // INTERNAL_RETURN role, so crossing it resolves a return trip for this realm.
        RealmDoorBlockEntity internal = RealmDoorReconnectGameTests.place(
                pocket,
                arrival.internalDoorPosition(),
                new RealmDoorBinding(
                        arrival.internalDoorId(), realm.realmId(), actor.m_20148_(), RealmDoorState.READY,
                        RealmDoorRole.INTERNAL_RETURN, RealmDoorSettings.DEFAULT, 1L));
        // The chest sits six blocks from the arrival's safe position with a block placed beneath
        // it and holds seven items in slot 0; the final check uses these exact values to show that
        // reconnection rebuilt nothing.
        BlockPos chestPosition = arrival.safePosition().m_122030_(6);
        pocket.m_7731_(chestPosition.m_7495_(), Blocks.f_152550_.m_49966_(), 2);
        pocket.m_7731_(chestPosition, Blocks.f_50087_.m_49966_(), 2);
        ChestBlockEntity chest = (ChestBlockEntity) pocket.m_7702_(chestPosition);
        chest.m_6836_(0, new ItemStack(Items.f_42415_, 7));
        // The fake traveller shares the actor's UUID, so travel and ownership data keyed by that
        // id apply to it as well.
        FakePlayer traveller = new FakePlayer(pocket, new GameProfile(actor.m_20148_(), "reconnect_inside"));
        // Puts the traveller at the door's height, centred on its x column and 1.5 blocks along z
        // from it.
        traveller.m_6034_(
                arrival.internalDoorPosition().m_123341_() + 0.5,
                arrival.internalDoorPosition().m_123342_(),
                arrival.internalDoorPosition().m_123343_() + 1.5);
        RealmTravelSavedData travel = RealmTravelSavedData.get(actor.f_8924_);
        RealmDoorBinding original = fixture.original().binding();
        // This context still names the original door and its old position, so a successful return
        // has to come from the fallback path rather than from the context itself.
        travel.push(traveller.m_20148_(), new TravelContext(
                original.doorId(), null, originLevel.m_46472_(), fixture.position(),
                Vec3.m_82539_(fixture.position().m_122020_(2)), 45F, 0F, originLevel.m_46467_()));
        // Removing the door block while registering the original binding as placed recreates a
        // stale record: the registry holds a door that is physically gone.
        originLevel.m_7471_(fixture.position(), false);
        RealmDoorSavedData registry = RealmDoorSavedData.get(actor.f_8924_);
        registry.registerPlaced(originLevel, fixture.position(), Direction.SOUTH, original);
        // The replacement is an unbound door with a new random id, owned by the actor, four blocks
        // from the old position.
        RealmDoorBlockEntity replacement = RealmDoorReconnectGameTests.place(
                originLevel, fixture.position().m_122030_(4), RealmDoorBinding.unbound(UUID.randomUUID(), actor.m_20148_()));

        helper.m_246336_(RealmDoorReconnectService.reconnect(actor, realm.realmId(), replacement)
                        == RealmManagementResult.SUCCESS,
                "A physically missing primary must be replaceable even with a stale PLACED record");
        helper.m_246336_(registry.getDoor(original.doorId()).orElseThrow().registryState()
                        == RealmDoorRegistryState.MISSING,
                "The stale record must be invalidated so existing travel contexts use the fallback");
        // The traveller crosses the internal door from the pocket side facing SOUTH, at the origin
        // level's current game time.
        TravelResult result = RealmTravelService.attemptCrossing(
                traveller, internal, Direction.SOUTH, true, originLevel.m_46467_());
        helper.m_246336_(result == TravelResult.SUCCESS, "Return travel through the replacement failed: " + result);
        // The traveller must be in the origin level and closer than 1.0E-2 by this distance
        // measure to the SOUTH exit point of the replacement, computed with the same true flag.
        helper.m_246336_(traveller.m_284548_() == originLevel
                        && traveller.m_20182_().m_82557_(
                                new DoorThreshold(replacement.m_58899_(), Direction.SOUTH).exitPosition(true)) < 1.0E-2,
                "A traveller must emerge at the replacement entrance, not the old location");
        helper.m_246336_(travel.depth(traveller.m_20148_()) == 0,
                "Successful return must clear the obsolete travel context");
        helper.m_246336_(
                pocket.m_8055_(chestPosition.m_7495_()).m_60713_(Blocks.f_152550_)
                        && pocket.m_7702_(chestPosition) == chest
                        && chest.m_8020_(0).m_150930_(Items.f_42415_)
                        && chest.m_8020_(0).m_41613_() == 7,
                "Reconnection must preserve existing blocks and chest contents");
        // The fake traveller is removed before the test finishes so it does not stay in the pocket
        // level.
        traveller.m_146870_();
        helper.m_177412_();
    }
}
