// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The game server of one world folder: its levels by dimension, its tick counter, the world's
 * game rules and its players. The world folder holds level.dat (game time, time of day, spawn),
 * the overworld's saved data in data/ and chunks in region/, every other level under
 * dimensions/namespace/path/ in the same form, and the server configs in serverconfig/.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    @Nullable
    private RegistryAccess registryAccess;
    private int tickCount;
    private boolean pvp = true;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** The world folder. */
    public Path getWorldPath() {
        return worldDir;
    }

    /**
     * Loads the server configs of the world, makes the registries, reads the recipes
     * (data/namespace/recipe/*.json on the classpath), makes the levels (the overworld,
     * the nether, the end and one per data/namespace/dimension/name.json on the classpath), reads
     * level.dat and posts ServerStartedEvent.
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("The server is running already");
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        registryAccess = createRegistries();
        recipeManager.loadFromClasspath();
        Registry<Biome> biomes = registryAccess.registryOrThrow(Registries.BIOME);

        createLevel(Level.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false, true, -64, 384, true),
                new FlatLevelSource(layers(Blocks.BEDROCK, 1, Blocks.DIRT, 2, Blocks.GRASS_BLOCK, 1),
                        biome(biomes, "minecraft:plains")));
        createLevel(Level.NETHER, new DimensionType(OptionalLong.of(18000L), false, true, false, 0, 256, false),
                new FlatLevelSource(layers(Blocks.BEDROCK, 1, Blocks.NETHERRACK, 3),
                        biome(biomes, "minecraft:nether_wastes")));
        createLevel(Level.END, new DimensionType(OptionalLong.of(6000L), false, false, false, 0, 256, true),
                new FlatLevelSource(layers(Blocks.END_STONE, 4), biome(biomes, "minecraft:end_highlands")));
        for (String name : ClasspathResources.list("data")) {
            String[] parts = name.split("/");
            ResourceLocation id = parts.length == 4 && parts[2].equals("dimension") && parts[3].endsWith(".json")
                    ? ResourceLocation.tryParse(parts[1] + ":" + parts[3].substring(0, parts[3].length() - ".json".length()))
                    : null;
            if (id != null) {
                loadDimension(id, biomes);
            }
        }

        Path levelDat = worldDir.resolve("level.dat");
        if (Files.exists(levelDat)) {
            CompoundTag data = read(levelDat).getCompound("Data");
            for (ServerLevel level : levels.values()) {
                level.setGameTime(data.getLong("Time"));
                level.setDayTime(data.getLong("DayTime"));
            }
            overworld().setDefaultSpawnPos(new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"),
                    data.getInt("SpawnZ")), 0.0F);
            LOGGER.info("Loaded world {} at game time {}", worldDir, overworld().getGameTime());
        } else {
            // Real Minecraft searches for a spawn point near the origin that suits the terrain;
            // this stub takes the top of the motion-blocking heightmap at x 0, z 0.
            overworld().setDefaultSpawnPos(overworld().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO),
                    0.0F);
            LOGGER.info("Created world {}", worldDir);
        }
        running = true;
        // Forge posts ServerAboutToStartEvent and ServerStartingEvent before ServerStartedEvent;
        // this stub posts only ServerStartedEvent.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /**
     * One tick: the queued tasks, ServerTickEvent START, each level's tick, ServerTickEvent END,
     * then the tick count goes up by one.
     */
    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }

    /** Queues the task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        // Real Minecraft runs the task at once when execute is called on the server thread; this
        // stub always queues it, so a task queued from a tick handler or another task waits for
        // the next tickServer.
        tasks.add(task);
    }

    /** Writes the players, every level's changed chunks and saved data, and level.dat. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        // Real Minecraft also stores the game rules and other world settings in level.dat; this
        // stub writes only the times and the spawn position, and start never reads game rules
        // back, so rule changes are lost across a restart.
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        BlockPos spawn = overworld().getSharedSpawnPos();
        data.putInt("SpawnX", spawn.getX());
        data.putInt("SpawnY", spawn.getY());
        data.putInt("SpawnZ", spawn.getZ());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write level.dat", exception);
        }
    }

    /** Logs every player out, saves everything, drops the loaded chunks and ends the server. */
    public void stopServer() {
        if (!running) {
            return;
        }
        // Forge posts ServerStoppingEvent and, once shutdown is done, ServerStoppedEvent; this
        // stub posts neither.
        LOGGER.info("Stopping server");
        playerList.removeAll();
        saveEverything();
        for (ServerLevel level : levels.values()) {
            level.getChunkSource().close();
        }
        running = false;
    }

    /** The level of a dimension, or null when the server has no such dimension. */
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Ticks since the server started. */
    public int getTickCount() {
        return tickCount;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /** The registries of the running game. */
    public RegistryAccess registryAccess() {
        if (registryAccess == null) {
            throw new IllegalStateException("The server has not started");
        }
        return registryAccess;
    }

    /** The recipes of the classpath's data, read at start. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    private void createLevel(ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        // Real Minecraft also bounds a dimension type: height from 16 to 4064, min_y from -2032,
        // and min_y plus height at most 2032; this stub checks only that both are multiples of 16
        // and that the height is positive.
        if (type.minY() % 16 != 0 || type.height() <= 0 || type.height() % 16 != 0) {
            throw new IllegalStateException("Dimension " + dimension.location()
                    + " needs a min_y and a height that are multiples of 16");
        }
        ResourceLocation id = dimension.location();
        Path folder = dimension.equals(Level.OVERWORLD)
                ? worldDir
                : worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        levels.put(dimension, new ServerLevel(this, dimension, type, generator, folder));
    }

    /**
     * The data-driven registries the mod reads: the biomes the stand-in's levels and the mod name,
     * with the dimension tags, and a few vanilla structures as plain entries.
     */
    private static RegistryAccess createRegistries() {
        // Real Minecraft fills these registries from the data packs, with every vanilla biome and
        // structure; this stub registers only three biomes, each in a single dimension tag, and
        // three structures with no behaviour.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biome(biomes, "plains", "is_overworld");
        biome(biomes, "nether_wastes", "is_nether");
        biome(biomes, "end_highlands", "is_end");
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        for (String name : List.of("village_plains", "desert_pyramid", "stronghold")) {
            Registry.register(structures, ResourceLocation.withDefaultNamespace(name), new Structure() {
            });
        }
        return new RegistryAccess.ImmutableRegistryAccess(Map.of(Registries.BIOME, biomes, Registries.STRUCTURE, structures));
    }

    private static void biome(MappedRegistry<Biome> biomes, String name, String tag) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(biomes, id, new Biome());
        biomes.getHolderOrThrow(ResourceKey.create(Registries.BIOME, id)).bindTags(
                Set.of(TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(tag))));
    }

    private static Holder<Biome> biome(Registry<Biome> biomes, String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !biomes.containsKey(location)) {
            throw new IllegalStateException("Unknown biome " + id);
        }
        return biomes.getHolderOrThrow(ResourceKey.create(Registries.BIOME, location));
    }

    /** Layers from the bottom up, as pairs of a block and a height. */
    private static List<BlockState> layers(Object... blocksAndHeights) {
        List<BlockState> layers = new ArrayList<>();
        for (int i = 0; i < blocksAndHeights.length; i += 2) {
            BlockState state = ((Block) blocksAndHeights[i]).defaultBlockState();
            layers.addAll(Collections.nCopies((Integer) blocksAndHeights[i + 1], state));
        }
        return layers;
    }

    /**
     * Makes the level of data/namespace/dimension/path.json: its "type" names
     * data/namespace/dimension_type/path.json (min_y, height, has_skylight, has_ceiling,
     * bed_works, has_raids, fixed_time), and its "generator" must be minecraft:flat with its
     * settings' biome and layers.
     */
    private void loadDimension(ResourceLocation id, Registry<Biome> biomes) {
        JsonObject dimension = json("data/" + id.getNamespace() + "/dimension/" + id.getPath() + ".json");
        ResourceLocation typeId = ResourceLocation.tryParse(dimension.get("type").getAsString());
        if (typeId == null) {
            throw new IllegalStateException("Dimension " + id + " names no valid dimension type");
        }
        JsonObject typeJson = json("data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
        DimensionType type = new DimensionType(
                typeJson.has("fixed_time") ? OptionalLong.of(typeJson.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                typeJson.get("has_skylight").getAsBoolean(),
                typeJson.get("has_ceiling").getAsBoolean(),
                typeJson.get("bed_works").getAsBoolean(),
                typeJson.get("min_y").getAsInt(),
                typeJson.get("height").getAsInt(),
                typeJson.get("has_raids").getAsBoolean());

        JsonObject generator = dimension.getAsJsonObject("generator");
        String generatorType = generator.get("type").getAsString();
        if (!generatorType.equals("minecraft:flat")) {
            throw new IllegalStateException("Dimension " + id + " uses the generator " + generatorType
                    + "; the stand-in generates only minecraft:flat");
        }
        JsonObject settings = generator.getAsJsonObject("settings");
        List<BlockState> layers = new ArrayList<>();
        JsonArray layerArray = settings.getAsJsonArray("layers");
        for (JsonElement element : layerArray) {
            JsonObject layer = element.getAsJsonObject();
            String blockId = layer.get("block").getAsString();
            ResourceLocation blockLocation = ResourceLocation.tryParse(blockId);
            Block block = blockLocation == null ? null : BuiltInRegistries.BLOCK.getOptional(blockLocation).orElse(null);
            if (block == null) {
                throw new IllegalStateException("Dimension " + id + " layers name the unknown block " + blockId);
            }
            layers.addAll(Collections.nCopies(layer.get("height").getAsInt(), block.defaultBlockState()));
        }
        if (layers.size() > type.height()) {
            layers = layers.subList(0, type.height());
        }
        String biome = settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:plains";
        createLevel(ResourceKey.create(Registries.DIMENSION, id), type, new FlatLevelSource(layers, biome(biomes, biome)));
        LOGGER.info("Loaded dimension {} (y {} to {}, {} layers)", id, type.minY(), type.minY() + type.height() - 1,
                layers.size());
    }

    private static JsonObject json(String resource) {
        JsonObject json = ClasspathResources.json(resource);
        if (json == null) {
            throw new IllegalStateException("Missing resource " + resource);
        }
        return json;
    }

    private static CompoundTag read(Path file) {
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
    }
}
