package com.cyvitro.pocketrealms.realm.environment;

import static com.cyvitro.pocketrealms.TestHost.use;
import static com.cyvitro.pocketrealms.TestHost.walkThrough;
import static com.cyvitro.pocketrealms.TestHost.walkTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.GameplayRule;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.SkyMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.TimeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.WorldDimensionType;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmWorldOptions;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A realm's gameplay rules, its time, weather and sky on the client, and the tick and death
 * hooks, also as the mixins call them from random ticks, fire and deaths. One world with two COMPACT realms made the
 * way a player makes them: the local player's realm (fixed night, starfield sky, a chosen set of rules), which that
 * player walks into, and a nether-type realm of another player.
 */
class RealmEnvironmentRulesTest {
    /** The local player's realm: what is on; everything else is off. */
    static final Set<GameplayRule> OWN_RULES = EnumSet.of(GameplayRule.PASSIVE_MOB_SPAWNING, GameplayRule.FALL_DAMAGE,
            GameplayRule.FREEZING, GameplayRule.OTHER_EXPLOSIONS, GameplayRule.KEEP_INVENTORY,
            GameplayRule.RANDOM_TICKS, GameplayRule.FIRE_SPREAD, GameplayRule.DAYLIGHT_CYCLE, GameplayRule.WEATHER_CYCLE);
    static final Set<GameplayRule> NETHER_RULES = EnumSet.of(GameplayRule.HOSTILE_MOB_SPAWNING,
            GameplayRule.PASSIVE_MOB_SPAWNING, GameplayRule.FALL_DAMAGE, GameplayRule.HUNGER, GameplayRule.LEAF_DECAY);

    @TempDir
    static Path world;

    static IntegratedServer server;
    static ServerPlayer owner;
    static ServerPlayer netherOwner;
    static UUID ownRealm;
    static UUID netherRealm;

    @BeforeAll
    static void createRealmsAndWalkIn() {
        server = TestHost.start(world);
        owner = TestHost.join(server, "Keeper");
        netherOwner = server.getPlayerList().placeNewPlayer(new GameProfile(UUID.randomUUID(), "Smith"));
        netherOwner.moveTo(0.5, -60, 40.5, 0, 0);
        netherRealm = createRealm(netherOwner, draft -> RealmWorldOptions.switchWorld(draft, WorldDimensionType.NETHER)
                .withGameplayRules(NETHER_RULES));
        BlockPos door = TestHost.placeRealmDoor(owner);
        ownRealm = createRealm(owner, door, draft -> draft.withEnvironment(TimeMode.FIXED_NIGHT, SkyMode.STARFIELD, true)
                .withGameplayRules(OWN_RULES));
        use(owner, door);
        walkThrough(owner, door);
        assertSame(pocket(), owner.serverLevel());
        // A few steps away from the door, on the realm's ground.
        BlockPos spot = inside(ownRealm);
        walkTo(owner, new Vec3(spot.getX() + 0.5, spot.getY(), owner.getZ()));
        walkTo(owner, Vec3.atBottomCenterOf(spot));
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    @Test
    void aRuleTurnedOffInTheRealmRefusesItsEvent() {
        ServerLevel pocket = pocket();
        BlockPos here = inside(ownRealm);
        BlockPos elsewhere = new BlockPos(0, -60, 0);
        ServerPlayer neighbour = netherOwner;

        // Spawning: hostile mobs are off, passive ones on; spawners and other levels are not filtered.
        assertEquals(Event.Result.DENY, spawn(new Zombie(EntityType.ZOMBIE, pocket), here, MobSpawnType.NATURAL));
        assertEquals(Event.Result.DENY, post(new MobSpawnEvent.PositionCheck(at(new Zombie(EntityType.ZOMBIE, pocket), here),
                new WorldGenRegion(pocket), MobSpawnType.CHUNK_GENERATION)).getResult());
        assertEquals(Event.Result.DEFAULT, spawn(new Cow(EntityType.COW, pocket), here, MobSpawnType.NATURAL));
        assertEquals(Event.Result.DEFAULT, spawn(new Zombie(EntityType.ZOMBIE, pocket), here, MobSpawnType.SPAWNER));
        assertEquals(Event.Result.DEFAULT,
                spawn(new Zombie(EntityType.ZOMBIE, server.overworld()), elsewhere, MobSpawnType.NATURAL));

        // Damage: fall and freezing are on; drowning, starving, cramming and player attacks are off.
        assertFalse(hurt(owner, new DamageSource(DamageTypes.FALL, null)));
        assertFalse(hurt(owner, new DamageSource(DamageTypes.FREEZE, null)));
        assertTrue(hurt(owner, new DamageSource(DamageTypes.DROWN, null)));
        assertTrue(hurt(owner, new DamageSource(DamageTypes.STARVE, null)));
        assertTrue(hurt(owner, new DamageSource(DamageTypes.CRAMMING, null)));
        assertTrue(hurt(owner, new DamageSource(DamageTypes.PLAYER_ATTACK, neighbour)));
        assertFalse(hurt(at(new Zombie(EntityType.ZOMBIE, pocket), here), new DamageSource(DamageTypes.PLAYER_ATTACK, owner)));
        assertFalse(hurt(neighbour, new DamageSource(DamageTypes.DROWN, null)));

        // Mob griefing, spawn points, crop growth and beds are off.
        assertEquals(Event.Result.DENY,
                post(new EntityMobGriefingEvent(at(new Zombie(EntityType.ZOMBIE, pocket), here))).getResult());
        assertTrue(post(new PlayerSetSpawnEvent(owner, PocketRealmDimensions.POCKET_SPACE, here)).isCanceled());
        assertFalse(post(new PlayerSetSpawnEvent(owner, PocketRealmDimensions.POCKET_SPACE, null)).isCanceled());
        assertFalse(post(new PlayerSetSpawnEvent(owner, Level.OVERWORLD, here)).isCanceled());
        BlockState ground = pocket.getBlockState(here.below());
        assertEquals(Event.Result.DENY, post(new BlockEvent.CropGrowEvent.Pre(pocket, here, ground)).getResult());
        assertEquals(Player.BedSleepingProblem.NOT_POSSIBLE_HERE,
                post(new PlayerSleepInBedEvent(owner, Optional.of(here))).getResultStatus());
        assertNull(post(new PlayerSleepInBedEvent(owner, Optional.empty())).getResultStatus());

        // TNT is off, other explosions are on.
        PrimedTnt tnt = at(new PrimedTnt(EntityType.TNT, pocket), here);
        assertTrue(post(new ExplosionEvent.Start(pocket, new Explosion(tnt, here.getX(), here.getY(), here.getZ()))).isCanceled());
        assertFalse(post(new ExplosionEvent.Start(pocket, new Explosion(null, here.getX(), here.getY(), here.getZ()))).isCanceled());

        // A piglin joining a nether-type realm keeps from zombifying; one joining another realm does not.
        Piglin native_ = at(new Piglin(EntityType.PIGLIN, pocket), inside(netherRealm));
        Piglin visitor = at(new Piglin(EntityType.PIGLIN, pocket), here);
        assertTrue(pocket.addFreshEntity(native_));
        assertTrue(pocket.addFreshEntity(visitor));
        native_.discard();
        visitor.discard();
        assertTrue(native_.isImmuneToZombification());
        assertFalse(visitor.isImmuneToZombification());
    }

    @Test
    void aPlayerInsideTheRealmSeesItsTimeWeatherAndSky() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerLevel overworld = server.overworld();
        overworld.setRainLevel(1.0F);
        overworld.setThunderLevel(0.5F);
        try {
            tickUntilRefreshed();
            // Fixed night, standing still; the overworld's rain though the pocket level has none.
            assertEquals(18_000L, minecraft.level.getDayTime());
            TestHost.tick(server, 5);
            assertEquals(18_000L, minecraft.level.getDayTime());
            assertEquals(0.0F, pocket().getRainLevel(1.0F));
            assertEquals(1.0F, minecraft.level.getRainLevel(1.0F));
            assertEquals(0.5F, minecraft.level.getThunderLevel(1.0F));
            // The starfield sky's fog colour and a fog that never reaches further than before.
            assertFog(0.015F, 0.020F, 0.065F, 300.0F, 256.0F);
            assertEquals(128.0F, post(new ViewportEvent.RenderFog(128.0F)).getFarPlaneDistance());

            // Logging out forgets the sky until the next refresh.
            minecraft.disconnect();
            owner = TestHost.join(server, "Keeper");
            assertSame(pocket(), owner.serverLevel());
            assertFog(0.7F, 0.8F, 1.0F, 300.0F, 300.0F);
            tickUntilRefreshed();
            assertFog(0.015F, 0.020F, 0.065F, 300.0F, 256.0F);
        } finally {
            overworld.setRainLevel(0.0F);
            overworld.setThunderLevel(0.0F);
        }
    }

    @Test
    void tickAndDeathHooksFollowTheRealmsRules() throws IOException {
        ServerLevel pocket = pocket();
        ServerLevel overworld = server.overworld();
        BlockPos here = inside(ownRealm);
        BlockPos nether = inside(netherRealm);
        BlockPos nowhere = new BlockPos(40 * 4096 + 8, -60, 8);

        // Chunk rates: the realm's own speed inside it (random ticks on, the source's speed 3), none where random
        // ticks are off, the level's own elsewhere.
        assertEquals(3, RealmTickRules.chunkRate(pocket, pocket.getChunkAt(here), 10));
        assertEquals(0, RealmTickRules.chunkRate(pocket, pocket.getChunkAt(nether), 10));
        assertEquals(10, RealmTickRules.chunkRate(pocket, pocket.getChunkAt(nowhere), 10));
        assertEquals(10, RealmTickRules.chunkRate(overworld, overworld.getChunkAt(here), 10));

        // Random block ticks: passed on in the realm, not where random ticks are off.
        Counter block = new Counter();
        BlockState blockState = new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
                block.count++;
            }
        }.defaultBlockState();
        RandomSource random = RandomSource.create(8L);
        RealmTickRules.tickBlock(blockState, pocket, here, random, 3);
        RealmTickRules.tickBlock(blockState, pocket, nether, random, 3);
        RealmTickRules.tickBlock(blockState, pocket, nowhere, random, 3);
        RealmTickRules.tickBlock(blockState, overworld, here, random, 3);
        assertEquals(3, block.count);
        Counter fluid = new Counter();
        FluidState fluidState = new Fluid() {
            @Override
            protected void randomTick(Level level, BlockPos position, FluidState state, RandomSource random) {
                fluid.count++;
            }
        }.defaultFluidState();
        RealmTickRules.tickFluid(fluidState, pocket, here, random, 3);
        RealmTickRules.tickFluid(fluidState, pocket, nether, random, 3);
        RealmTickRules.tickFluid(fluidState, overworld, nether, random, 3);
        assertEquals(2, fluid.count);

        // Keep inventory: the realm's rule, decided on the first call and kept by the later ones until respawn or
        // login; the world's rule outside realms.
        assertTrue(RealmDeathRules.keepInventory(false, owner, 0));
        assertTrue(owner.getPersistentData().getBoolean("pocketrealms:death_keep_inventory"));
        assertTrue(RealmDeathRules.keepInventory(false, owner, 1));
        post(new PlayerEvent.PlayerRespawnEvent(owner));
        assertFalse(owner.getPersistentData().contains("pocketrealms:death_keep_inventory"));
        assertFalse(RealmDeathRules.keepInventory(false, netherOwner, 0));
        assertTrue(RealmDeathRules.keepInventory(true, netherOwner, 0));
        assertTrue(RealmDeathRules.keepInventory(false, owner, 0));
        Minecraft.getInstance().disconnect();
        owner = TestHost.join(server, "Keeper");
        assertFalse(owner.getPersistentData().contains("pocketrealms:death_keep_inventory"));

        // With a configured death mod loaded, the start names it and every death follows the world's rule.
        Path config = world.resolve("serverconfig/pocketrealms-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[compatibility]\ndeathRuleOverrideMods = [\"gravestone\", \"pocketrealms\"]\n");
        try {
            String log = restartLogging();
            assertTrue(log.contains("Pocket Realms keep-inventory overrides defer to installed death-management mods: "
                    + "[pocketrealms]. World gamerules are unchanged."), log);
            assertFalse(RealmDeathRules.keepInventory(false, owner, 0));
            assertTrue(owner.getPersistentData().getBoolean("pocketrealms:external_death_rules"));
            assertFalse(RealmDeathRules.keepInventory(false, owner, 1));
        } finally {
            Files.delete(config);
            restartLogging();
        }
        assertFalse(owner.getPersistentData().contains("pocketrealms:external_death_rules"));
    }

    @Test
    void aPlayerWhoDiesKeepsItsInventoryWhereItsRealmKeepsItAndIsOnePlayerAfterRespawning() {
        Minecraft minecraft = Minecraft.getInstance();
        // In the realm with keep inventory, the world rule off: nothing drops, and the respawned local player has it.
        ServerPlayer dead = owner;
        dead.getInventory().items.set(0, new ItemStack(Items.ENDER_PEARL, 3));
        dead.experienceLevel = 5;
        dead.die(new DamageSource(DamageTypes.FALL, null));
        assertEquals(List.of(), drops(dead));
        minecraft.player.respawn();
        TestHost.tick(server, 1);
        owner = minecraft.player.serverPlayer();
        assertNotSame(dead, owner);
        assertSame(server.overworld(), owner.serverLevel());
        assertEquals(3, owner.getInventory().items.get(0).getCount());
        assertEquals(5, owner.experienceLevel);
        // Logged out and in again, it is one player, where it respawned, with its inventory.
        Vec3 respawnedAt = owner.position();
        minecraft.disconnect();
        owner = TestHost.join(server, "Keeper");
        assertEquals(1, server.getPlayerList().getPlayers().stream().filter(p -> p.getUUID().equals(dead.getUUID())).count());
        assertEquals(respawnedAt, owner.position());
        assertEquals(3, owner.getInventory().items.get(0).getCount());

        // In the overworld the world rule holds: the items and 35 points of experience drop.
        owner.teleportTo(server.overworld(), 20.5, -60, 20.5, 0, 0);
        owner.die(new DamageSource(DamageTypes.FALL, null));
        List<Entity> drops = drops(owner);
        assertEquals(3, drops.stream().mapToInt(drop -> drop instanceof ItemEntity item ? item.getItem().getCount() : 0).sum());
        assertEquals(35, drops.stream().mapToInt(drop -> drop instanceof ExperienceOrb orb ? orb.getValue() : 0).sum());
        minecraft.player.respawn();
        TestHost.tick(server, 1);
        owner = minecraft.player.serverPlayer();
        assertTrue(owner.getInventory().items.get(0).isEmpty());
        assertEquals(0, owner.experienceLevel);

        // So it does in a realm without keep inventory.
        BlockPos nether = inside(netherRealm);
        netherOwner.teleportTo(pocket(), nether.getX() + 0.5, nether.getY(), nether.getZ() + 0.5, 0, 0);
        netherOwner.getInventory().items.set(0, new ItemStack(Items.ENDER_PEARL, 3));
        netherOwner.die(new DamageSource(DamageTypes.FALL, null));
        assertEquals(1, drops(netherOwner).size());
        netherOwner = server.getPlayerList().respawn(netherOwner, false);
        assertTrue(netherOwner.getInventory().items.get(0).isEmpty());

        BlockPos spot = inside(ownRealm);
        owner.teleportTo(pocket(), spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        TestHost.tick(server, 1);
    }

    @Test
    void leavesDecayOnlyInARealmWithRandomTicksAndLeafDecay() {
        ServerPlayer forester = server.getPlayerList().placeNewPlayer(new GameProfile(UUID.randomUUID(), "Forester"));
        forester.moveTo(0.5, -60, 80.5, 0, 0);
        UUID woods = createRealm(forester, draft -> draft.withGameplayRules(
                EnumSet.of(GameplayRule.RANDOM_TICKS, GameplayRule.LEAF_DECAY)));
        // A player stands in each realm, so that its chunks tick; the leaves are far from any log.
        for (ServerPlayer player : List.of(forester, netherOwner)) {
            BlockPos spot = inside(player == forester ? woods : netherRealm);
            player.teleportTo(pocket(), spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        }
        GameRules rules = server.overworld().getGameRules();
        // Overworld-type realms with random ticks take the overworld's speed.
        rules.getRule(GameRules.RULE_RANDOMTICKING).set(4096, server);
        try {
            for (UUID realm : List.of(ownRealm, netherRealm, woods)) {
                pocket().setBlock(inside(realm).above(2), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
            }
            TestHost.tick(server, 40);
            assertTrue(pocket().getBlockState(inside(woods).above(2)).isAir());
            // Leaf decay is off in the one, random ticks in the other.
            assertTrue(pocket().getBlockState(inside(ownRealm).above(2)).is(Blocks.OAK_LEAVES));
            assertTrue(pocket().getBlockState(inside(netherRealm).above(2)).is(Blocks.OAK_LEAVES));
        } finally {
            rules.getRule(GameRules.RULE_RANDOMTICKING).set(3, server);
        }
    }

    @Test
    void fireFollowsTheRealmsFireSpreadWhateverDoFireTickSaysAndTheWorldRuleElsewhere() {
        ServerLevel pocket = pocket();
        ServerLevel overworld = server.overworld();
        BlockPos own = inside(ownRealm).offset(2, 0, 0);
        BlockPos nether = inside(netherRealm).offset(2, 0, 0);
        BlockPos outside = new BlockPos(20, -60, -20);
        try {
            // doFireTick off: fire with nothing to burn goes out in the realm with fire spread, and stays outside.
            setFireTick(false);
            pocket.setBlock(own, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            overworld.setBlock(outside, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            TestHost.tick(server, 40);
            assertTrue(pocket.getBlockState(own).isAir());
            assertTrue(overworld.getBlockState(outside).is(Blocks.FIRE));
            // doFireTick on: the fire stays in the realm without fire spread, and goes out outside.
            setFireTick(true);
            pocket.setBlock(nether, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            TestHost.tick(server, 40);
            assertTrue(pocket.getBlockState(nether).is(Blocks.FIRE));
            assertTrue(overworld.getBlockState(outside).isAir());
        } finally {
            setFireTick(true);
            pocket.removeBlock(nether, false);
        }
    }

    @Test
    void rulePolicyFiltersByWorldTypeAndBasicRealmsReadTheirSourceLevelsRules() {
        ServerLevel pocket = pocket();
        RealmDraftConfiguration advanced = realm(ownRealm).configuration();
        RealmDraftConfiguration basicOverworld = advanced.withCreationMode(RealmCreationMode.BASIC);
        RealmDraftConfiguration basicNether = basicOverworld.withWorldDimensionType(WorldDimensionType.NETHER);
        GameRules rules = server.overworld().getGameRules();

        // An advanced realm keeps its own selection, less what its world type can't have.
        assertEquals(OWN_RULES, RealmRulePolicy.effective(pocket, advanced));
        Set<GameplayRule> withoutWeather = EnumSet.copyOf(OWN_RULES);
        withoutWeather.remove(GameplayRule.WEATHER_CYCLE);
        assertEquals(withoutWeather, RealmRulePolicy.effective(pocket, advanced.withWorldDimensionType(WorldDimensionType.NETHER)));

        // A basic realm takes the default game rules of its source level.
        Set<GameplayRule> defaults = EnumSet.allOf(GameplayRule.class);
        defaults.remove(GameplayRule.KEEP_INVENTORY);
        assertEquals(defaults, RealmRulePolicy.effective(pocket, basicOverworld));
        // The nether has no weather, no beds and no raids.
        defaults.removeAll(Set.of(GameplayRule.WEATHER_CYCLE, GameplayRule.BEDS_ALLOWED, GameplayRule.RAIDS));
        assertEquals(defaults, RealmRulePolicy.inherited(server.getLevel(Level.NETHER)));
        assertEquals(defaults, RealmRulePolicy.effective(pocket, basicNether));

        // Changed game rules apply at once, several realm rules following one game rule.
        try {
            rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            rules.getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
            rules.getRule(GameRules.RULE_KEEPINVENTORY).set(true, server);
            rules.getRule(GameRules.RULE_DISABLE_RAIDS).set(true, server);
            rules.getRule(GameRules.RULE_DOINSOMNIA).set(false, server);
            rules.getRule(GameRules.RULE_MAX_ENTITY_CRAMMING).set(0, server);
            server.setPvpAllowed(false);
            Set<GameplayRule> effective = RealmRulePolicy.effective(pocket, basicOverworld);
            for (GameplayRule off : Set.of(GameplayRule.HOSTILE_MOB_SPAWNING, GameplayRule.PASSIVE_MOB_SPAWNING,
                    GameplayRule.VILLAGER_SPAWNING, GameplayRule.RANDOM_TICKS, GameplayRule.CROP_GROWTH,
                    GameplayRule.LEAF_DECAY, GameplayRule.RAIDS, GameplayRule.PHANTOM_SPAWNING, GameplayRule.INSOMNIA,
                    GameplayRule.ENTITY_CRAMMING, GameplayRule.PVP)) {
                assertFalse(effective.contains(off), off.name());
            }
            assertTrue(effective.containsAll(Set.of(GameplayRule.KEEP_INVENTORY, GameplayRule.PATROLS,
                    GameplayRule.WANDERING_TRADERS, GameplayRule.MOB_GRIEFING)));
            // An advanced realm does not follow them.
            assertEquals(OWN_RULES, RealmRulePolicy.effective(pocket, advanced));
        } finally {
            rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(true, server);
            rules.getRule(GameRules.RULE_RANDOMTICKING).set(3, server);
            rules.getRule(GameRules.RULE_KEEPINVENTORY).set(false, server);
            rules.getRule(GameRules.RULE_DISABLE_RAIDS).set(false, server);
            rules.getRule(GameRules.RULE_DOINSOMNIA).set(true, server);
            rules.getRule(GameRules.RULE_MAX_ENTITY_CRAMMING).set(24, server);
            server.setPvpAllowed(true);
        }
    }

    @Test
    void tickPolicyRatesSamplesAndAccepts() {
        // Basic realms follow the source's speed (never below 0); custom ones their switch, 3 when the source has none.
        assertEquals(0, RealmTickPolicy.rate(RealmCreationMode.BASIC, -2, true));
        assertEquals(5, RealmTickPolicy.rate(RealmCreationMode.BASIC, 5, false));
        assertEquals(3, RealmTickPolicy.rate(RealmCreationMode.ADVANCED, 0, true));
        assertEquals(7, RealmTickPolicy.rate(RealmCreationMode.ADVANCED, 7, true));
        assertEquals(0, RealmTickPolicy.rate(RealmCreationMode.ADVANCED, 7, false));

        // Fully inside, the realm's rate is sampled; partly inside, at least the vanilla rate.
        assertEquals(1, RealmTickPolicy.sampleRate(3, 1, true));
        assertEquals(3, RealmTickPolicy.sampleRate(3, 1, false));
        assertEquals(5, RealmTickPolicy.sampleRate(3, 5, false));

        // Below the sampled rate, a draw under the desired rate is accepted: 3 of 10.
        assertTrue(RealmTickPolicy.accept(3, 10, 2));
        assertFalse(RealmTickPolicy.accept(3, 10, 3));
        assertTrue(RealmTickPolicy.accept(10, 10, 9));
        assertTrue(RealmTickPolicy.accept(12, 10, 11));
        assertFalse(RealmTickPolicy.accept(0, 10, 0));
        assertFalse(RealmTickPolicy.accept(3, 0, 0));

        // Fire: basic follows the source, custom the selection; leaves always tick in basic realms.
        assertTrue(RealmTickPolicy.fire(RealmCreationMode.BASIC, true, false));
        assertFalse(RealmTickPolicy.fire(RealmCreationMode.ADVANCED, true, false));
        assertTrue(RealmTickPolicy.leaves(RealmCreationMode.BASIC, false));
        assertFalse(RealmTickPolicy.leaves(RealmCreationMode.ADVANCED, false));
        assertTrue(RealmTickPolicy.leaves(RealmCreationMode.ADVANCED, true));
    }

    static void setFireTick(boolean on) {
        for (ServerLevel level : List.of(pocket(), server.overworld())) {
            level.getGameRules().getRule(GameRules.RULE_DOFIRETICK).set(on, server);
        }
    }

    /** The item stacks and experience lying where the player died. */
    static List<Entity> drops(ServerPlayer dead) {
        return dead.serverLevel().getEntities(dead, dead.getBoundingBox().inflate(0.5),
                entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb);
    }

    static final class Counter {
        int count;
    }

    static void assertFog(float red, float green, float blue, float far, float expectedFar) {
        ViewportEvent.ComputeFogColor color = post(new ViewportEvent.ComputeFogColor(0.7F, 0.8F, 1.0F));
        assertEquals(red, color.getRed());
        assertEquals(green, color.getGreen());
        assertEquals(blue, color.getBlue());
        // The host uses a listener's far plane only from a cancelled event.
        ViewportEvent.RenderFog fog = post(new ViewportEvent.RenderFog(far));
        assertEquals(expectedFar, fog.isCanceled() ? fog.getFarPlaneDistance() : far);
    }

    /** Ticks past the next environment refresh (every 20 server ticks); the client handles its packets each tick. */
    static void tickUntilRefreshed() {
        do {
            server.tickServer();
        } while (server.getTickCount() % 20 != 1);
    }

    /** Restarts the world and lets the local player join again; returns what the start logged. */
    static String restartLogging() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            server = TestHost.restart(server);
        } finally {
            System.setErr(err);
        }
        owner = TestHost.join(server, "Keeper");
        netherOwner = server.getPlayerList().placeNewPlayer(netherOwner.getGameProfile());
        return log.toString(StandardCharsets.UTF_8);
    }

    static ServerLevel pocket() {
        return server.getLevel(PocketRealmDimensions.POCKET_SPACE);
    }

    static PocketRealmRecord realm(UUID realmId) {
        return PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow();
    }

    /** A spot on the realm's ground away from its arrival area. */
    static BlockPos inside(UUID realmId) {
        return realm(realmId).arrivalData().orElseThrow().safePosition().offset(30, 0, 3);
    }

    static Event.Result spawn(Mob mob, BlockPos position, MobSpawnType type) {
        return post(new MobSpawnEvent.PositionCheck(at(mob, position), (ServerLevel) mob.level(), type)).getResult();
    }

    /** Whether the hit is refused. */
    static boolean hurt(net.minecraft.world.entity.LivingEntity entity, DamageSource source) {
        return post(new LivingHurtEvent(entity, source)).isCanceled();
    }

    static <T extends Entity> T at(T entity, BlockPos position) {
        entity.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
        return entity;
    }

    static <E extends Event> E post(E event) {
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    static UUID createRealm(ServerPlayer player, UnaryOperator<RealmDraftConfiguration> edit) {
        return createRealm(player, TestHost.placeRealmDoor(player), edit);
    }

    /**
     * The player sneak-uses its new realm door, sends the creation screen's requests (a COMPACT size and the edit,
     * validate, create) and the server ticks until the realm is READY.
     */
    static UUID createRealm(ServerPlayer player, BlockPos door, UnaryOperator<RealmDraftConfiguration> edit) {
        TestHost.sneakUse(player, door);
        RealmCreationMenu menu = (RealmCreationMenu) player.containerMenu;
        UUID doorId = menu.doorId();
        send(player, ServerboundRealmDraftPacket.Action.UPDATE, doorId,
                edit.apply(menu.configuration().withSize(RealmSizeTier.COMPACT, 256, 256)));
        send(player, ServerboundRealmDraftPacket.Action.VALIDATE, doorId, null);
        send(player, ServerboundRealmDraftPacket.Action.SUBMIT, doorId, null);
        for (int tick = 0; tick < 4000; tick++) {
            for (PocketRealmRecord realm : PocketRealmSavedData.get(server).realms()) {
                if (realm.doorIds().contains(doorId) && realm.lifecycleState() == RealmLifecycleState.READY) {
                    TestHost.tick(server, 1);
                    return realm.realmId();
                }
            }
            server.tickServer();
        }
        throw new IllegalStateException("The realm behind the door at " + door + " did not become READY");
    }

    /** A draft request as the local client sends it, or, for another player, handled with that player as sender. */
    static void send(ServerPlayer player, ServerboundRealmDraftPacket.Action action, UUID doorId,
            RealmDraftConfiguration configuration) {
        long revision = RealmDraftService.get(server).getDraft(player, doorId).orElseThrow().revision();
        ServerboundRealmDraftPacket packet = new ServerboundRealmDraftPacket(action, doorId, revision, configuration);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.serverPlayer() == player) {
            PocketRealmsNetwork.sendToServer(packet);
        } else {
            ServerboundRealmDraftPacket.handle(packet, new CustomPayloadEvent.Context(player, server::execute));
        }
        TestHost.tick(server, 1);
    }
}
