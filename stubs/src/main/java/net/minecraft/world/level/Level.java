// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** One dimension of the world: its key, its dimension type, its clock and its weather. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    /** The loaded recipes: those of the server this level runs on. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return getServer().getRecipeManager();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    /** The server this level runs on; null on the client. */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public abstract GameRules getGameRules();

    /** Ticks since the world was created. */
    public long getGameTime() {
        return gameTime;
    }

    /** The time of day; it stops while the daylight cycle is off. */
    public long getDayTime() {
        return dayTime;
    }

    /** It rains once the rain level is above 0.2. */
    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    /** Sets how hard it rains, 0 to 1. */
    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    /** The registries of the running game. */
    public abstract RegistryAccess registryAccess();

    /** Where the level's chunks come from. */
    public abstract ChunkSource getChunkSource();

    /** Moves the clock to a time of day. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Moves the count of ticks since the world was created. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Whether the chunk holding the position is loaded. */
    public boolean hasChunkAt(BlockPos position) {
        return getChunkSource().hasChunk(position.getX() >> 4, position.getZ() >> 4);
    }

    /** The chunk holding the position, loaded or generated as needed. */
    public LevelChunk getChunkAt(BlockPos position) {
        return getChunk(position.getX() >> 4, position.getZ() >> 4);
    }

    /** The chunk at the chunk coordinates, loaded or generated as needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    /**
     * The chunk generated at least to the status; with load false, null unless it is loaded
     * already.
     */
    @Nullable
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(chunkX, chunkZ, status, load);
    }

    /** The state at the position, loading its chunk; air above and below the build range. */
    public BlockState getBlockState(BlockPos position) {
        if (isOutsideBuildHeight(position.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(position).getBlockState(position);
    }

    public FluidState getFluidState(BlockPos position) {
        return getBlockState(position).getFluidState();
    }

    /**
     * Sets the state. Flag 2 sends the change to clients, and unless flag 16 is given the six
     * neighbours update their shape to the new state (a door half whose other half is gone turns
     * to air); flag 32 keeps blocks destroyed that way from dropping, flag 64 marks a move. False
     * when nothing changed.
     */
    public boolean setBlock(BlockPos position, BlockState state, int flags) {
        return setBlock(position, state, flags, 512);
    }

    private boolean setBlock(BlockPos position, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(position.getY())) {
            return false;
        }
        LevelChunk chunk = getChunkAt(position);
        BlockState old = chunk.setBlockState(position, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        BlockState placed = getBlockState(position);
        if ((flags & 2) != 0) {
            sendBlockUpdated(position, old, placed, flags);
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~2;
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = position.relative(direction);
                BlockState neighbourState = getBlockState(neighbour);
                BlockState updated = neighbourState.updateShape(direction.getOpposite(), placed, this, neighbour, position);
                if (updated != neighbourState) {
                    if (updated.isAir()) {
                        destroyBlock(neighbour, (flags & 32) == 0, recursionLeft - 1);
                    } else {
                        setBlock(neighbour, updated, neighbourFlags & ~32, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    /** Replaces the block with air (the stand-in has no block that holds a fluid). */
    public boolean removeBlock(BlockPos position, boolean moving) {
        return setBlock(position, Blocks.AIR.defaultBlockState(), 3 | (moving ? 64 : 0));
    }

    /** Breaks the block into air, dropping its loot when asked to. False when it was air already. */
    private boolean destroyBlock(BlockPos position, boolean drop, int recursionLeft) {
        BlockState state = getBlockState(position);
        if (state.isAir()) {
            return false;
        }
        if (drop) {
            Block.dropResources(state, this, position, getBlockEntity(position));
        }
        return setBlock(position, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    /** The block entity at the position, loading its chunk. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos position) {
        if (isOutsideBuildHeight(position.getY())) {
            return null;
        }
        return getChunkAt(position).getBlockEntity(position);
    }

    public void removeBlockEntity(BlockPos position) {
        if (!isOutsideBuildHeight(position.getY())) {
            getChunkAt(position).removeBlockEntity(position);
        }
    }

    /** Marks the chunk holding a changed block entity as needing a save. */
    public void blockEntityChanged(BlockPos position) {
        if (hasChunkAt(position)) {
            getChunkAt(position).setUnsaved(true);
        }
    }

    /** One above the column's highest block of the kind, or the minimum height; loads the chunk. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = sections.length - 1; index >= 0; index--) {
            LevelChunkSection section = sections[index];
            if (section.hasOnlyAir()) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(section.getBlockState(x & 15, y, z & 15))) {
                    return getMinBuildHeight() + (index << 4) + y + 1;
                }
            }
        }
        return getMinBuildHeight();
    }

    /** The position at the column's height of the kind. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos position) {
        return new BlockPos(position.getX(), getHeight(type, position.getX(), position.getZ()), position.getZ());
    }

    /**
     * Sends a changed block to the clients. The client's level shows the server's blocks and
     * block entities directly, so there is nothing to send.
     */
    public void sendBlockUpdated(BlockPos position, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * True when redstone powers the block at the position from any side. No block of the stand-in
     * gives redstone power, so nothing is ever powered.
     */
    public boolean hasNeighborSignal(BlockPos position) {
        return false;
    }

    /** Adds a particle for the client to draw. Nothing draws particles, so nothing is kept. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}
