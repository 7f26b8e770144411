/*
 * Listens on the Forge event bus for block changes and passes every affected position to mark.
 * These changes are breaking, placing, fluid placement, neighbour notifications, explosions and
 * piston moves. mark keeps only server-side changes in the pocket dimension and finds the realm
 * that owns the column. If the block lies inside that realm's build bounds, mark records its
 * section as dirty in SnapshotSavedData.
 */
package com.cyvitro.pocketrealms.snapshot;

import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Marks snapshot sections dirty when blocks inside a realm's build bounds change. */
@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SnapshotDirtyTracker {
    private SnapshotDirtyTracker() {}

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        // Every position the multi-block placement replaced is marked, not just one.
        event.getReplacedBlockSnapshots().forEach(snapshot -> mark(event.getLevel(), snapshot.getPos()));
    }

    @SubscribeEvent
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent event) {
        // Both the liquid's source position and the block it changes are marked.
        mark(event.getLevel(), event.getLiquidPos());
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onNeighborUpdate(BlockEvent.NeighborNotifyEvent event) {
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().forEach(position -> mark(event.getLevel(), position));
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        // Client levels and structures that fail to resolve are skipped; resolve() fills the push
        // and destroy lists read below.
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getStructureHelper() == null || !event.getStructureHelper().resolve()) return;
        event.getStructureHelper().getToPush().forEach(position -> {
            mark(level, position);
            // Each pushed block is marked where it is now and one step along the push direction,
            // covering the cell it leaves and the cell it fills.
            mark(level, position.relative(event.getStructureHelper().getPushDirection()));
        });
        event.getStructureHelper().getToDestroy().forEach(position -> mark(level, position));
    }

    public static void mark(LevelAccessor accessor, BlockPos position) {
        if (!(accessor instanceof ServerLevel level)
                || !level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) return;
        // The realm is found by X and Z alone; the build-bounds check below also covers Y.
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer())
                .getRealmAt(position.getX(), position.getZ()).orElse(null);
        if (realm != null && realm.buildBounds().contains(
                position.getX(), position.getY(), position.getZ())) {
            // SectionPos.of shifts each coordinate right by four, so block (35, 70, -5) dirties
            // section (2, 4, -1).
            SnapshotSavedData.get(level.getServer()).markDirty(realm.realmId(), SectionPos.of(position));
        }
    }
}
