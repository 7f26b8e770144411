// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A fully generated chunk of a level: its sections from the bottom up and its block entities. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean loaded;

    /** An empty chunk: every section air. */
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(Blocks.AIR.defaultBlockState());
        }
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public Level getLevel() {
        return level;
    }

    /** The sections from the level's minimum height up, 16 blocks each. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    public BlockState getBlockState(BlockPos position) {
        int y = position.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[(y - getMinBuildHeight()) >> 4].getBlockState(position.getX() & 15, y & 15, position.getZ() & 15);
    }

    /**
     * Sets the state and gives the old one, or null when nothing changed. On the server the old
     * state's onRemove runs, then the new state's onPlace; the block entity of the new state is made, or follows the new state
     * when the block stays.
     */
    @Nullable
    public BlockState setBlockState(BlockPos position, BlockState state, boolean moving) {
        int y = position.getY();
        LevelChunkSection section = sections[(y - getMinBuildHeight()) >> 4];
        int x = position.getX() & 15;
        int z = position.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) {
            return null;
        }
        setUnsaved(true);
        if (!level.isClientSide()) {
            old.onRemove(level, position, state, moving);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(position);
        }
        // onRemove may have changed the block again.
        if (!section.getBlockState(x, y & 15, z).is(state.getBlock())) {
            return null;
        }
        if (!level.isClientSide()) {
            state.onPlace(level, position, old, moving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(position);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(position.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return old;
    }

    /** The block entity at the position; one is made when the block should have one and has none. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos position) {
        BlockEntity blockEntity = blockEntities.get(position);
        if (blockEntity == null) {
            BlockState state = getBlockState(position);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(position.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    /** Puts the block entity into the chunk at its position, replacing any other there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos position = blockEntity.getBlockPos();
        if (!getBlockState(position).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        BlockEntity previous = blockEntities.put(position, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
    }

    /** Puts the block entity in and, when the chunk is in its level, tells it that it is loaded. */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        if (loaded && blockEntities.get(blockEntity.getBlockPos()) == blockEntity) {
            blockEntity.onLoad();
        }
    }

    public void removeBlockEntity(BlockPos position) {
        BlockEntity removed = blockEntities.remove(position);
        if (removed != null) {
            setUnsaved(true);
            removed.setRemoved();
        }
    }

    /** The chunk's block entities by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** The chunk joins its level (its block entities are told they are loaded) or leaves it. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (loaded) {
                blockEntity.onLoad();
            } else {
                blockEntity.setRemoved();
            }
        }
    }
}
