/*
 * Enforces each realm's gameplay rules inside the pocket dimension by handling Forge events for
 * spawning, damage, mob griefing, setting a spawn point, crop growth, fluid placement, sleeping
 * and explosions. Each handler first calls the private realm lookup, which returns null outside
 * pocket space or outside every realm's build bounds, and in that case leaves the event alone.
 * When a realm is found, the rule set from RealmRulePolicy.effective decides whether the event is
 * denied or cancelled. Piglin zombification and water placement depend on the realm's nether
 * dimension type instead of on the rule set.
 */
package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmGameplayRules {
    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.PositionCheck event) {
        // Chunk-generation spawns come through a generation region, so its server level is read.
        ServerLevel level = event.getLevel().getLevel();
        // Only natural, chunk-generation, patrol and event spawns are filtered, so spawners, spawn
        // eggs, breeding and commands pass through unchecked.
        MobSpawnType type = event.getSpawnType();
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.PATROL && type != MobSpawnType.EVENT) {
            return;
        }
        // BlockPos.containing floors the double coordinates, so a mob at x = -0.5 is checked at
        // block x = -1.
        PocketRealmRecord realm = realm(level, BlockPos.containing(event.getX(), event.getY(), event.getZ()));
        if (realm == null) {
            return;
        }
        Set<RealmCreationOptions.GameplayRule> rules =
            RealmRulePolicy.effective(level, realm.configuration());
        Mob entity = event.getEntity();
        // The clauses are independent ORs, so one entity can be caught by several of them and any
        // single match denies it. Villagers are left out of the friendly-category clause so that
        // only VILLAGER_SPAWNING decides them. The raid clause applies only to EVENT spawns.
        boolean denied =
            entity instanceof Villager && !rules.contains(RealmCreationOptions.GameplayRule.VILLAGER_SPAWNING)
                || entity instanceof WanderingTrader
                    && !rules.contains(RealmCreationOptions.GameplayRule.WANDERING_TRADERS)
                || entity instanceof Phantom && !rules.contains(RealmCreationOptions.GameplayRule.PHANTOM_SPAWNING)
                || entity instanceof PatrollingMonster
                    && !rules.contains(RealmCreationOptions.GameplayRule.PATROLS)
                || entity instanceof Raider && type == MobSpawnType.EVENT
                    && !rules.contains(RealmCreationOptions.GameplayRule.RAIDS)
                || entity.getType().getCategory() == MobCategory.MONSTER
                    && !rules.contains(RealmCreationOptions.GameplayRule.HOSTILE_MOB_SPAWNING)
                || entity.getType().getCategory().isFriendly() && !(entity instanceof Villager)
                    && !rules.contains(RealmCreationOptions.GameplayRule.PASSIVE_MOB_SPAWNING);
        if (denied) {
            // DENY rejects this spawn position; when nothing matches, the result is left unset and
            // the normal spawn checks decide.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side piglins are handled, and the handler runs on every join, which covers
        // loaded and teleported piglins as well as newly spawned ones.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractPiglin piglin)) {
            return;
        }
        PocketRealmRecord realm = realm(level, piglin.blockPosition());
        if (realm != null && realm.configuration().worldDimensionType()
                == RealmCreationOptions.WorldDimensionType.NETHER) {
            // Piglins joining a nether-type realm are made immune to zombification.
            piglin.setImmuneToZombification(true);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Client-side hurt events are ignored, so the realm lookup only runs on the server.
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        PocketRealmRecord realm = realm(level, event.getEntity().blockPosition());
        if (realm == null) {
            return;
        }
        Set<RealmCreationOptions.GameplayRule> rules =
            RealmRulePolicy.effective(level, realm.configuration());
        // The PvP clause tests the causing entity from getEntity, so an arrow shot by a player
        // counts as player damage. Starvation is blocked when HUNGER is off, but hunger itself is
        // not changed here.
        boolean denied =
            event.getSource().is(DamageTypes.FALL)
                    && !rules.contains(RealmCreationOptions.GameplayRule.FALL_DAMAGE)
                || event.getSource().is(DamageTypes.DROWN)
                    && !rules.contains(RealmCreationOptions.GameplayRule.DROWNING)
                || event.getSource().is(DamageTypes.FREEZE)
                    && !rules.contains(RealmCreationOptions.GameplayRule.FREEZING)
                || event.getSource().is(DamageTypes.STARVE)
                    && !rules.contains(RealmCreationOptions.GameplayRule.HUNGER)
                || event.getSource().is(DamageTypes.CRAMMING)
                    && !rules.contains(RealmCreationOptions.GameplayRule.ENTITY_CRAMMING)
                || event.getEntity() instanceof Player && event.getSource().getEntity() instanceof Player
                    && !rules.contains(RealmCreationOptions.GameplayRule.PVP);
        if (denied) {
            // Cancelling LivingHurtEvent drops the damage completely, not just part of it.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // The realm is found from the griefing mob's own position, not from the blocks it would
        // change.
        PocketRealmRecord realm = realm(level, event.getEntity().blockPosition());
        if (realm != null && !RealmRulePolicy.effective(level, realm.configuration())
                .contains(RealmCreationOptions.GameplayRule.MOB_GRIEFING)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        // Only spawns set inside pocket space are checked, and a null new spawn, which clears the
        // spawn point, is always let through.
        if (!event.getSpawnLevel().equals(PocketRealmDimensions.POCKET_SPACE)
                || event.getNewSpawn() == null
                || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // allows uses the player's current level, so a realm is found only while the player is
        // also in pocket space; otherwise the spawn is allowed.
        if (!allows(level, event.getNewSpawn(), RealmCreationOptions.GameplayRule.RESPAWNING_ALLOWED)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCropGrowth(BlockEvent.CropGrowEvent.Pre event) {
        // DENY blocks this growth attempt only; outside any realm allows returns true and growth
        // goes ahead.
        if (event.getLevel() instanceof ServerLevel level
                && !allows(level, event.getPos(), RealmCreationOptions.GameplayRule.CROP_GROWTH)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onFluidPlacement(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The realm is taken from the position where the fluid would be placed.
        PocketRealmRecord realm = realm(level, event.getPos());
        // In nether-type realms, placing a fluid state matching Fluids.WATER is cancelled no
        // matter which gameplay rules are set.
        if (realm != null && realm.configuration().worldDimensionType()
                == RealmCreationOptions.WorldDimensionType.NETHER
                && event.getNewState().getFluidState().is(Fluids.WATER)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // When no bed position is given, the handler does nothing.
        if (event.getOptionalPos().isPresent()
                && !allows(level, event.getOptionalPos().orElseThrow(),
                RealmCreationOptions.GameplayRule.BEDS_ALLOWED)) {
            // NOT_POSSIBLE_HERE makes the sleep attempt fail with that problem instead of leaving
            // the default check in place.
            event.setResult(Player.BedSleepingProblem.NOT_POSSIBLE_HERE);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The realm is found from the explosion's centre, floored to a block position.
        var position = BlockPos.containing(event.getExplosion().center());
        PocketRealmRecord realm = realm(level, position);
        if (realm == null) {
            return;
        }
        // Only a PrimedTnt as the direct source counts as TNT; any other direct source, or none,
        // requires OTHER_EXPLOSIONS.
        boolean tnt = event.getExplosion().getDirectSourceEntity() instanceof PrimedTnt;
        RealmCreationOptions.GameplayRule required = tnt
            ? RealmCreationOptions.GameplayRule.TNT_EXPLOSIONS
            : RealmCreationOptions.GameplayRule.OTHER_EXPLOSIONS;
        if (!RealmRulePolicy.effective(level, realm.configuration()).contains(required)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true outside every realm, so a rule can only restrict behaviour inside a realm's
     * build bounds.
     */
    private static boolean allows(
        ServerLevel level,
        BlockPos position,
        RealmCreationOptions.GameplayRule rule
    ) {
        PocketRealmRecord realm = realm(level, position);
        return realm == null || RealmRulePolicy.effective(level, realm.configuration()).contains(rule);
    }

    /**
     * getRealmAt looks up by x and z only. The buildBounds check then also rejects positions in
     * that column that lie above or below the realm's build area.
     */
    private static PocketRealmRecord realm(ServerLevel level, BlockPos position) {
        if (!level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
            return null;
        }
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer())
            .getRealmAt(position.getX(), position.getZ())
            .orElse(null);
        return realm != null && realm.buildBounds().contains(
            position.getX(), position.getY(), position.getZ()
        ) ? realm : null;
    }

    private RealmGameplayRules() {
    }
}
