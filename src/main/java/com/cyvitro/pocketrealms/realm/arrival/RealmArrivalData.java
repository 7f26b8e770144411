/*
 * Holds the arrival area's core, door and safe positions, its protection box and the door id, and
 * rejects nulls or a door or safe position outside the box when constructed. save and load convert
 * it to and from an NBT compound, and load builds through the same constructor.
 */
package com.cyvitro.pocketrealms.realm.arrival;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record RealmArrivalData(
        BlockPos corePosition,
        BlockPos internalDoorPosition,
        BlockPos safePosition,
        RealmBounds protectionBounds,
        UUID internalDoorId)
{
    public RealmArrivalData
    {
        if (corePosition == null || internalDoorPosition == null || safePosition == null
                || protectionBounds == null || internalDoorId == null)
        {
            throw new IllegalArgumentException("Arrival metadata must be complete");
        }
        // Only the door and safe positions must lie inside the protection bounds. The core
        // position is not checked against them.
        if (!protectionBounds.contains(internalDoorPosition.getX(), internalDoorPosition.getY(),
                internalDoorPosition.getZ())
                || !protectionBounds.contains(safePosition.getX(), safePosition.getY(), safePosition.getZ()))
        {
            throw new IllegalArgumentException("Arrival components must be inside the protected bounds");
        }
    }

    /**
     * Returns a copy that differs only in the core position. Because the core is not checked
     * against the bounds, any non-null position is accepted.
     */
    public RealmArrivalData withCorePosition(BlockPos position)
    {
        return new RealmArrivalData(position, internalDoorPosition, safePosition, protectionBounds, internalDoorId);
    }

    public CompoundTag save()
    {
        CompoundTag tag = new CompoundTag();
        // Each position is stored as one packed long, which BlockPos.of reverses in load.
        tag.putLong("CorePosition", corePosition.asLong());
        tag.putLong("InternalDoorPosition", internalDoorPosition.asLong());
        tag.putLong("SafePosition", safePosition.asLong());
        tag.putUUID("InternalDoorId", internalDoorId);
        CompoundTag bounds = new CompoundTag();
        bounds.putInt("MinX", protectionBounds.minX());
        bounds.putInt("MinY", protectionBounds.minY());
        bounds.putInt("MinZ", protectionBounds.minZ());
        bounds.putInt("MaxX", protectionBounds.maxX());
        bounds.putInt("MaxY", protectionBounds.maxY());
        bounds.putInt("MaxZ", protectionBounds.maxZ());
        // The six protection-bound coordinates go in a nested compound under their own keys.
        tag.put("ProtectionBounds", bounds);
        return tag;
    }

    /**
     * Everything passes through the canonical constructor, so saved data that breaks its
     * containment rule throws IllegalArgumentException on load.
     */
    public static RealmArrivalData load(CompoundTag tag)
    {
        CompoundTag bounds = tag.getCompound("ProtectionBounds");
        return new RealmArrivalData(
                BlockPos.of(tag.getLong("CorePosition")),
                BlockPos.of(tag.getLong("InternalDoorPosition")),
                BlockPos.of(tag.getLong("SafePosition")),
                new RealmBounds(bounds.getInt("MinX"), bounds.getInt("MinY"), bounds.getInt("MinZ"),
                        bounds.getInt("MaxX"), bounds.getInt("MaxY"), bounds.getInt("MaxZ")),
                tag.getUUID("InternalDoorId"));
    }
}
