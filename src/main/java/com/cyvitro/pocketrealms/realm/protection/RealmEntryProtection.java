/*
 * Refuses block breaking, block placing, fluid-made blocks, explosion damage and some monster
 * spawns inside a realm's protected bounds in the pocket dimension. Each handler tests positions
 * with protectedRealm, which finds the realm owning the x and z column and keeps it only if that
 * realm's arrival data has bounds containing the full position. Breaking and player placing then
 * consult the realm's permissions, while fluids, explosions and spawns are refused with no
 * permission check. mayModify offers the same test to other callers that have an actor id.
 */
package com.cyvitro.pocketrealms.realm.protection;

import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes on the Forge game bus, not the mod bus, so these static handlers get world events.
 */
@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmEntryProtection {
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Client levels are skipped, since the realm lookup needs a server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        protectedRealm(level, event.getPos()).ifPresent(record -> {
            // The core and the two door blocks cannot be broken by anyone; elsewhere the player
            // needs BREAK, with a flag for whether they hold permission level 2.
            if (isCritical(record, event.getPos())
                    || !record.permissions().allows(event.getPlayer().getUUID(), RealmAction.BREAK,
                            null, event.getPlayer().hasPermissions(2), false, false, false)) {
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        protectedRealm(level, event.getPos()).ifPresent(record -> {
            // Placement by a non-player entity, or with no entity at all, is always cancelled;
            // players need BUILD.
            if (!(event.getEntity() instanceof Player player) || !record.permissions().allows(
                    player.getUUID(), RealmAction.BUILD, null, player.hasPermissions(2), false,
                    false, false)) {
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Blocks made by fluids, such as lava meeting water, are refused outright.
        if (protectedRealm(level, event.getPos()).isPresent()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only protected blocks are dropped from the blast list, so a blast on the edge still
        // breaks blocks outside the bounds.
        event.getAffectedBlocks().removeIf(position -> protectedRealm(level, position).isPresent());
    }

    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.PositionCheck event) {
        // Chunk-generation spawns come through a generation region, so its server level is read.
        ServerLevel level = event.getLevel().getLevel();
        // Only monsters are filtered; other mobs are untouched.
        if (!(event.getEntity() instanceof Monster)) return;
        MobSpawnType type = event.getSpawnType();
        // Spawners, eggs, commands and other spawn types still pass, so only these three ambient
        // kinds are denied.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION && type != MobSpawnType.PATROL) return;
        // Coordinates are floored, so an x of -0.5 maps to block -1.
        BlockPos position = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        if (protectedRealm(level, position).isPresent()) event.setResult(Event.Result.DENY);
    }

    public static Optional<PocketRealmRecord> protectedRealm(ServerLevel level, BlockPos position) {
        if (!level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) return Optional.empty();
        return PocketRealmSavedData.get(level.getServer()).getRealmAt(position.getX(), position.getZ())
                .filter(record -> record.arrivalData().map(arrival -> arrival.protectionBounds()
                        .contains(position.getX(), position.getY(), position.getZ())).orElse(false));
    }

    public static boolean mayModify(ServerLevel level, BlockPos position, UUID actorId) {
        Optional<PocketRealmRecord> record = protectedRealm(level, position);
        // Outside protection anyone may modify; inside, a null actor, a critical block or missing
        // BUILD permission refuses it.
        return record.isEmpty() || actorId != null && !isCritical(record.get(), position)
                && record.get().permissions().allows(actorId, RealmAction.BUILD, null, false, false, false, false);
    }

    /**
     * Critical means the core block, the internal door block or the block above it; a record with
     * no arrival data has no critical blocks.
     */
    private static boolean isCritical(PocketRealmRecord record, BlockPos position) {
        return record.arrivalData().map(arrival -> arrival.corePosition().equals(position)
                || arrival.internalDoorPosition().equals(position)
                || arrival.internalDoorPosition().above().equals(position)).orElse(false);
    }

    private RealmEntryProtection() {}
}
