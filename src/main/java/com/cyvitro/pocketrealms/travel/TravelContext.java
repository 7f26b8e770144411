/*
 * Captures where a traveller stood before travel, meaning the door, optional realm, dimension,
 * exact position and facing, plus the game time of entry, and converts it to and from an NBT
 * compound. save writes each component under a fixed key, and load reads the same keys back into a
 * new record.
 */
package com.cyvitro.pocketrealms.travel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record TravelContext(
        UUID sourceDoorId,
        UUID sourceRealmId,
        ResourceKey<Level> sourceDimension,
        BlockPos sourceDoorPosition,
        Vec3 sourcePosition,
        float sourceYaw,
        float sourcePitch,
        long enteredAtGameTime
) {
    public TravelContext {
        // The realm id is the only reference component left unchecked, so it may be null. save
        // omits its key in that case, and load restores null.
        if (sourceDoorId == null || sourceDimension == null || sourceDoorPosition == null || sourcePosition == null) {
            throw new IllegalArgumentException("Travel context source is incomplete");
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("SourceDoorId", sourceDoorId);
        if (sourceRealmId != null) tag.putUUID("SourceRealmId", sourceRealmId);
        tag.putString("SourceDimension", sourceDimension.location().toString());
        // Packed into one long with asLong. load reverses this with BlockPos.of.
        tag.putLong("SourceDoorPosition", sourceDoorPosition.asLong());
        tag.putDouble("SourceX", sourcePosition.x);
        tag.putDouble("SourceY", sourcePosition.y);
        tag.putDouble("SourceZ", sourcePosition.z);
        tag.putFloat("SourceYaw", sourceYaw);
        tag.putFloat("SourcePitch", sourcePitch);
        tag.putLong("EnteredAt", enteredAtGameTime);
        return tag;
    }

    public static TravelContext load(CompoundTag tag) {
        // tryParse yields null for text that is not a valid id, and that is rejected with a
        // missing door UUID. Other missing numeric keys read as zero instead of failing.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("SourceDimension"));
        if (dimensionId == null || !tag.hasUUID("SourceDoorId")) throw new IllegalArgumentException("Invalid travel context");
        return new TravelContext(
                tag.getUUID("SourceDoorId"),
                tag.hasUUID("SourceRealmId") ? tag.getUUID("SourceRealmId") : null,
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                BlockPos.of(tag.getLong("SourceDoorPosition")),
                new Vec3(tag.getDouble("SourceX"), tag.getDouble("SourceY"), tag.getDouble("SourceZ")),
                tag.getFloat("SourceYaw"), tag.getFloat("SourcePitch"), tag.getLong("EnteredAt"));
    }
}
