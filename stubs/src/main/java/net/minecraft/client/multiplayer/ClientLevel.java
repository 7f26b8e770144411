// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * The level the client shows. There is no sync layer: it reads the blocks, block entities and
 * chunks of the server's level of the same dimension. Its clock and weather follow the server
 * level until the server sends time or weather packets; from then on it keeps what they said and
 * moves its clock on by itself each client tick. Lighting is not stood in: light is full.
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ServerLevel serverLevel;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private boolean timeFromServer;
    private long gameTime;
    private long dayTime;
    private boolean tickDayTime;
    private Float rainLevel;
    private Float thunderLevel;

    /** The client's view of the server level. */
    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), serverLevel.dimensionType(), true);
        this.serverLevel = serverLevel;
    }

    /** The server level this level shows. */
    public ServerLevel serverLevel() {
        return serverLevel;
    }

    /** Applies a time packet: the clocks, and whether the time of day runs on between packets. */
    public void setTimeFromServer(long gameTime, long dayTime, boolean tickDayTime) {
        this.timeFromServer = true;
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        this.tickDayTime = tickDayTime;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    /** One client tick: a clock set by the server moves on by itself. */
    public void tick() {
        if (timeFromServer) {
            gameTime++;
            if (tickDayTime) {
                dayTime++;
            }
        }
    }

    @Override
    public long getGameTime() {
        return timeFromServer ? gameTime : serverLevel.getGameTime();
    }

    @Override
    public long getDayTime() {
        return timeFromServer ? dayTime : serverLevel.getDayTime();
    }

    @Override
    public float getRainLevel(float partialTick) {
        return rainLevel != null ? rainLevel : serverLevel.getRainLevel(partialTick);
    }

    @Override
    public float getThunderLevel(float partialTick) {
        return thunderLevel != null ? thunderLevel : serverLevel.getThunderLevel(partialTick);
    }

    @Override
    public GameRules getGameRules() {
        return serverLevel.getGameRules();
    }

    @Override
    public RegistryAccess registryAccess() {
        return serverLevel.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return serverLevel.getRecipeManager();
    }

    @Override
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return serverLevel.getChunkSource();
    }

    @Override
    public boolean hasChunkAt(BlockPos position) {
        return serverLevel.hasChunkAt(position);
    }

    @Override
    public LevelChunk getChunkAt(BlockPos position) {
        return serverLevel.getChunkAt(position);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return serverLevel.getChunk(chunkX, chunkZ);
    }

    @Override
    @Nullable
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return serverLevel.getChunk(chunkX, chunkZ, status, load);
    }

    @Override
    public BlockState getBlockState(BlockPos position) {
        return serverLevel.getBlockState(position);
    }

    @Override
    public FluidState getFluidState(BlockPos position) {
        return serverLevel.getFluidState(position);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos position) {
        return serverLevel.getBlockEntity(position);
    }

    /** No face shading. */
    @Override
    public float getShade(Direction direction, boolean shade) {
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** No biome tint: white. */
    @Override
    public int getBlockTint(BlockPos position, ColorResolver colorResolver) {
        return 0xFFFFFF;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos position) {
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos position, int ambientDarkening) {
        return 15;
    }
}
