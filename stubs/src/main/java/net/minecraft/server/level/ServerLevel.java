// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** A level on the server, with the players and other entities in it. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = BlockPos.ZERO;
    /** The ticks blocks scheduled, each with the game time it comes at. */
    private final Map<BlockPos, ScheduledTick> blockTicks = new LinkedHashMap<>();

    private record ScheduledTick(Block block, long time) {
    }

    /**
     * A level whose chunks the generator makes, kept in the folder: chunks under "region", saved
     * data under "data".
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            ChunkGenerator generator, Path folder) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator, folder.resolve("region"));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** Where players join and respawn. */
    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos position, float angle) {
        this.spawnPos = position.immutable();
    }

    /**
     * One tick of the level: the clock (the time of day only while the daylight cycle runs), then
     * the block ticks that are due, each player in it, then the chunks.
     */
    public void tick() {
        setGameTime(getGameTime() + 1);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            setDayTime(getDayTime() + 1);
        }
        for (Map.Entry<BlockPos, ScheduledTick> due : List.copyOf(blockTicks.entrySet())) {
            if (due.getValue().time() <= getGameTime()) {
                blockTicks.remove(due.getKey());
                BlockState state = getBlockState(due.getKey());
                if (state.is(due.getValue().block())) {
                    state.tick(this, due.getKey(), random);
                }
            }
        }
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.level() == this) {
                player.tick();
            }
        }
        chunkSource.tick();
    }

    /** The block at the position takes a tick after the delay, unless it has one coming already. */
    public void scheduleTick(BlockPos position, Block block, int delay) {
        blockTicks.putIfAbsent(position.immutable(), new ScheduledTick(block, getGameTime() + delay));
    }

    /**
     * The chunk's random ticks: in each section with a state that takes them, randomTickSpeed
     * blocks picked at random take a random tick, the block and then its fluid.
     */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            if (randomTickSpeed <= 0 || !sections[index].isRandomlyTicking()) {
                continue;
            }
            for (int pick = 0; pick < randomTickSpeed; pick++) {
                BlockPos position = new BlockPos(chunk.getPos().getMinBlockX() + random.nextInt(16),
                        chunk.getMinBuildHeight() + index * 16 + random.nextInt(16), chunk.getPos().getMinBlockZ() + random.nextInt(16));
                BlockState state = chunk.getBlockState(position);
                if (state.isRandomlyTicking()) {
                    state.randomTick(this, position, random);
                }
                FluidState fluid = state.getFluidState();
                if (fluid.isRandomlyTicking()) {
                    fluid.randomTick(this, position, random);
                }
            }
        }
    }

    /** Writes the changed chunks and saved data. */
    public void save() {
        chunkSource.save();
        dataStorage.save();
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The world's game rules, which all levels of a server share. */
    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Every entity in the level, players included. */
    public Iterable<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    /**
     * Adds a new entity to the level, such as a dropped item, unless an EntityJoinLevelEvent
     * listener cancels; false then.
     */
    public boolean addFreshEntity(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** A player joins the level: into its players and entities; EntityJoinLevelEvent is posted. */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        entities.add(player);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(player, this));
    }

    /** A player leaves the level, logging out or moving to another level. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        entities.remove(player);
    }

    /** The entities other than the excluded one whose boxes meet the area and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : entities) {
            if (entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }
}
