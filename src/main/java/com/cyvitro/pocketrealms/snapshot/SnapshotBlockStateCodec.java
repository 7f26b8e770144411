package com.cyvitro.pocketrealms.snapshot;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Text form of a block state in a snapshot palette: the block's registry id followed by its
 * properties, such as {@code minecraft:lightning_rod[facing=up]}. A block without properties is its
 * bare id, so plain air is exactly {@link MiniatureSnapshot#AIR}.
 */
public final class SnapshotBlockStateCodec {
    public static String encode(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // An unregistered block has no id to send, and the palette refuses blanks, so it is
        // captured as air.
        if (id == null) {
            return MiniatureSnapshot.AIR;
        }
        StringBuilder text = new StringBuilder(id.toString());
        char separator = '[';
        for (Property<?> property : state.getProperties()) {
            text.append(separator).append(property.getName()).append('=').append(valueName(state, property));
            separator = ',';
        }
        if (separator == ',') {
            text.append(']');
        }
        return text.toString();
    }

    /**
     * Runs on the mesh-building thread without a level. An unknown block, property or value, or
     * malformed text, gives air instead of throwing, since one throw would fail the whole mesh.
     */
    public static BlockState decode(String text) {
        try {
            BlockState state = parse(text);
            if (state != null) {
                return state;
            }
        } catch (RuntimeException ignored) {
            // Falls through to air.
        }
        return Blocks.AIR.defaultBlockState();
    }

    private static BlockState parse(String text) {
        if (text == null) {
            return null;
        }
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) {
            return null;
        }
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isEmpty()) {
            return null;
        }
        BlockState state = block.get().defaultBlockState();
        if (open < 0) {
            return state;
        }
        // The property list must close the text, with nothing after the bracket.
        if (!text.endsWith("]") || text.length() - 1 <= open) {
            return null;
        }
        String properties = text.substring(open + 1, text.length() - 1);
        if (properties.isEmpty()) {
            return state;
        }
        for (String entry : properties.split(",", -1)) {
            int equals = entry.indexOf('=');
            if (equals < 0) {
                return null;
            }
            Property<?> property = block.get().getStateDefinition().getProperty(entry.substring(0, equals));
            if (property == null) {
                return null;
            }
            state = withValue(state, property, entry.substring(equals + 1));
            if (state == null) {
                return null;
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : null;
    }

    private SnapshotBlockStateCodec() {
    }
}
