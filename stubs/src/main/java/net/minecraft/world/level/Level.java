// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** One dimension of the world: its key, its dimension type, its clock and its weather. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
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

    /** The loaded recipes; the stand-in loads none. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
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

    public boolean isClientSide() {
        return isClientSide;
    }

    /** The registries of the running game. */
    public RegistryAccess registryAccess() {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Whether the chunk holding the position is loaded. */
    public boolean hasChunkAt(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** The chunk holding the position, loaded or generated as needed. */
    public LevelChunk getChunkAt(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** The chunk at the chunk coordinates, loaded or generated as needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /**
     * The chunk generated at least to the status; with load false, null unless it is loaded
     * already.
     */
    @Nullable
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public BlockState getBlockState(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public FluidState getFluidState(BlockPos position) {
        return getBlockState(position).getFluidState();
    }

    /** Sets the state; the flags are those of Block.UPDATE_ALL. False when nothing changed. */
    public boolean setBlock(BlockPos position, BlockState state, int flags) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Replaces the block with air (or its fluid). */
    public boolean removeBlock(BlockPos position, boolean moving) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public void removeBlockEntity(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Marks the chunk holding a changed block entity as needing a save. */
    public void blockEntityChanged(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /**
     * Sends a changed block to the clients. The client's level shows the server's blocks and
     * block entities directly, so there is nothing to send.
     */
    public void sendBlockUpdated(BlockPos position, BlockState oldState, BlockState newState, int flags) {
    }

    /** True when redstone powers the block at the position from any side. */
    public boolean hasNeighborSignal(BlockPos position) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Adds a particle for the client to draw. Nothing draws particles, so nothing is kept. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}
