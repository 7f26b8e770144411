/*
 * Holds the AIR and LIQUID carving masks of each chunk as long arrays in a weak map.
 * RealmCarverGenerator writes them through record and clear, and read returns them as CarvingMask
 * objects. Forge chunk save and load events copy them to and from a compound tag in the chunk
 * data. Every access goes through a static synchronized method, so the shared map is guarded by
 * one class lock.
 */
package com.cyvitro.pocketrealms.realm.generation;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the carved AIR and LIQUID masks of each chunk and stores them in the chunk data,
 * so they are available again after the chunk is reloaded.
 */
@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmCarvingMasks {
    private static final String TAG = "pocketrealms:carving";
    /**
     * Weak keys let an entry go once its chunk is no longer referenced elsewhere.
     */
    private static final Map<ChunkAccess, Map<GenerationStep.Carving, long[]>> MASKS =
            new WeakHashMap<>();

    private RealmCarvingMasks() {
    }

    static synchronized void record(
            ChunkAccess chunk,
            GenerationStep.Carving step,
            CarvingMask mask) {
        // Unwrapping makes an ImposterProtoChunk view and its wrapped chunk share one entry.
        chunk = unwrap(chunk);
        long[] bits = mask.toArray();
        Map<GenerationStep.Carving, long[]> masks = MASKS.computeIfAbsent(
                chunk, key -> new EnumMap<>(GenerationStep.Carving.class));
        // An empty array drops that step. When no steps remain, the chunk's whole entry is
        // removed, so onSave writes nothing for it.
        if (bits.length == 0) {
            masks.remove(step);
        } else {
            masks.put(step, bits);
        }
        if (masks.isEmpty()) {
            MASKS.remove(chunk);
        }
        // Marking the chunk unsaved gets it written again, so onSave stores the changed masks.
        chunk.setUnsaved(true);
    }

    static synchronized CarvingMask read(
            ChunkAccess chunk,
            GenerationStep.Carving step) {
        chunk = unwrap(chunk);
        long[] bits = MASKS.getOrDefault(chunk, Map.of()).get(step);
        // A missing step yields an empty mask sized to the chunk, never null.
        return bits == null
                ? new CarvingMask(chunk.getHeight(), chunk.getMinBuildHeight())
                : new CarvingMask(bits, chunk.getMinBuildHeight());
    }

    static synchronized void clear(ChunkAccess chunk) {
        chunk = unwrap(chunk);
        MASKS.remove(chunk);
        chunk.setUnsaved(true);
    }

    @SubscribeEvent
    public static synchronized void onSave(ChunkDataEvent.Save event) {
        ChunkAccess chunk = unwrap(event.getChunk());
        Map<GenerationStep.Carving, long[]> masks = MASKS.get(chunk);
        if (masks == null) {
            return;
        }

        // MinY is stored so onLoad can reject masks saved under a different build bottom. Cloning
        // keeps the tag's arrays separate from the map's.
        CompoundTag data = new CompoundTag();
        data.putInt("MinY", chunk.getMinBuildHeight());
        masks.forEach((step, bits) -> data.putLongArray(step.name(), bits.clone()));
        event.getData().put(TAG, data);
    }

    @SubscribeEvent
    public static synchronized void onLoad(ChunkDataEvent.Load event) {
        if (!event.getData().contains(TAG, Tag.TAG_COMPOUND)) {
            return;
        }

        ChunkAccess chunk = unwrap(event.getChunk());
        CompoundTag data = event.getData().getCompound(TAG);
        if (data.getInt("MinY") != chunk.getMinBuildHeight()) {
            return;
        }

        Map<GenerationStep.Carving, long[]> masks =
                new EnumMap<>(GenerationStep.Carving.class);
        for (GenerationStep.Carving step : GenerationStep.Carving.values()) {
            long[] bits = data.getLongArray(step.name());
            // A 16×16 layer is 256 bits, or four longs, so arrays longer than height·4 longs do
            // not fit the chunk and are skipped.
            if (bits.length > 0
                    && bits.length <= chunk.getHeight() * 4) {
                masks.put(step, bits.clone());
            }
        }
        // When nothing valid is loaded, any entry the map already holds for the chunk is left as
        // it is.
        if (!masks.isEmpty()) {
            MASKS.put(chunk, masks);
        }
    }

    private static ChunkAccess unwrap(ChunkAccess chunk) {
        return chunk instanceof ImposterProtoChunk view
                ? view.getWrapped()
                : chunk;
    }
}
