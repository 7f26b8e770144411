/*
 * Listens on the Forge event bus and, only in the pocket-space dimension, stops world changes that
 * cross a realm's build bounds. A realm is found by X and Z alone, and containment is then tested
 * in full 3D against its build bounds. Realms with boundaries disabled are left alone. Positions
 * with no realm are refused for breaking, placing, explosions, fluids, portals and trees. Pistons
 * and teleports from outside any realm are let through. mayWrite gives the same block rule to
 * other code.
 */
package com.cyvitro.pocketrealms.realm.boundary;

import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmBoundaryProtection
{
    /**
     * Clearance a growing tree must have: 8 blocks out on X and Z and 48 up, with 1 block below
     * the sapling.
     */
    private static final int MAX_TREE_RADIUS = 8;
    private static final int MAX_TREE_HEIGHT = 48;

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event)
    {
        if (event.getLevel() instanceof ServerLevel level && isProtectedMargin(level, event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event)
    {
        if (event.getLevel() instanceof ServerLevel level && isProtectedMargin(level, event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event)
    {
        // A single protected replaced block cancels the whole multi-block placement.
        if (event.getLevel() instanceof ServerLevel level
                && event.getReplacedBlockSnapshots().stream()
                .anyMatch(snapshot -> isProtectedMargin(level, snapshot.getPos())))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        // resolve() works out the blocks to push and to destroy. If it fails, or there is no
        // resolver, the event is left untouched.
        if (resolver == null || !resolver.resolve())
        {
            return;
        }
        // The realm is taken from the piston's own position, and every moved or destroyed block
        // must stay inside that realm's bounds.
        PocketRealmRecord realm = realmAt(level, event.getPos());
        if (realm == null || !realm.boundariesEnabled())
        {
            return;
        }
        for (BlockPos source : resolver.getToPush())
        {
            // Each pushed block lands one step along the push direction. A block leaving the
            // bounds or one entering from outside cancels the whole push.
            BlockPos destination = source.relative(resolver.getPushDirection());
            if (!RealmBoundaryMath.moveStaysInside(realm.buildBounds(), source, destination))
            {
                event.setCanceled(true);
                return;
            }
        }
        for (BlockPos destroyed : resolver.getToDestroy())
        {
            if (!RealmBoundaryMath.contains(realm.buildBounds(), destroyed))
            {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        // The explosion center is floored to a block to choose the realm and to test containment.
        BlockPos center = BlockPos.containing(event.getExplosion().center());
        PocketRealmRecord realm = realmAt(level, center);
        if (realm != null && !realm.boundariesEnabled())
        {
            return;
        }
        if (realm == null || !RealmBoundaryMath.contains(realm.buildBounds(), center))
        {
            // An explosion with no realm, or centered outside its realm's bounds, keeps the event
            // but breaks no blocks and hits no entities.
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().clear();
            return;
        }
        // Otherwise only blocks and entities outside the bounds are spared. Entities are judged by
        // their position point, not by their box.
        event.getAffectedBlocks().removeIf(pos -> !RealmBoundaryMath.contains(realm.buildBounds(), pos));
        event.getAffectedEntities().removeIf(entity -> !RealmBoundaryMath.contains(realm.buildBounds(), entity.position()));
    }

    @SubscribeEvent
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        PocketRealmRecord sourceRealm = realmAt(level, event.getLiquidPos());
        if (sourceRealm != null && !sourceRealm.boundariesEnabled())
        {
            return;
        }
        // The fluid must stay inside the bounds of the realm at its source. The target's own realm
        // is not looked up.
        if (sourceRealm == null
                || !RealmBoundaryMath.moveStaysInside(sourceRealm.buildBounds(), event.getLiquidPos(), event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPortal(BlockEvent.PortalSpawnEvent event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        PocketRealmRecord realm = realmAt(level, event.getPos());
        if (realm != null && !realm.boundariesEnabled())
        {
            return;
        }
        // Portal spawning needs 2 blocks of clearance on X and Z, 1 below and 4 above the portal
        // position, all inside the bounds.
        if (realm == null || !RealmBoundaryMath.hasGrowthClearance(realm.buildBounds(), event.getPos(), 2, 1, 4))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event)
    {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        PocketRealmRecord realm = realmAt(level, entity.blockPosition());
        // The realm is found at the entity's current block, and only a target outside that
        // enforcing realm's bounds is cancelled.
        if (realm != null && realm.boundariesEnabled()
                && !RealmBoundaryMath.contains(realm.buildBounds(), event.getTarget()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTreeGrowth(SaplingGrowTreeEvent event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !isPocketSpace(level))
        {
            return;
        }
        PocketRealmRecord realm = realmAt(level, event.getPos());
        if (realm != null && !realm.boundariesEnabled())
        {
            return;
        }
        if (realm == null
                || !RealmBoundaryMath.hasGrowthClearance(
                realm.buildBounds(), event.getPos(), MAX_TREE_RADIUS, 1, MAX_TREE_HEIGHT))
        {
            // Tree growth is denied through the event result rather than by cancelling.
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * For any level and position this returns the opposite of isProtectedMargin. Levels outside
     * pocket space are always writable.
     */
    public static boolean mayWrite(ServerLevel level, BlockPos position)
    {
        if (!isPocketSpace(level))
        {
            return true;
        }
        PocketRealmRecord realm = realmAt(level, position);
        return realm != null && (!realm.boundariesEnabled() || RealmBoundaryMath.contains(realm.buildBounds(), position));
    }

    // Positions in pocket space that belong to no realm, or lie outside an enforcing realm's build bounds.
    private static boolean isProtectedMargin(ServerLevel level, BlockPos position)
    {
        if (!isPocketSpace(level))
        {
            return false;
        }
        PocketRealmRecord realm = realmAt(level, position);
        return realm == null || (realm.boundariesEnabled() && !RealmBoundaryMath.contains(realm.buildBounds(), position));
    }

    private static PocketRealmRecord realmAt(ServerLevel level, BlockPos position)
    {
        // The lookup uses only X and Z, so every height in a realm's column maps to the same
        // realm.
        return PocketRealmSavedData.get(level.getServer())
                .getRealmAt(position.getX(), position.getZ())
                .orElse(null);
    }

    private static boolean isPocketSpace(ServerLevel level)
    {
        return level.dimension().equals(PocketRealmDimensions.POCKET_SPACE);
    }

    private RealmBoundaryProtection()
    {
    }
}
