package com.cyvitro.pocketrealms.snapshot.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * The live entities and block entities of a display's capture bounds at one game time, with
 * positions relative to the bounds' minimum corner. Both lists are unmodifiable copies.
 */
public record MiniatureSceneSnapshot(UUID displayId, long gameTime, List<CompoundTag> entities,
        List<CompoundTag> blockEntities) {
    public MiniatureSceneSnapshot {
        if (displayId == null) {
            throw new IllegalArgumentException("Scene display id is required");
        }
        entities = List.copyOf(entities);
        blockEntities = List.copyOf(blockEntities);
    }
}
