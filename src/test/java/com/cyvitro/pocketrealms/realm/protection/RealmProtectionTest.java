/*
 * Boots one integrated server for the whole class and checks, through real player actions and
 * directly posted Forge events, which realm protection handlers cancel or deny and which leave
 * events alone. The setup builds shared static state: one public COMPACT realm, its bounds and
 * arrival data, and an owner and a visitor standing inside the pocket dimension. Tests that grant
 * the visitor a role or switch off boundaries undo it in a finally block, so each test starts with
 * a roleless visitor and boundaries on, whatever order they run in. The boundary-math and
 * permission-table tests use only their own values and need no server. The helpers post an event
 * and hand it back so a test can read its cancellation, its result or the lists a handler trimmed.
 */
package com.cyvitro.pocketrealms.realm.protection;

import static com.cyvitro.pocketrealms.TestHost.use;
import static com.cyvitro.pocketrealms.TestHost.walkThrough;
import static com.cyvitro.pocketrealms.TestHost.walkTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.permission.RealmPermissionTable;
import com.cyvitro.pocketrealms.permission.RealmPermissionService;
import com.cyvitro.pocketrealms.permission.RealmRole;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.boundary.RealmBoundaryMath;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Who may change a realm's blocks, the protected arrival area and core, and the realm's
 * boundary. One world: the owner (the local player) creates a COMPACT realm, makes it public, and both the owner and a
 * visitor walk in through its door.
 */
class RealmProtectionTest {
    /**
     * JUnit makes one directory for the whole class because the field is static, and the server
     * uses it as its world save.
     */
    @TempDir
    static Path world;

    /**
     * Shared by every test; set once in the setup method and never reassigned, so tests must put
     * back any role or realm setting they change.
     */
    static IntegratedServer server;
    static ServerLevel pocket;
    static ServerPlayer owner;
    static ServerPlayer visitor;
    static UUID realmId;
    static RealmBounds bounds;
    static RealmArrivalData arrival;

    @BeforeAll
    static void createRealmAndWalkIn() {
        server = TestHost.start(world);
        owner = TestHost.join(server, "Warden");
        TestHost.CreatedRealm created = TestHost.createCompactRealm(server, owner);
        realmId = created.realmId();
        // A public policy is what lets a player with no role enter; the permission-table test
        // shows a stranger may ENTER under PUBLIC.
        assertTrue(RealmPermissionService.setRealmPolicy(owner, realmId, RealmAccessPolicy.PUBLIC));
        // The visitor joins through the player list directly rather than through the test host's
        // join helper.
        visitor = server.getPlayerList().placeNewPlayer(new GameProfile(UUID.randomUUID(), "Visitor"));
        pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // The owner uses the door once before either player walks through it.
        use(owner, created.door());
        walkThrough(owner, created.door());
        walkThrough(visitor, created.door());
        // These checks stop the setup early if either walk-through left a player in another level.
        assertSame(pocket, owner.serverLevel());
        assertSame(pocket, visitor.serverLevel());
        bounds = realm().buildBounds();
        // Setup fails here if the realm record has no arrival data.
        arrival = realm().arrivalData().orElseThrow();
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    @Test
    void aPlayerWithoutTheRoleMayNotBreakBuildOrUseBlocksAndTheOwnerMay() {
        // Forty blocks east of the safe position lies outside the protected arrival area, as the
        // next test also assumes, so only role checks apply here.
        BlockPos spot = arrival.safePosition().offset(40, 0, 3);
        BlockPos door = arrival.internalDoorPosition();
        // The players stand two blocks either side of the spot so neither one occupies it.
        walk(owner, spot.offset(-2, 0, 0));
        walk(visitor, spot.offset(2, 0, 0));
        try {
            // A visitor without a role may not use blocks (the door stays shut) nor break them.
            use(visitor, door);
            // A refused use leaves the door closed, which is how the test detects the refusal.
            assertFalse(pocket.getBlockState(door).getValue(DoorBlock.OPEN));
            // destroyBlock returns false and the next line confirms the block below is still
            // there.
            assertFalse(visitor.gameMode.destroyBlock(spot.below()));
            assertFalse(pocket.getBlockState(spot.below()).isAir());

            // An operator may use blocks, but not place or break them.
            assertTrue(RealmPermissionService.setPlayerRole(owner, realmId, visitor.getUUID(), RealmRole.OPERATOR));
            // The first use opens the door and the second shuts it again, leaving it closed for
            // other tests.
            use(visitor, door);
            assertTrue(pocket.getBlockState(door).getValue(DoorBlock.OPEN));
            use(visitor, door);
            assertFalse(pocket.getBlockState(door).getValue(DoorBlock.OPEN));
            // A refused placement leaves the spot as air.
            place(visitor, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), spot);
            assertTrue(pocket.getBlockState(spot).isAir());
            assertFalse(visitor.gameMode.destroyBlock(spot.below()));

            // The owner may do all three.
            place(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), spot);
            assertTrue(pocket.getBlockState(spot).is(ModBlocks.MINIATURE_PROJECTOR.get()));
            assertTrue(owner.gameMode.destroyBlock(spot));
            assertTrue(pocket.getBlockState(spot).isAir());
        } finally {
            // Runs even when an assertion fails, so the visitor has no role again before the next
            // test.
            RealmPermissionService.removePlayerRole(owner, realmId, visitor.getUUID());
        }
    }

    @Test
    void theArrivalAreaKeepsItsCoreAndDoorAndRefusesFluidsBlastsAndNaturalMonsters() {
        BlockPos core = arrival.corePosition();
        BlockPos door = arrival.internalDoorPosition();
        // Three blocks from the safe position is inside the arrival area; forty is outside it but
        // still inside the realm bounds.
        BlockPos inside = arrival.safePosition().offset(3, 0, 3);
        BlockPos outside = arrival.safePosition().offset(40, 0, -3);
        walk(owner, inside.offset(0, 0, 2));
        walk(visitor, inside.offset(2, 0, 2));
        try {
            // Not even the owner breaks the core or either half of the door.
            assertFalse(owner.gameMode.destroyBlock(core));
            assertFalse(owner.gameMode.destroyBlock(door));
            assertFalse(owner.gameMode.destroyBlock(door.above()));
            assertTrue(pocket.getBlockState(core).is(ModBlocks.REALM_CORE.get()));
            assertTrue(pocket.getBlockState(door.above()).is(ModBlocks.REALM_DOOR.get()));
            // A core refuses every break, also outside any realm.
            assertTrue(post(new BlockEvent.BreakEvent(server.overworld(), new BlockPos(0, -60, 0),
                    ModBlocks.REALM_CORE.get().defaultBlockState(), owner)).isCanceled());

            // Placing there needs BUILD: an operator is refused, a builder places and breaks an ordinary block.
            assertTrue(RealmPermissionService.setPlayerRole(owner, realmId, visitor.getUUID(), RealmRole.OPERATOR));
            place(visitor, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), inside);
            assertTrue(pocket.getBlockState(inside).isAir());
            assertTrue(RealmPermissionService.setPlayerRole(owner, realmId, visitor.getUUID(), RealmRole.BUILDER));
            place(visitor, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), inside);
            assertTrue(pocket.getBlockState(inside).is(ModBlocks.MINIATURE_PROJECTOR.get()));
            assertTrue(visitor.gameMode.destroyBlock(inside));
            // Even a builder who just placed and broke a block is refused the door.
            assertFalse(visitor.gameMode.destroyBlock(door));

            // Blocks placed by other entities, and blocks made by flowing fluids, are refused in the area only.
            Zombie zombie = mob(new Zombie(EntityType.ZOMBIE, pocket), inside);
            assertTrue(post(new BlockEvent.EntityPlaceEvent(pocket, inside, Blocks.DIRT.defaultBlockState(), zombie)).isCanceled());
            assertFalse(post(new BlockEvent.EntityPlaceEvent(pocket, outside, Blocks.DIRT.defaultBlockState(), zombie)).isCanceled());
            assertTrue(post(new BlockEvent.FluidPlaceBlockEvent(pocket, inside, inside.east(), Blocks.STONE.defaultBlockState())).isCanceled());
            assertFalse(post(new BlockEvent.FluidPlaceBlockEvent(pocket, outside, outside.east(), Blocks.STONE.defaultBlockState())).isCanceled());

            // An explosion keeps only the blocks outside the area.
            List<BlockPos> blocks = new ArrayList<>(List.of(inside.below(), core, outside.below()));
            // The explosion has no source entity and is centred outside the area, so only the
            // positions it would destroy decide the outcome.
            post(new ExplosionEvent.Detonate(pocket, new Explosion(null, outside.getX(), outside.getY(), outside.getZ()), blocks, new ArrayList<>()));
            // Both the block inside the area and the core are removed, whatever the explosion's
            // centre.
            assertEquals(List.of(outside.below()), blocks);

            // Natural monster spawns are refused in the area; spawner monsters, animals and spawns elsewhere are not.
            assertEquals(Event.Result.DENY, spawn(new Zombie(EntityType.ZOMBIE, pocket), inside, MobSpawnType.NATURAL));
            assertEquals(Event.Result.DENY, spawn(new Zombie(EntityType.ZOMBIE, pocket), inside, MobSpawnType.PATROL));
            // The chunk-generation check passes a world-gen region as the level instead of the
            // pocket level and is refused as well.
            assertEquals(Event.Result.DENY, post(new MobSpawnEvent.PositionCheck(mob(new Zombie(EntityType.ZOMBIE, pocket), inside),
                    new WorldGenRegion(pocket), MobSpawnType.CHUNK_GENERATION)).getResult());
            // DEFAULT means no handler set a result, so the spawn is left to normal game rules;
            // nothing sets ALLOW.
            assertEquals(Event.Result.DEFAULT, spawn(new Zombie(EntityType.ZOMBIE, pocket), inside, MobSpawnType.SPAWNER));
            assertEquals(Event.Result.DEFAULT, spawn(new Cow(EntityType.COW, pocket), inside, MobSpawnType.NATURAL));
            assertEquals(Event.Result.DEFAULT, spawn(new Zombie(EntityType.ZOMBIE, pocket), outside, MobSpawnType.NATURAL));
        } finally {
            RealmPermissionService.removePlayerRole(owner, realmId, visitor.getUUID());
        }
    }

    @Test
    void anEntityThatLeavesTheRealmIsPutBackInsideAndCounted() {
        // Two blocks in from the east edge of the build bounds, at a z away from the arrival area.
        BlockPos edge = new BlockPos(bounds.maxX() - 2, -60, arrival.safePosition().getZ() + 6);
        walk(visitor, edge);
        // The counter is read first because it lives in the player's persistent data and may
        // already be nonzero, so the test checks an increase of one.
        int violations = visitor.getPersistentData().getInt("PocketRealmsBoundaryViolations");

        // Moves the visitor 3.5 blocks past the east bounds in a single step.
        walkTo(visitor, new Vec3(bounds.maxX() + 3.5, -60, edge.getZ() + 0.5));

        // The whole box (0.3 either side of the position) is put back inside, and the violation is counted.
        assertEquals(bounds.maxX() + 1 - 0.01 - 0.3, visitor.getX(), 1e-6);
        // Only x crossed the boundary, so z is left exactly where the move put it.
        assertEquals(edge.getZ() + 0.5, visitor.getZ(), 1e-9);
        assertEquals(violations + 1, visitor.getPersistentData().getInt("PocketRealmsBoundaryViolations"));

        // With the realm's boundaries off, nobody is pulled back.
        PocketRealmSavedData.get(server).setBoundariesEnabled(realmId, false);
        try {
            walkTo(visitor, new Vec3(bounds.maxX() + 3.5, -60, edge.getZ() + 0.5));
            // The second step goes from one outside point to another, and the visitor is still not
            // pulled back.
            walkTo(visitor, new Vec3(bounds.maxX() + 4.5, -60, edge.getZ() + 0.5));
            assertEquals(bounds.maxX() + 4.5, visitor.getX(), 1e-9);
        } finally {
            PocketRealmSavedData.get(server).setBoundariesEnabled(realmId, true);
            walk(visitor, edge);
        }
    }

    @Test
    void theBoundaryRefusesChangesInTheMarginAndAcrossTheBounds() {
        int z = arrival.safePosition().getZ() + 12;
        // edge is the last column inside the bounds and margin is two blocks past it.
        BlockPos edge = new BlockPos(bounds.maxX(), -60, z);
        BlockPos margin = edge.offset(2, 0, 0);
        // The owner stands six blocks inside, clear of every position used below.
        walk(owner, edge.offset(-6, 0, 0));

        // The margin outside the build bounds can't be broken or built on.
        assertFalse(owner.gameMode.destroyBlock(margin.below()));
        assertFalse(pocket.getBlockState(margin.below()).isAir());
        place(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), margin);
        assertTrue(pocket.getBlockState(margin).isAir());

        // A piston may push a block up to the edge, but not across it.
        BlockPos piston = edge.offset(-2, 0, 0);
        place(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), edge.offset(-1, 0, 0));
        try {
            assertFalse(post(new PistonEvent.Pre(pocket, piston,
                    new PistonStructureResolver(pocket, piston, Direction.EAST, true))).isCanceled());
            place(owner, new ItemStack(ModItems.MINIATURE_PROJECTOR.get()), edge);
            assertTrue(post(new PistonEvent.Pre(pocket, piston,
                    new PistonStructureResolver(pocket, piston, Direction.EAST, true))).isCanceled());
        } finally {
            // Clears both blocks whether or not the piston checks passed; the return values are
            // ignored.
            owner.gameMode.destroyBlock(edge);
            owner.gameMode.destroyBlock(edge.offset(-1, 0, 0));
        }

        // A fluid may not flow in from outside.
        assertTrue(post(new BlockEvent.FluidPlaceBlockEvent(pocket, edge, edge.east(), Blocks.STONE.defaultBlockState())).isCanceled());
        assertFalse(post(new BlockEvent.FluidPlaceBlockEvent(pocket, edge, edge.west(), Blocks.STONE.defaultBlockState())).isCanceled());

        // A portal needs two blocks of room on each side, a tree eight.
        assertTrue(post(new BlockEvent.PortalSpawnEvent(pocket, edge.offset(-1, 0, 0), Blocks.AIR.defaultBlockState())).isCanceled());
        assertFalse(post(new BlockEvent.PortalSpawnEvent(pocket, edge.offset(-2, 0, 0), Blocks.AIR.defaultBlockState())).isCanceled());
        // Radius eight from edge - 7 reaches maxX + 1 and is denied; from edge - 8 it reaches
        // exactly maxX and is left alone.
        assertEquals(Event.Result.DENY, post(new SaplingGrowTreeEvent(pocket, edge.offset(-7, 0, 0))).getResult());
        assertEquals(Event.Result.DEFAULT, post(new SaplingGrowTreeEvent(pocket, edge.offset(-8, 0, 0))).getResult());

        // Nobody teleports out of the realm.
        assertTrue(post(new EntityTeleportEvent(owner, bounds.maxX() + 5.5, -60, z + 0.5)).isCanceled());
        assertFalse(post(new EntityTeleportEvent(owner, bounds.maxX() + 0.5, -60, z + 0.5)).isCanceled());

        // An explosion at the edge keeps only what lies inside; one in the margin destroys nothing.
        Zombie outsider = mob(new Zombie(EntityType.ZOMBIE, pocket), margin);
        List<BlockPos> blocks = new ArrayList<>(List.of(edge.below(), margin.below()));
        List<Entity> entities = new ArrayList<>(List.of(owner, outsider));
        // Centred inside on the edge column, the blast keeps only the inside block and the owner,
        // who stands inside.
        post(new ExplosionEvent.Detonate(pocket, new Explosion(null, edge.getX() + 0.5, -60, z + 0.5), blocks, entities));
        assertEquals(List.of(edge.below()), blocks);
        assertEquals(List.of(owner), entities);
        // Fresh lists are needed because the previous post trimmed them in place.
        blocks = new ArrayList<>(List.of(edge.below(), margin.below()));
        entities = new ArrayList<>(List.of(owner, outsider));
        // Centred in the margin, the blast loses every block and entity, including those inside
        // the bounds.
        post(new ExplosionEvent.Detonate(pocket, new Explosion(null, margin.getX() + 0.5, -60, z + 0.5), blocks, entities));
        assertTrue(blocks.isEmpty());
        assertTrue(entities.isEmpty());
    }

    @Test
    void boundaryMathCountsTheFarFaceOutsideForPointsAndInsideForBoxes() {
        // Block bounds 0 to 15 give a space whose far faces lie at 16.
        RealmBounds box = new RealmBounds(0, 0, 0, 15, 15, 15);
        // A point on the far face x = 16 counts as outside, and so does any point below 0.
        assertTrue(RealmBoundaryMath.contains(box, new Vec3(15.999, 0, 0)));
        assertFalse(RealmBoundaryMath.contains(box, new Vec3(16, 0, 0)));
        assertFalse(RealmBoundaryMath.contains(box, new Vec3(-0.001, 0, 0)));
        // A box may touch the far face: maxX 16 is inside, 16.001 is not; the vertical case fails
        // because maxY 16.3 passes 16.
        assertTrue(RealmBoundaryMath.contains(box, new AABB(15.4, 0, 0, 16, 1.8, 0.6)));
        assertFalse(RealmBoundaryMath.contains(box, new AABB(15.4, 0, 0, 16.001, 1.8, 0.6)));
        assertFalse(RealmBoundaryMath.contains(box, new AABB(0, 14.5, 0, 0.6, 16.3, 0.6)));

        // A move needs both ends inside.
        assertTrue(RealmBoundaryMath.moveStaysInside(box, new BlockPos(14, 0, 0), new BlockPos(15, 0, 0)));
        assertFalse(RealmBoundaryMath.moveStaysInside(box, new BlockPos(15, 0, 0), new BlockPos(16, 0, 0)));
        assertFalse(RealmBoundaryMath.moveStaysInside(box, new BlockPos(-1, 0, 0), new BlockPos(15, 0, 0)));
        assertFalse(RealmBoundaryMath.moveStaysInside(box, new BlockPos(16, 0, 0), new BlockPos(17, 0, 0)));
    }

    @Test
    void boundaryMathClampsPointsAndBoxesInsideAndMeasuresGrowthRoom() {
        RealmBounds box = new RealmBounds(0, 0, 0, 15, 15, 15);
        // x = 20 clamps to 16 - 0.01 = 15.99 and z = -5 to 0.01, while y = -3 clamps to 0 exactly,
        // with no 0.01 margin below.
        Vec3 point = RealmBoundaryMath.clampInside(box, new Vec3(20, -3, -5));
        assertEquals(15.99, point.x, 1e-9);
        assertEquals(0, point.y, 1e-9);
        assertEquals(0.01, point.z, 1e-9);
        assertEquals(15.99, RealmBoundaryMath.clampInside(box, new Vec3(3, 40, 3)).y, 1e-9);

        // An entity's whole box is kept inside: 0.3 either side and 1.8 up.
        Vec3 entity = RealmBoundaryMath.clampEntityInside(box, new Vec3(-4, 20, 16.2), new AABB(-4.3, 20, 15.9, -3.7, 21.8, 16.5));
        assertEquals(0.31, entity.x, 1e-9);
        assertEquals(16 - 0.01 - 1.8, entity.y, 1e-9);
        assertEquals(16 - 0.01 - 0.3, entity.z, 1e-9);
        // A box wider than the bounds is centred.
        RealmBounds narrow = new RealmBounds(0, 0, 0, 0, 15, 15);
        assertEquals(0.5, RealmBoundaryMath.clampEntityInside(narrow, new Vec3(3, 0, 3), new AABB(2, 0, 2, 4, 1, 4)).x, 1e-9);

        // A tree of radius 8, one below and 48 above, needs a 17 x 50 x 17 box.
        RealmBounds room = new RealmBounds(0, 0, 0, 16, 49, 16);
        assertTrue(RealmBoundaryMath.hasGrowthClearance(room, new BlockPos(8, 1, 8), 8, 1, 48));
        assertFalse(RealmBoundaryMath.hasGrowthClearance(room, new BlockPos(8, 2, 8), 8, 1, 48));
        assertFalse(RealmBoundaryMath.hasGrowthClearance(room, new BlockPos(9, 1, 8), 8, 1, 48));
        assertFalse(RealmBoundaryMath.hasGrowthClearance(room, new BlockPos(8, 1, 7), 8, 1, 48));
    }

    @Test
    void permissionTableGivesEachRoleItsActionsAndPutsExitOperatorsAndBansFirst() {
        UUID ownerId = UUID.randomUUID();
        UUID builder = UUID.randomUUID();
        UUID operator = UUID.randomUUID();
        UUID guest = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        UUID banned = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        // The table is built without a server, so these checks touch no realm record.
        RealmPermissionTable table = new RealmPermissionTable(ownerId);
        table.setAccessPolicy(RealmAccessPolicy.PUBLIC);
        table.setPlayerRole(builder, RealmRole.BUILDER);
        table.setPlayerRole(operator, RealmRole.OPERATOR);
        table.setPlayerRole(guest, RealmRole.VISITOR);
        table.setPlayerRole(admin, RealmRole.ADMINISTRATOR);
        table.setPlayerRole(banned, RealmRole.BANNED);

        assertTrue(allows(table, ownerId, RealmAction.DELETE_REALM));
        assertTrue(allows(table, admin, RealmAction.MANAGE_MEMBERS));
        assertFalse(allows(table, admin, RealmAction.DELETE_REALM));
        assertTrue(allows(table, builder, RealmAction.BUILD));
        assertTrue(allows(table, builder, RealmAction.BREAK));
        assertFalse(allows(table, builder, RealmAction.MANAGE_DOORS));
        assertTrue(allows(table, operator, RealmAction.USE_BLOCKS));
        assertFalse(allows(table, operator, RealmAction.BUILD));
        assertFalse(allows(table, operator, RealmAction.BREAK));
        // A visitor by role may use blocks; a stranger may only come in and go out.
        assertTrue(allows(table, guest, RealmAction.USE_BLOCKS));
        assertFalse(allows(table, guest, RealmAction.BUILD));
        assertTrue(allows(table, stranger, RealmAction.ENTER));
        assertFalse(allows(table, stranger, RealmAction.USE_BLOCKS));
        // A team member without a role acts as an operator.
        assertTrue(table.allows(stranger, RealmAction.USE_MACHINES, null, false, true, false, false));
        assertFalse(table.allows(stranger, RealmAction.BUILD, null, false, true, false, false));
        // Leaving always passes, then a server operator passes, then a ban refuses everything else.
        assertTrue(allows(table, banned, RealmAction.EXIT));
        assertFalse(allows(table, banned, RealmAction.ENTER));
        // A ban still refuses entry even when the team flag is set.
        assertFalse(table.allows(banned, RealmAction.ENTER, null, false, true, false, false));
        // The fourth flag, the server-operator case in the comment above, lets a banned player
        // break blocks.
        assertTrue(table.allows(banned, RealmAction.BREAK, null, true, false, false, false));
        // A null player is refused even EXIT with the fourth flag set, and a null action is
        // refused even for the owner.
        assertFalse(table.allows(null, RealmAction.EXIT, null, true, false, false, false));
        assertFalse(table.allows(ownerId, null, null, true, false, false, false));

        // The owner has no explicit role, keeps OWNER, and can't be given one.
        assertEquals(RealmRole.OWNER, table.roleOf(ownerId));
        // The stranger reads as VISITOR by role, yet unlike the guest with an explicit VISITOR
        // role it may not use blocks, so an implied role grants less than an explicit one.
        assertEquals(RealmRole.VISITOR, table.roleOf(stranger));
        assertThrows(IllegalArgumentException.class, () -> table.setPlayerRole(ownerId, RealmRole.BUILDER));
        assertThrows(IllegalArgumentException.class, () -> table.setPlayerRole(stranger, RealmRole.OWNER));
        // Setting the same role, the same policy, or removing a role that was never set leaves the
        // revision unchanged.
        long revision = table.revision();
        table.setPlayerRole(builder, RealmRole.BUILDER);
        table.setAccessPolicy(RealmAccessPolicy.PUBLIC);
        table.removePlayerRole(stranger);
        assertEquals(revision, table.revision());
        // Transfer moves OWNER to the builder, drops the builder's explicit role, makes the former
        // owner ADMINISTRATOR, and adds exactly one to the revision.
        table.transferOwnership(builder);
        assertEquals(RealmRole.ADMINISTRATOR, table.roleOf(ownerId));
        assertEquals(RealmRole.OWNER, table.roleOf(builder));
        assertTrue(table.explicitRole(builder).isEmpty());
        assertEquals(revision + 1, table.revision());
    }

    static boolean allows(RealmPermissionTable table, UUID player, RealmAction action) {
        // The null third argument and four false flags give a plain check on role and access
        // policy alone.
        return table.allows(player, action, null, false, false, false, false);
    }

    static <T extends Entity> T mob(T entity, BlockPos position) {
        // Centres the entity on the block's x and z with its feet on the block's y, and returns
        // the same entity so it can be built and placed in one expression.
        entity.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
        return entity;
    }

    static Event.Result spawn(net.minecraft.world.entity.Mob mob, BlockPos position, MobSpawnType type) {
        mob(mob, position);
        // The check always runs against the pocket level; the result stays DEFAULT unless a
        // handler set one.
        return post(new MobSpawnEvent.PositionCheck(mob, pocket, type)).getResult();
    }

    static <E extends Event> E post(E event) {
        // Handlers change the event itself or the lists it holds, so returning the event lets
        // callers read isCanceled, getResult or the trimmed lists.
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    static PocketRealmRecord realm() {
        // Reads the record from saved data on every call and throws if the realm no longer exists.
        return PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow();
    }

    /**
     * The player walks to the block, first along x, then along z, a server tick after each step (so it never walks
     * through the internal door, which faces along z).
     */
    static void walk(ServerPlayer player, BlockPos target) {
        // The first step keeps the player's current z and takes only the target's x (centred) and
        // y.
        walkTo(player, new Vec3(target.getX() + 0.5, target.getY(), player.getZ()));
        walkTo(player, Vec3.atBottomCenterOf(target));
    }

    /** The player places the stack's block on top of the block below the position. */
    static void place(ServerPlayer player, ItemStack stack, BlockPos position) {
        // The stack is put in the main hand first so the use acts on it.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit is the top face of the block below the position, as a click on that face would
        // be.
        player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(position.below()).add(0, 0.5, 0), Direction.UP, position.below(), false));
        // Emptying the hand afterwards means later uses and breaks are not made while holding the
        // stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
