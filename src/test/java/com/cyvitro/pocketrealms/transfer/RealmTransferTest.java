/*
 * Starts an integrated server in a temporary world with two compact realms, one owned by Trader
 * and one by Other, plus Stranger, who owns none. The tests drive realm item and fluid interfaces
 * the way a player would: holding a stack, using blocks, teleporting and sneaking. A stack of two
 * interfaces is attuned by using it on a realm's core. One of them is then placed in the pocket
 * dimension near the core and the other in the overworld beside the spawn. All tests share one
 * server and the static nextSpot counter, so each placement lands two blocks past the last and
 * never on a block left by an earlier test. Results are checked through player messages,
 * RealmTransferSavedData's channel record, and the Forge item and fluid handler capabilities of
 * the placed block entities.
 */
package com.cyvitro.pocketrealms.transfer;

import static com.cyvitro.pocketrealms.TestHost.hold;
import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static com.cyvitro.pocketrealms.TestHost.profile;
import static com.cyvitro.pocketrealms.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmManagementPacket;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmRole;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler.FluidAction;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Item and fluid interfaces attuned at a realm core, placed inside and outside the realm, moving
 * items and fluids as their modes allow; then the channel's limits.
 */
class RealmTransferTest {
    /**
     * Static, so JUnit makes one directory for the whole class, and the world lives there for
     * every test.
     */
    @TempDir
    static Path world;

    private static IntegratedServer server;
    private static ServerPlayer owner;
    /** The owner of a second realm. */
    private static ServerPlayer other;
    /**
     * Owns no realm; the second test makes it a builder of the owner's realm.
     */
    private static ServerPlayer stranger;
    private static UUID realmId;
    /**
     * Door of the owner's realm; the role-setting packet names it.
     */
    private static BlockPos door;
    private static UUID otherRealmId;
    private static BlockPos core;
    private static BlockPos otherCore;
    private static ServerLevel overworld;
    private static ServerLevel pocket;
    /**
     * The owner's position right after joining, the anchor for backOutside and every overworld
     * placement.
     */
    private static Vec3 spawn;
    /**
     * Shared by placeInside and placeOutside across all tests and never reset, so spots only move
     * further out.
     */
    private static int nextSpot;

    @BeforeAll
    static void startWithTwoRealms() {
        server = TestHost.start(world);
        owner = TestHost.join(server, "Trader");
        spawn = owner.position();
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        realmId = created.realmId();
        door = created.door();
        // Other and Stranger join through the player list directly, not through TestHost.join.
        other = server.getPlayerList().placeNewPlayer(profile("Other"));
        otherRealmId = TestHost.createCompactRealm(server, other).realmId();
        stranger = server.getPlayerList().placeNewPlayer(profile("Stranger"));
        overworld = server.overworld();
        pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // Read once from each realm's arrival data, after both realms exist.
        core = corePosition(realmId);
        otherCore = corePosition(otherRealmId);
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    @Test
    void aPairAttunedAtTheCoreLinksOneEndpointInsideTheRealmAndOneOutside() {
        // Far moves happen between ticks: RealmTravelService sweeps every block between a player's positions of two
        // ticks.
        toCore(owner, core);
        hold(owner, new ItemStack(ModItems.REALM_ITEM_INTERFACE.get(), 2));
        // Using the stack on the core's east face attunes it: both items stay in hand and now
        // carry one binding for this realm, this owner and the item kind.
        use(owner, pocket, core, Direction.EAST);
        assertEquals("Interface attuned to this realm.", lastMessage(owner));
        ItemStack pair = owner.getMainHandItem();
        assertEquals(2, pair.getCount());
        RealmTransferBinding binding = RealmTransferBlockItem.readBinding(pair).orElseThrow();
        assertEquals(List.of(realmId, owner.getUUID(), TransferKind.ITEM),
                List.of(binding.realmId(), binding.ownerId(), binding.kind()));

        RealmTransferBlockEntity inside = placeInside(owner, core);
        assertEquals(binding, inside.binding());
        // With only one end placed, the endpoint is registered in the channel but not yet paired.
        assertTrue(inside.registered());
        assertFalse(inside.paired());
        backOutside(owner);
        RealmTransferBlockEntity outside = placeOutside(owner);
        // Placing the second of the pair pairs both ends at once, and the saved channel then
        // records one endpoint per dimension.
        assertTrue(outside.registered() && outside.paired() && inside.paired());
        RealmTransferSavedData.Channel channel = RealmTransferSavedData.get(server).channel(binding.linkId()).orElseThrow();
        assertEquals(inside.getBlockPos(), channel.pocketEndpoint().orElseThrow().position());
        assertEquals(outside.getBlockPos(), channel.overworldEndpoint().orElseThrow().position());
        // The two placements used up both items of the stack.
        assertTrue(pair.isEmpty());

        // A plain use only reports the mode and link state; a sneaking use moves the mode on, here
        // from in and out to insert only.
        use(owner, overworld, outside.getBlockPos(), Direction.UP);
        assertEquals("Mode: In and out, connected", lastMessage(owner));
        owner.setShiftKeyDown(true);
        use(owner, overworld, outside.getBlockPos(), Direction.UP);
        owner.setShiftKeyDown(false);
        assertEquals("Mode: Insert only, connected", lastMessage(owner));
        assertEquals(TransferEndpointMode.INSERT_ONLY, outside.mode());
    }

    @Test
    void aWrongRealmAnOccupiedSideAndPlayersWithoutTheRightAreRefused() {
        toCore(owner, core);
        hold(owner, new ItemStack(ModItems.REALM_FLUID_INTERFACE.get(), 2));
        use(owner, pocket, core, Direction.EAST);
        // Copied, because hold(owner, EMPTY) below takes the attuned stack out of the hand.
        ItemStack pair = owner.getMainHandItem().copy();
        backOutside(owner);
        hold(owner, ItemStack.EMPTY);

        // Both of the pair outside: the second finds its side taken.
        hold(owner, pair.copyWithCount(1));
        RealmTransferBlockEntity first = placeOutside(owner);
        assertTrue(first.registered());
        hold(owner, pair.copyWithCount(1));
        RealmTransferBlockEntity second = placeOutside(owner);
        assertEquals("That side of the link already has an interface.", lastMessage(owner));
        assertFalse(second.registered() || second.paired());
        // The refused block exposes no fluid handler, even when asked with a null side.
        assertTrue(second.getCapability(ForgeCapabilities.FLUID_HANDLER, null).resolve().isEmpty());

        // Placed in another realm by that realm's owner.
        toCore(other, otherCore);
        hold(other, pair.copyWithCount(1));
        RealmTransferBlockEntity misplaced = placeInside(other, otherCore);
        assertEquals("This interface belongs to another realm.", lastMessage(other));
        // Refused in the wrong realm: the block keeps no binding and joins no channel.
        assertNull(misplaced.binding());
        assertFalse(misplaced.registered());
        // An interface of one realm is not attuned again at another realm's core.
        hold(other, pair.copyWithCount(1));
        use(other, pocket, otherCore, Direction.EAST);
        assertEquals("This interface is already linked to another realm.", lastMessage(other));
        backOutside(other);

        // A builder of the realm (set by its owner at its door) has no MANAGE_TRANSFERS: neither attunes nor changes
        // a mode.
        backOutside(owner);
        // The owner sends the packet that makes Stranger a builder; one server tick lets it be
        // handled before Stranger acts.
        PocketRealmsNetwork.sendToServer(new ServerboundRealmManagementPacket(
                ServerboundRealmManagementPacket.Operation.SET_PLAYER_ROLE, realmId, null, stranger.getUUID(), door,
                RealmDoorRole.PRIMARY_ENTRANCE, RealmRole.BUILDER, RealmAccessPolicy.PRIVATE));
        TestHost.tick(server, 1);
        toCore(stranger, core);
        hold(stranger, new ItemStack(ModItems.REALM_ITEM_INTERFACE.get(), 2));
        use(stranger, pocket, core, Direction.EAST);
        assertEquals("You may not do that here.", lastMessage(stranger));
        // The refused attunement leaves Stranger's stack without any binding.
        assertTrue(RealmTransferBlockItem.readBinding(stranger.getMainHandItem()).isEmpty());
        backOutside(stranger);
        hold(stranger, ItemStack.EMPTY);
        stranger.setShiftKeyDown(true);
        // Sneak-use on the interface placed earlier in this test; its mode must stay at the
        // default, bidirectional.
        use(stranger, overworld, first.getBlockPos(), Direction.UP);
        stranger.setShiftKeyDown(false);
        assertEquals("You may not do that here.", lastMessage(stranger));
        assertEquals(TransferEndpointMode.BIDIRECTIONAL, first.mode());
    }

    @Test
    void itemsAndFluidsPutInAtOneEndComeOutAtTheOtherAsTheModesAllow() {
        RealmTransferBlockEntity[] items = link(ModItems.REALM_ITEM_INTERFACE.get());
        // Index 1 is the overworld end and index 0 the pocket end; both reach one shared store, so
        // ten ingots put in outside are seen inside.
        IItemHandler in = itemHandler(items[1]);
        IItemHandler out = itemHandler(items[0]);
        assertTrue(in.insertItem(0, new ItemStack(Items.IRON_INGOT, 10), false).isEmpty());
        assertEquals(10, out.getStackInSlot(0).getCount());
        ItemStack taken = out.extractItem(0, 64, false);
        assertTrue(taken.is(Items.IRON_INGOT) && taken.getCount() == 10);
        // Taking the ingots out inside also empties slot 0 as seen from outside.
        assertTrue(in.getStackInSlot(0).isEmpty());

        RealmTransferBlockEntity[] fluids = link(ModItems.REALM_FLUID_INTERFACE.get());
        IFluidHandler tankIn = fluidHandler(fluids[1]);
        IFluidHandler tankOut = fluidHandler(fluids[0]);
        assertEquals(1000, tankIn.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE));
        FluidStack drained = tankOut.drain(1000, FluidAction.EXECUTE);
        assertTrue(drained.getFluid() == Fluids.WATER && drained.getAmount() == 1000);

        // The outside endpoints' modes, cycled by the owner: insert only, extract only, disabled.
        cycle(items[1]);
        cycle(fluids[1]);
        in = itemHandler(items[1]);
        tankIn = fluidHandler(fluids[1]);
        // Insert only: five ingots and 500 mB go in, and extracting or draining them from this end
        // gives nothing.
        assertTrue(in.insertItem(0, new ItemStack(Items.IRON_INGOT, 5), false).isEmpty());
        assertTrue(in.extractItem(0, 5, false).isEmpty());
        assertEquals(500, tankIn.fill(new FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE));
        assertTrue(tankIn.drain(500, FluidAction.EXECUTE).isEmpty());

        cycle(items[1]);
        cycle(fluids[1]);
        in = itemHandler(items[1]);
        tankIn = fluidHandler(fluids[1]);
        // Extract only: all three ingots offered to empty slot 1 come back and the slot reports
        // iron as invalid, yet the five ingots and 500 mB stored while insert only can now be
        // taken out.
        assertEquals(3, in.insertItem(1, new ItemStack(Items.IRON_INGOT, 3), false).getCount());
        assertFalse(in.isItemValid(1, new ItemStack(Items.IRON_INGOT)));
        assertEquals(0, tankIn.fill(new FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE));
        assertEquals(5, in.extractItem(0, 5, false).getCount());
        assertEquals(500, tankIn.drain(500, FluidAction.EXECUTE).getAmount());

        cycle(items[1]);
        in = itemHandler(items[1]);
        // Disabled: this end neither takes nor gives, while the inside end still accepts three
        // ingots into slot 0.
        assertEquals(3, in.insertItem(1, new ItemStack(Items.IRON_INGOT, 3), false).getCount());
        assertTrue(itemHandler(items[0]).insertItem(0, new ItemStack(Items.IRON_INGOT, 3), false).isEmpty());
        assertTrue(in.extractItem(0, 3, false).isEmpty());
        assertEquals(TransferEndpointMode.DISABLED, items[1].mode());
    }

    @Test
    void theChannelHoldsTwentySevenStacksAndSixteenBuckets() {
        RealmTransferBlockEntity[] items = link(ModItems.REALM_ITEM_INTERFACE.get());
        IItemHandler in = itemHandler(items[1]);
        assertEquals(27, in.getSlots());
        // A slot takes no more of an item than its stack size.
        assertEquals(48, in.insertItem(0, new ItemStack(Items.ENDER_PEARL, 64), false).getCount());
        for (int slot = 1; slot < 27; slot++) {
            assertTrue(in.insertItem(slot, new ItemStack(Items.IRON_INGOT, 64), false).isEmpty());
        }
        // A simulated insert of one ingot is handed back whole in every slot: slot 0 holds pearls
        // and the other 26 are full.
        for (int slot = 0; slot < 27; slot++) {
            assertEquals(1, in.insertItem(slot, new ItemStack(Items.IRON_INGOT, 1), true).getCount(), "slot " + slot);
        }
        IItemHandler out = itemHandler(items[0]);
        // The inside end sees the same 27 slots: 16 pearls in the first and 64 ingots in the last.
        assertEquals(16, out.getStackInSlot(0).getCount());
        assertEquals(64, out.getStackInSlot(26).getCount());

        RealmTransferBlockEntity[] fluids = link(ModItems.REALM_FLUID_INTERFACE.get());
        IFluidHandler tankIn = fluidHandler(fluids[1]);
        assertEquals(16_000, tankIn.getTankCapacity(0));
        // The single tank holds 16 000 mB: of 20 000 offered, 16 000 go in, then not even 1 more,
        // and the inside end drains all 16 000.
        assertEquals(16_000, tankIn.fill(new FluidStack(Fluids.WATER, 20_000), FluidAction.EXECUTE));
        assertEquals(0, tankIn.fill(new FluidStack(Fluids.WATER, 1), FluidAction.EXECUTE));
        assertEquals(16_000, fluidHandler(fluids[0]).drain(20_000, FluidAction.EXECUTE).getAmount());
    }

    @Test
    void theProjectorAndBothInterfacesBrokenInSurvivalDropThemselvesAndArePlacedAgainAsBound() {
        hold(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()));
        BlockPos projector = placeOutside(owner).getBlockPos();
        // Broken in survival and picked up, the projector drops itself as an item that places as a
        // projector again.
        hold(owner, breakAndPickUp(projector, ModItems.MINIATURE_PROJECTOR.get()));
        assertTrue(placeOutside(owner) instanceof MiniatureProjectorBlockEntity);

        for (Item item : List.of(ModItems.REALM_ITEM_INTERFACE.get(), ModItems.REALM_FLUID_INTERFACE.get())) {
            RealmTransferBlockEntity outside = link(item)[1];
            // Only the overworld end is broken; the pocket end stays, so the re-placed block must
            // keep the binding and pair with it again.
            hold(owner, breakAndPickUp(outside.getBlockPos(), item));
            RealmTransferBlockEntity again = placeOutside(owner);
            assertEquals(outside.binding(), again.binding());
            assertTrue(again.paired());
        }
    }

    // --- helpers ---

    private static BlockPos corePosition(UUID realm) {
        // The cast assumes the realm's arrival data is a RealmArrivalData; a missing realm or
        // arrival data fails the test here.
        return ((RealmArrivalData) PocketRealmSavedData.get(server).getRealm(realm).orElseThrow().arrivalData()
                .orElseThrow()).corePosition();
    }

    private static void toCore(ServerPlayer player, BlockPos realmCore) {
        // Stands the player 2.5 blocks east of the core's corner at its height, at yaw 90, which
        // faces west toward the core, for uses on its east face.
        player.teleportTo(pocket, realmCore.getX() + 2.5, realmCore.getY(), realmCore.getZ() + 0.5, 90.0F, 0.0F);
    }

    private static void backOutside(ServerPlayer player) {
        player.teleportTo(overworld, spawn.x, spawn.y, spawn.z, 0.0F, 0.0F);
    }

    /** Places the held interface on the ground inside the realm, at the next free spot near its core. */
    private static RealmTransferBlockEntity placeInside(ServerPlayer player, BlockPos realmCore) {
        // Spots lie 4 blocks east of the core and start 4 blocks south of it, two apart; the block
        // below is used from above, so the new block lands at pos.
        BlockPos pos = realmCore.offset(4, 0, 4 + 2 * nextSpot++);
        use(player, pocket, pos.below(), Direction.UP);
        return (RealmTransferBlockEntity) pocket.getBlockEntity(pos);
    }

    /** Places the held block on the ground outside, at the next free spot south of the spawn. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T placeOutside(ServerPlayer player) {
        // Spots lie 3 blocks west of the spawn block and start 4 blocks south, two apart; the
        // player stands two blocks north of the spot's centre at yaw 0, which faces south toward
        // it.
        BlockPos pos = BlockPos.containing(spawn).offset(-3, 0, 4 + 2 * nextSpot++);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5, 0.0F, 0.0F);
        use(player, overworld, pos.below(), Direction.UP);
        // The caller's expected type decides the cast; a wrong one only fails where the result is
        // used.
        return (T) overworld.getBlockEntity(pos);
    }

    /** The owner, in survival, breaks the block and steps onto it; returns the item it picked up, out of its slot. */
    private static ItemStack breakAndPickUp(BlockPos pos, Item item) {
        // The hand is emptied so the block is broken bare-handed.
        hold(owner, ItemStack.EMPTY);
        assertTrue(owner.gameMode.destroyBlock(pos));
        // Walking onto the spot lets the player pick up the dropped item.
        TestHost.walkTo(owner, Vec3.atBottomCenterOf(pos));
        int slot = owner.getInventory().items.indexOf(owner.getInventory().items.stream()
                .filter(stack -> stack.is(item)).findFirst().orElseThrow());
        // set returns the stack it replaces, so the slot is emptied and its item handed back in
        // one step.
        return owner.getInventory().items.set(slot, ItemStack.EMPTY);
    }

    /** The owner attunes a pair at the core and places one inside the realm, one outside: {inside, outside}. */
    private static RealmTransferBlockEntity[] link(Item item) {
        // Uses the shared owner, core and nextSpot, and leaves the owner standing outside.
        toCore(owner, core);
        hold(owner, new ItemStack(item, 2));
        use(owner, pocket, core, Direction.EAST);
        RealmTransferBlockEntity inside = placeInside(owner, core);
        backOutside(owner);
        RealmTransferBlockEntity outside = placeOutside(owner);
        assertTrue(inside.paired() && outside.paired());
        // The order is fixed, inside first: index 0 is the pocket end and index 1 the overworld
        // end, and the tests rely on this.
        return new RealmTransferBlockEntity[] {inside, outside};
    }

    /** The owner sneak-uses the endpoint with an empty hand. */
    private static void cycle(RealmTransferBlockEntity endpoint) {
        hold(owner, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        use(owner, overworld, endpoint.getBlockPos(), Direction.UP);
        // Shift is released at once so that later uses by the owner are plain uses.
        owner.setShiftKeyDown(false);
    }

    private static IItemHandler itemHandler(RealmTransferBlockEntity endpoint) {
        // Asked from the up side; a missing handler fails the test at once.
        return endpoint.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
    }

    private static IFluidHandler fluidHandler(RealmTransferBlockEntity endpoint) {
        return endpoint.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).resolve().orElseThrow();
    }
}
