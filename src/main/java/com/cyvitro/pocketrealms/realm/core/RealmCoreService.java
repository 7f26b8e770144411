/*
 * Handles what a player can do with a realm's core block: pick it up as an item, put it down
 * again, and widen the build area around it. Each entry point looks the realm up in
 * PocketRealmSavedData by the core's realm id and checks permission through allowed. Each reports
 * its outcome as a Result rather than throwing. Placement and expansion both build their new area
 * through recentered, so an area is only accepted when it is centred on the core and lies inside
 * the realm's allocation cell minus the configured margin. pack clears the boundaries flag,
 * canPlace refuses while that flag is set, and the record's realign sets it again.
 */
package com.cyvitro.pocketrealms.realm.core;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Owns core placement, realignment, packing, and expansion rules. */
public final class RealmCoreService {
    /**
     * Blocks added on each side per expansion, so width and depth each grow by 64 on every
     * successful extend.
     */
    public static final int EXTENSION_PER_SIDE = 32;

    /**
     * Every value other than SUCCESS is returned before pack, placed or extend has changed any
     * saved state.
     */
    public enum Result {
        SUCCESS,
        DENIED,
        INVALID_LOCATION,
        ACTIVE_CORE_EXISTS,
        MAXIMUM_SIZE,
        INVENTORY_FULL
    }

    public static Result pack(final ServerPlayer player, final RealmCoreBlockEntity core) {
        // A core with no realm id has no record to build a bound item from.
        if (!(player.level() instanceof final ServerLevel level) || core.realmId() == null) {
            return Result.INVALID_LOCATION;
        }

        final PocketRealmSavedData saved = PocketRealmSavedData.get(player.server);
        final PocketRealmRecord realm = saved.getRealm(core.realmId()).orElse(null);
        // allowed is false for a missing realm, so realm is non-null from here on.
        if (!allowed(player, realm, RealmAction.MOVE_REALM_CORE)) {
            return Result.DENIED;
        }

        final ItemStack packed = RealmCoreItem.createBound(realm.realmId(), realm.ownerId());
        // The item goes into the inventory before anything else changes, so a full inventory
        // leaves the block and the boundaries untouched.
        if (!player.getInventory().add(packed)) {
            return Result.INVENTORY_FULL;
        }

        // Clearing the flag is what later lets canPlace accept a new placement.
        saved.setBoundariesEnabled(realm.realmId(), false);
        level.removeBlock(core.getBlockPos(), false);
        return Result.SUCCESS;
    }

    public static Result canPlace(
            final ServerPlayer player,
            final UUID realmId,
            final BlockPos position) {
        // Cores can only be placed in the pocket-space dimension.
        if (!(player.level() instanceof final ServerLevel level)
                || !level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
            return Result.INVALID_LOCATION;
        }

        final PocketRealmRecord realm = PocketRealmSavedData.get(player.server).getRealm(realmId).orElse(null);
        if (!allowed(player, realm, RealmAction.MOVE_REALM_CORE)) {
            return Result.DENIED;
        }
        // The flag stays set while a core is down, because only pack clears it, so a second
        // placement is refused.
        if (realm.boundariesEnabled()) {
            return Result.ACTIVE_CORE_EXISTS;
        }

        // Keeps the current width and depth and only moves the area to centre on position; a null
        // result means the area would cross the cell margin.
        final RealmBounds candidate = recentered(
                realm,
                position,
                realm.buildBounds().width(),
                realm.buildBounds().depth());
        return candidate == null ? Result.INVALID_LOCATION : Result.SUCCESS;
    }

    public static Result placed(
            final ServerPlayer player,
            final RealmCoreBlockEntity core,
            final BlockPos position) {
        // The fit is checked again here rather than trusted from canPlace, and a failure leaves
        // the record unchanged.
        final PocketRealmSavedData saved = PocketRealmSavedData.get(player.server);
        final PocketRealmRecord realm = saved.getRealm(core.realmId()).orElse(null);
        if (realm == null) {
            return Result.INVALID_LOCATION;
        }

        final RealmBounds candidate = recentered(
                realm,
                position,
                realm.buildBounds().width(),
                realm.buildBounds().depth());
        if (candidate == null) {
            return Result.INVALID_LOCATION;
        }

        // Binds the block entity first and then moves the build area. The stored arrival keeps its
        // other data but points at the new core position, while a realm without arrival data
        // passes null so the record keeps none.
        core.initialize(realm.realmId(), realm.ownerId());
        final RealmArrivalData oldArrival = realm.arrivalData().orElse(null);
        saved.realign(
                realm.realmId(),
                candidate,
                oldArrival == null ? null : oldArrival.withCorePosition(position));
        return Result.SUCCESS;
    }

    public static Result extend(final ServerPlayer player, final RealmCoreBlockEntity core) {
        final PocketRealmSavedData saved = PocketRealmSavedData.get(player.server);
        final PocketRealmRecord realm = core.realmId() == null
                ? null
                : saved.getRealm(core.realmId()).orElse(null);
        if (!allowed(player, realm, RealmAction.EXPAND_REALM)) {
            return Result.DENIED;
        }

        // Example: a 64 by 64 area becomes 128 by 128, and if either side exceeds its configured
        // maximum nothing changes.
        final int width = realm.buildBounds().width() + EXTENSION_PER_SIDE * 2;
        final int depth = realm.buildBounds().depth() + EXTENSION_PER_SIDE * 2;
        if (width > PocketRealmsServerConfig.MAXIMUM_REALM_WIDTH.get()
                || depth > PocketRealmsServerConfig.MAXIMUM_REALM_DEPTH.get()) {
            return Result.MAXIMUM_SIZE;
        }

        // The area grows around the core's current position, so it may also shift; an area that
        // would cross the cell margin is reported as MAXIMUM_SIZE too.
        final RealmBounds expanded = recentered(realm, core.getBlockPos(), width, depth);
        if (expanded == null) {
            return Result.MAXIMUM_SIZE;
        }

        saved.expand(realm.realmId(), expanded);
        return Result.SUCCESS;
    }

    /**
     * Builds bounds of the given size around center, keeping the current vertical range. It
     * returns null rather than clamping when they leave the cell. With an even width the extra
     * column falls on the min side: center x 100 and width 64 give 68 to 131, while width 65 gives
     * 68 to 132.
     */
    static RealmBounds recentered(
            final PocketRealmRecord realm,
            final BlockPos center,
            final int width,
            final int depth) {
        final int minX = center.getX() - width / 2;
        final int minZ = center.getZ() - depth / 2;
        final RealmBounds candidate = new RealmBounds(
                minX,
                realm.buildBounds().minY(),
                minZ,
                minX + width - 1,
                realm.buildBounds().maxY(),
                minZ + depth - 1);
        final RealmBounds allocation = realm.allocationBounds();
        final int margin = PocketRealmsServerConfig.CELL_MARGIN.get();
        final boolean insideSafeCell = candidate.minX() >= allocation.minX() + margin
                && candidate.minZ() >= allocation.minZ() + margin
                && candidate.maxX() <= allocation.maxX() - margin
                && candidate.maxZ() <= allocation.maxZ() - margin
                && candidate.minY() >= allocation.minY()
                && candidate.maxY() <= allocation.maxY();
        return insideSafeCell ? candidate : null;
    }

    private static boolean allowed(
            final ServerPlayer player,
            final PocketRealmRecord realm,
            final RealmAction action) {
        // The fourth argument is whether the player has permission level 2; a null realm is always
        // denied.
        return realm != null && realm.permissions().allows(
                player.getUUID(),
                action,
                null,
                player.hasPermissions(2),
                false,
                false,
                false);
    }

    private RealmCoreService() {}
}
