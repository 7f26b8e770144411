package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Dimension-specific terrain materials. */
record RealmBlockPalette(BlockState foundation, BlockState subsurface, BlockState surface,
        BlockState fluid) {
    static RealmBlockPalette forType(RealmCreationOptions.WorldDimensionType type) {
        return switch (type) {
            case OVERWORLD -> new RealmBlockPalette(
                Blocks.f_50069_.m_49966_(), Blocks.f_50493_.m_49966_(),
                Blocks.f_50440_.m_49966_(), Blocks.f_49990_.m_49966_());
            case NETHER -> new RealmBlockPalette(
                Blocks.f_50134_.m_49966_(), Blocks.f_50134_.m_49966_(),
                Blocks.f_50134_.m_49966_(), Blocks.f_49991_.m_49966_());
            case END -> new RealmBlockPalette(
                Blocks.f_50259_.m_49966_(), Blocks.f_50259_.m_49966_(),
                Blocks.f_50259_.m_49966_(), Blocks.f_50016_.m_49966_());
            case AETHER -> new RealmBlockPalette(
                required("aether:holystone"), required("aether:aether_dirt"),
                required("aether:aether_grass_block"), Blocks.f_49990_.m_49966_());
        };
    }

    /**
     * Swaps a stone foundation for a deeper block at y 0 and below, and above that up to y 7
     * by a seeded chance that falls with height.
     */
    BlockState foundationAt(long seed, int x, int y, int z) {
        // && binds before ||. A stone foundation is always swapped at y 0 and below. For y 1 to 7,
        // a roll from 0 to 7 must be at least y, so 7 of 8 values pass at y 1 and only 1 of 8 at y
        // 7. The roll depends only on seed and position, so the result repeats.
        if (foundation.m_60713_(Blocks.f_50069_) && y <= 0
                || foundation.m_60713_(Blocks.f_50069_) && y < 8
                    && Math.floorMod(RealmBiomeResolver.mix(seed ^ x * 341873128712L
                        ^ z * 132897987541L ^ y), 8) >= y) {
            return Blocks.f_152550_.m_49966_();
        }
        return foundation;
    }

    /** Look up a required Aether block, enabling its double_drops property when it has one. */
    private static BlockState required(String id) {
        // The lookup happens each time forType is called, so an AETHER palette throws when the
        // block is not registered.
        var block = BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(id))
            .orElseThrow(() -> new IllegalStateException(
                "Aether generation requires the Aether mod: missing " + id));
        BlockState state = block.m_49966_();
        // Blocks without a boolean double_drops property keep their default state.
        Property<?> property = state.m_60734_().m_49965_().m_61081_("double_drops");
        if (property instanceof BooleanProperty flag) {
            state = state.m_61124_(flag, true);
        }
        return state;
    }

    /** Resolve a block's default state, or the fallback's when the id is invalid or unregistered. */
    static BlockState optional(String id, Block fallback) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        // A null location means the id did not parse; that case and an unregistered id both give
        // the fallback's default state.
        return location == null ? fallback.m_49966_()
            : BuiltInRegistries.f_256975_.m_6612_(location).orElse(fallback).m_49966_();
    }
}
