/*
 * A ChunkGenerator adapter that answers placement queries from chunks already present in the level
 * instead of generating anything. Inside the realm bounds, biomes, surface heights and block
 * columns are read from the live chunks through RealmGenerationChunks.requireChunk; outside them,
 * fixed values are returned. Three numeric queries are forwarded to the realm's real generator,
 * while terrain filling and carving throw UnsupportedOperationException.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

final class RealmPlacementGenerator extends ChunkGenerator {
    /**
     * Level whose live chunks are read for every answer.
     */
    private final ServerLevel level;
    private final RealmBounds bounds;
    /**
     * The realm's real generator, used only for the three forwarded values.
     */
    private final ChunkGenerator source;

    RealmPlacementGenerator(
        ServerLevel level,
        RealmDraftConfiguration config,
        RealmBounds bounds
    ) {
        this(level, config, bounds, false);
    }

    RealmPlacementGenerator(
        ServerLevel level,
        RealmDraftConfiguration config,
        RealmBounds bounds,
        boolean nativeTerrain
    ) {
        super(new BiomeSource() {
            @Override
            protected Codec<? extends BiomeSource> m_5820_() {
                // The codec always yields this same instance.
                return Codec.unit(this);
            }

            @Override
            protected Stream<Holder<Biome>> m_274359_() {
                // Possible biomes are the configured biome ids, each looked up in the level's
                // biome registry.
                return config.biomes().stream().map(identifier ->
                    level.m_9598_()
                        .m_175515_(Registries.f_256952_)
                        .m_246971_(ResourceKey.m_135785_(
                            Registries.f_256952_,
                            identifier
                        )));
            }

            @Override
            public Holder<Biome> m_203407_(
                int quartX, int quartY, int quartZ, Climate.Sampler sampler
            ) {
                // Quart coordinates become block coordinates with << 2, e.g. quartX -5 gives block
                // -20; y is clamped into the bounds, so only x and z decide the check.
                if (!bounds.contains(
                    quartX << 2,
                    Math.max(
                        bounds.minY(),
                        Math.min(bounds.maxY(), quartY << 2)
                    ),
                    quartZ << 2
                )) {
                    // Columns outside the bounds get one fixed biome from the registry.
                    return level.m_9598_()
                        .m_175515_(Registries.f_256952_)
                        .m_246971_(Biomes.f_48173_);
                }
                // quartX >> 2 gives the chunk, e.g. -5 gives -2, whose stored biome is returned
                // unchanged.
                return RealmGenerationChunks.requireChunk(
                    level,
                    quartX >> 2,
                    quartZ >> 2
                ).m_203495_(quartX, quartY, quartZ);
            }
        });
        this.level = level;
        this.bounds = bounds;
        // Same choice as in RealmOreGenerator: the full configuration for native terrain,
        // otherwise the dimension type alone.
        this.source = nativeTerrain
            ? RealmWorldTypes.generator(level, config)
            : RealmWorldTypes.generator(level, config.worldDimensionType());
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return Codec.unit(this);
    }

    @Override
    public int m_6331_() {
        // These three values come straight from the real generator, not from live chunks.
        return source.m_6331_();
    }

    @Override
    public int m_6337_() {
        return source.m_6337_();
    }

    @Override
    public int m_142062_() {
        return source.m_142062_();
    }

    @Override
    public int m_214096_(
        int x,
        int z,
        Heightmap.Types heightmap,
        LevelHeightAccessor height,
        RandomState randomState
    ) {
        // Columns outside the x and z bounds report bounds.minY(); y is not checked here.
        if (x < bounds.minX() || x > bounds.maxX()
            || z < bounds.minZ() || z > bounds.maxZ()) {
            return bounds.minY();
        }
        var chunk = RealmGenerationChunks.requireChunk(
            level,
            x >> 4,
            z >> 4
        );
        // Reads the live heightmap that liveHeightmap maps the requested type to, at local column
        // x & 15, e.g. x -20 gives 12, and adds one to the stored value.
        return chunk.m_5885_(
            RealmFeatureWorld.liveHeightmap(heightmap),
            x & 15,
            z & 15
        ) + 1;
    }

    @Override
    public NoiseColumn m_214184_(
        int x,
        int z,
        LevelHeightAccessor height,
        RandomState randomState
    ) {
        // One entry per block of level height, index i being y = m_141937_() + i; the chunk is
        // looked up only for columns inside the x and z bounds.
        var states = new BlockState[level.m_141928_()];
        var chunk = x >= bounds.minX() && x <= bounds.maxX()
            && z >= bounds.minZ() && z <= bounds.maxZ()
            ? RealmGenerationChunks.requireChunk(level, x >> 4, z >> 4)
            : null;
        for (int index = 0; index < states.length; index++) {
            int y = level.m_141937_() + index;
            // Cells outside the bounds, including above or below them, get one fixed block state;
            // the others copy the live chunk.
            states[index] = chunk == null || !bounds.contains(x, y, z)
                ? Blocks.f_50016_.m_49966_()
                : chunk.m_8055_(new BlockPos(x, y, z));
        }
        return new NoiseColumn(level.m_141937_(), states);
    }

    /**
     * Adds no debug lines.
     */
    @Override
    public void m_213600_(
        List<String> lines, RandomState randomState, BlockPos position
    ) {
    }

    /**
     * Does nothing for this adapter.
     */
    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    @Override
    public void m_214194_(
        WorldGenRegion region,
        StructureManager structureManager,
        RandomState randomState,
        ChunkAccess chunk
    ) {
        // Terrain filling, carving and the noise future all refuse, so the adapter can only serve
        // placement queries.
        throw new UnsupportedOperationException(
            "Placement adapter cannot generate terrain"
        );
    }

    @Override
    public void m_213679_(
        WorldGenRegion region,
        long seed,
        RandomState randomState,
        BiomeManager biomeManager,
        StructureManager structureManager,
        ChunkAccess chunk,
        GenerationStep.Carving step
    ) {
        throw new UnsupportedOperationException(
            "Placement adapter cannot carve terrain"
        );
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
        Executor executor,
        Blender blender,
        RandomState randomState,
        StructureManager structureManager,
        ChunkAccess chunk
    ) {
        throw new UnsupportedOperationException(
            "Placement adapter cannot generate terrain"
        );
    }
}
