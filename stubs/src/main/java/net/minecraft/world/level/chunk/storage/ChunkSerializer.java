// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk.storage;

import java.util.IdentityHashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;

/**
 * A chunk as a tag: its position, its sections (each a palette of block states and, when the
 * palette holds more than one, a palette index per block) and its block entities.
 */
public final class ChunkSerializer {
    /**
     * Turns a level chunk into a tag and back, with each section's block states stored through a
     * palette. Unlike the game's serializer, this stub keeps only the position, a fixed full
     * status, block states and block entities, and writes no biomes, light, heightmaps or ticks.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private ChunkSerializer() {
    }

    public static CompoundTag write(ServerLevel level, LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        LevelChunkSection[] chunkSections = chunk.getSections();
        int bottom = chunk.getMinBuildHeight() >> 4;
        for (int index = 0; index < chunkSections.length; index++) {
            LevelChunkSection section = chunkSections[index];
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.putByte("Y", (byte) (bottom + index));
            ListTag palette = new ListTag();
            BlockState uniform = section.getUniformState();
            if (uniform != null) {
                palette.add(writeState(uniform));
            } else {
                Map<BlockState, Integer> ids = new IdentityHashMap<>();
                int[] data = new int[4096];
                for (int i = 0; i < 4096; i++) {
                    BlockState state = section.getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    Integer id = ids.get(state);
                    if (id == null) {
                        id = ids.size();
                        ids.put(state, id);
                        palette.add(writeState(state));
                    }
                    data[i] = id;
                }
                // The game packs palette indices into a long array inside a "block_states"
                // compound of each section. This stub writes one int per block, with the palette
                // and data set straight on the section tag.
                sectionTag.putIntArray("data", data);
            }
            sectionTag.put("palette", palette);
            sections.add(sectionTag);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }

    /** The chunk the tag holds, not yet joined to its level. */
    public static LevelChunk read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        // The game's read also takes a POI manager and gives a proto chunk, which for a full chunk
        // is an imposter wrapping the level chunk. This stub takes no POI manager and gives the
        // level chunk itself.
        LevelChunk chunk = new LevelChunk(level, pos);
        LevelChunkSection[] chunkSections = chunk.getSections();
        int bottom = chunk.getMinBuildHeight() >> 4;
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag sectionTag = sections.getCompound(i);
            int index = sectionTag.getByte("Y") - bottom;
            if (index < 0 || index >= chunkSections.length) {
                continue;
            }
            ListTag paletteTag = sectionTag.getList("palette", Tag.TAG_COMPOUND);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int p = 0; p < palette.length; p++) {
                palette[p] = readState(paletteTag.getCompound(p));
            }
            if (palette.length == 0) {
                continue;
            }
            LevelChunkSection section = new LevelChunkSection(palette[0]);
            if (palette.length > 1) {
                int[] data = sectionTag.getIntArray("data");
                for (int b = 0; b < 4096 && b < data.length; b++) {
                    section.setBlockState(b & 15, b >> 8, (b >> 4) & 15, palette[data[b]]);
                }
            }
            chunkSections[index] = section;
        }
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag blockEntityTag = blockEntities.getCompound(i);
            BlockPos position = new BlockPos(blockEntityTag.getInt("x"), blockEntityTag.getInt("y"),
                    blockEntityTag.getInt("z"));
            BlockState state = chunk.getBlockState(position);
            BlockEntity blockEntity = state.hasBlockEntity()
                    ? BlockEntity.loadStatic(position, state, blockEntityTag, level.registryAccess())
                    : null;
            if (blockEntity == null || !blockEntity.getType().isValid(state)) {
                LOGGER.warn("Dropping block entity {} at {} in {}: it does not fit the block {}",
                        blockEntityTag.getString("id"), position, level.dimension().location(), state.getBlock());
                continue;
            }
            chunk.setBlockEntity(blockEntity);
        }
        chunk.setUnsaved(false);
        return chunk;
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) {
            throw new IllegalStateException("Block " + state.getBlock() + " is not registered");
        }
        tag.putString("Name", id.toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) {
                properties.putString(property.getName(), valueName(state, property));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static BlockState readState(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) {
            LOGGER.warn("Unknown block {} in a saved chunk becomes air", tag.getString("Name"));
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) {
                state = withValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }
}
