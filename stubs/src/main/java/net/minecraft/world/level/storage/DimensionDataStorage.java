// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of one level, one instance per name, each kept in {@code <name>.dat} of the
 * level's data folder as a tag whose "data" entry is what the saved data wrote.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /**
     * The data of that name: the instance already made, else the one read from its file, else a
     * fresh one from the factory.
     */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T data = (T) cache.get(name);
        if (data == null) {
            Path file = dataFile(name);
            if (Files.exists(file)) {
                try {
                    data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries);
                } catch (IOException exception) {
                    throw new UncheckedIOException("Could not read saved data " + file, exception);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(name, data);
        }
        return data;
    }

    /** Writes every data marked dirty and marks it clean. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.writeCompressed(tag, dataFile(entry.getKey()));
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not save data " + entry.getKey(), exception);
            }
            data.setDirty(false);
        }
    }

    private Path dataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}
