/*
 * Builds a realm's arrival area and checks that it is still intact. prepareEntry returns a stored
 * RealmArrivalData unchanged; otherwise it picks a safe standing position, lays a floor around it
 * and derives the door, core and protection positions from it. placeCore and placeInternalDoor
 * then put the Realm Core and the two-block return door at those positions and bind the door to
 * the realm. validateInfrastructure re-reads both block entities and compares them with the realm,
 * and validate also re-checks the safe position. The door's identity comes from the realm id, so
 * every rebuild for the same realm gives the same door id.
 */
package com.cyvitro.pocketrealms.realm.arrival;

import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorSettings;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.registry.ModBlocks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class RealmArrivalBuilder
{
    /**
     * Horizontal half-width of the protected box around the safe position, before
     * clippedProtection trims it to the build bounds.
     */
    public static final int PROTECTION_RADIUS = 16;

    private RealmArrivalBuilder()
    {
    }

    public static RealmArrivalData prepareEntry(ServerLevel level, PocketRealmRecord realm)
    {
        // A stored arrival is returned unchanged, so a repeat call neither moves nor rebuilds
        // anything.
        if (realm.arrivalData().isPresent())
        {
            return realm.arrivalData().orElseThrow();
        }

        BlockPos safePosition = RealmSafePositionResolver.resolve(level, realm.buildBounds());
        // The floor lies one block below the safe position, so the arrival stands on top of it.
        int platformY = safePosition.getY() - 1;
        // The door is 3 blocks toward negative Z and the core 3 blocks toward positive X, at
        // standing height. Both lie within the 5-block half-width of the floor and its cleared
        // space.
        BlockPos doorPosition = safePosition.offset(0, 0, -3);
        BlockPos corePosition = safePosition.offset(3, 0, 0);
        RealmBounds protectionBounds = clippedProtection(realm.buildBounds(), safePosition, platformY);
        // Deterministic per realm, so rebuilding the arrival reuses the same door identity.
        UUID internalDoorId = UUID.nameUUIDFromBytes(
                ("pocketrealms:internal:" + realm.realmId()).getBytes(StandardCharsets.UTF_8));
        // The record is built before any block is placed. If the door or safe position falls
        // outside the clipped protection bounds, its constructor throws while the world is still
        // unchanged.
        RealmArrivalData arrivalData = new RealmArrivalData(corePosition, doorPosition, safePosition,
                protectionBounds, internalDoorId);

        // 11x11 floor with four blocks of headroom cleared above it.
        for (int x = safePosition.getX() - 5; x <= safePosition.getX() + 5; x++)
        {
            for (int z = safePosition.getZ() - 5; z <= safePosition.getZ() + 5; z++)
            {
                // UPDATE_ALL updates neighbours and sends the change to clients.
                level.setBlock(new BlockPos(x, platformY, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                // The cleared layers run from the safe position's Y up to three blocks above it,
                // which covers both halves of the door.
                for (int y = platformY + 1; y <= platformY + 4; y++)
                {
                    level.removeBlock(new BlockPos(x, y, z), false);
                }
            }
        }

        // Z offset 4 is still inside the 11x11 floor, so the sea lantern replaces one floor block
        // and the lightning rod stands on it in the cleared space.
        level.setBlock(safePosition.offset(0, -1, 4), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(safePosition.offset(0, 0, 4),
                Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        return arrivalData;
    }

    /**
     * The block is placed only when it is not already a Realm Core, so an existing core keeps its
     * block entity. The entity is initialized with the realm and owner ids on every call.
     */
    public static void placeCore(ServerLevel level, PocketRealmRecord realm, RealmArrivalData arrivalData)
    {
        BlockPos position = arrivalData.corePosition();
        if (!level.getBlockState(position).is(ModBlocks.REALM_CORE.get()))
        {
            level.setBlock(position, ModBlocks.REALM_CORE.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        if (!(level.getBlockEntity(position) instanceof RealmCoreBlockEntity coreEntity))
        {
            throw new IllegalStateException("Realm Core block entity was not created");
        }
        coreEntity.initialize(realm.realmId(), realm.ownerId());
    }

    public static void placeInternalDoor(ServerLevel level, PocketRealmRecord realm, RealmArrivalData arrivalData)
    {
        BlockPos lowerPosition = arrivalData.internalDoorPosition();
        // Both halves share facing, hinge and closed, unpowered state and differ only in HALF.
        // Each half is placed only if that position does not already hold a Realm Door.
        BlockState lower = ModBlocks.REALM_DOOR.get().defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.POWERED, false);
        BlockState upper = lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        if (!level.getBlockState(lowerPosition).is(ModBlocks.REALM_DOOR.get()))
        {
            level.setBlock(lowerPosition, lower, Block.UPDATE_ALL);
        }
        if (!level.getBlockState(lowerPosition.above()).is(ModBlocks.REALM_DOOR.get()))
        {
            level.setBlock(lowerPosition.above(), upper, Block.UPDATE_ALL);
        }
        if (!(level.getBlockEntity(lowerPosition) instanceof RealmDoorBlockEntity doorEntity))
        {
            throw new IllegalStateException("Internal Realm Door block entity was not created");
        }
        RealmDoorBinding existing = doorEntity.binding();
        // A door that already carries this arrival's id, or that is unbound, may be rebound. A
        // bound door with any other id stops the placement.
        if (!existing.doorId().equals(arrivalData.internalDoorId()) && existing.isBound())
        {
            throw new IllegalStateException("Arrival door position is occupied by another bound door");
        }
        // The revision goes one past the existing one with a floor of 1. A fresh binding at
        // revision 0 becomes 1, and revision 4 becomes 5.
        RealmDoorBinding binding = new RealmDoorBinding(arrivalData.internalDoorId(), realm.realmId(), realm.ownerId(),
                RealmDoorState.READY, RealmDoorRole.INTERNAL_RETURN, RealmDoorSettings.DEFAULT,
                Math.max(1L, existing.bindingRevision() + 1L));
        doorEntity.setBinding(binding);
        // The binding is set on the block entity before the placement is registered. A false
        // return from registerPlaced throws after that write.
        if (!RealmDoorSavedData.get(level.getServer()).registerPlaced(level, lowerPosition, Direction.SOUTH, binding))
        {
            throw new IllegalStateException("Internal Realm Door identity collided with another placement");
        }
    }

    /**
     * Passes only when the core and door still match the realm and the safe position still passes
     * the resolver's check.
     */
    public static boolean validate(ServerLevel level, PocketRealmRecord realm, RealmArrivalData arrivalData)
    {
        return validateInfrastructure(level, realm, arrivalData)
                && RealmSafePositionResolver.isSafe(level, arrivalData.safePosition());
    }

    /**
     * Fails if the core is not a RealmCoreBlockEntity matching the realm and owner. It also fails
     * unless the door entity's binding has this arrival's door id, the realm and owner ids, the
     * INTERNAL_RETURN role and the READY state.
     */
    public static boolean validateInfrastructure(ServerLevel level, PocketRealmRecord realm,
            RealmArrivalData arrivalData)
    {
        // Force-load the chunks so the block entities can be inspected.
        level.getChunkAt(arrivalData.corePosition());
        level.getChunkAt(arrivalData.internalDoorPosition());
        if (!(level.getBlockEntity(arrivalData.corePosition()) instanceof RealmCoreBlockEntity coreEntity)
                || !coreEntity.matches(realm.realmId(), realm.ownerId()))
        {
            return false;
        }
        if (!(level.getBlockEntity(arrivalData.internalDoorPosition()) instanceof RealmDoorBlockEntity doorEntity))
        {
            return false;
        }
        RealmDoorBinding binding = doorEntity.binding();
        return binding.doorId().equals(arrivalData.internalDoorId())
                && realm.realmId().equals(binding.realmId())
                && realm.ownerId().equals(binding.ownerId())
                && binding.role() == RealmDoorRole.INTERNAL_RETURN
                && binding.state() == RealmDoorState.READY;
    }

    /**
     * The box is clipped inward on X and Z and spans from the floor up to 8 above it, capped at
     * the build maxY. With center X 100 and build minX 90, minX is max(90, 84) = 90.
     */
    private static RealmBounds clippedProtection(RealmBounds build, BlockPos center, int floorY)
    {
        return new RealmBounds(
                Math.max(build.minX(), center.getX() - PROTECTION_RADIUS),
                floorY,
                Math.max(build.minZ(), center.getZ() - PROTECTION_RADIUS),
                Math.min(build.maxX(), center.getX() + PROTECTION_RADIUS),
                Math.min(build.maxY(), floorY + 8),
                Math.min(build.maxZ(), center.getZ() + PROTECTION_RADIUS));
    }
}
