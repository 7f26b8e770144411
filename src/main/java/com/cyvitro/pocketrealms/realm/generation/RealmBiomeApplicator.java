/*
 * Writes biomes into realm chunks and also offers a BiomeSource, both limited to the
 * configuration's selected biomes. At each quart position both follow the same rule. In
 * climate-generated mode the climate source's biome is kept when its id is in the selection.
 * Otherwise RealmBiomeResolver.selectAtBlock picks one using block coordinates, where quart x << 2
 * gives for example 3 -> 12. The two paths differ on an unregistered pick: chunk application falls
 * back to the biome chosen for block (0, 0), while the source throws IllegalStateException.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.mojang.serialization.Codec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;

/** Applies deterministic biome ownership to already-authored realm terrain. */
public final class RealmBiomeApplicator {
    private RealmBiomeApplicator() {}

    /** Fill the chunk's biomes from the realm's configured biome selection. */
    public static void apply(ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration,
            long seed) {
        // Builds a fresh RandomState from the level, world dimension type and seed; the package
        // overload lets terrain code pass in the one it already holds.
        apply(level, chunk, configuration, seed,
            RealmGenerationContext.randomState(level, configuration.worldDimensionType(), seed));
    }

    /** Reuse one terrain random state when terrain and biomes are authored together. */
    static void apply(ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration,
            long seed, RandomState terrainRandom) {
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        // The fallback is resolved once, at position (0, 0), and holder throws if it is
        // unregistered, so a bad selection fails before the chunk is touched.
        ResourceLocation fallbackId = RealmBiomeResolver.select(configuration.biomeMode(), configuration.biomes(),
            seed, 0, 0);
        Holder.Reference<Biome> fallback = holder(registry, fallbackId);

        // In climate mode the native climate biome is kept when it is one of the selected
        // biomes; otherwise the resolver picks one from the selection.
        boolean climate = configuration.biomeMode() == RealmBiomeMode.CLIMATE_GENERATED;
        // Stays null outside climate mode; it is only dereferenced behind the climate check.
        BiomeSource source = climate ? RealmClimateBiomes.source(level, configuration) : null;
        RandomState randomState = terrainRandom;
        // The resolver receives quart coordinates, four-block cells, which is why they are shifted
        // by 2 before reaching the resolver.
        chunk.m_183442_((x, y, z, sampler) -> {
            if (climate) {
                Holder<Biome> nativeBiome = source.m_203407_(x, y, z, sampler);
                ResourceKey<Biome> nativeKey = nativeBiome.m_203543_().orElse(null);
                if (nativeKey != null && configuration.biomes().contains(nativeKey.m_135782_())) {
                    return nativeBiome;
                }
            }
            ResourceLocation selected = RealmBiomeResolver.selectAtBlock(configuration.biomeMode(),
                configuration.biomes(), seed, x << 2, z << 2);
            // A selected id missing from the registry quietly uses the fallback rather than
            // failing mid-chunk.
            return registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, selected))
                .orElse(fallback);
        }, randomState.m_224579_());
        chunk.m_8092_(true);
    }

    private static Holder.Reference<Biome> holder(Registry<Biome> registry, ResourceLocation id) {
        return registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id))
            .orElseThrow(() -> new IllegalStateException("Selected realm biome is unavailable: " + id));
    }

    /**
     * A biome source limited to the configured biomes, choosing biomes the same way as
     * chunk application does.
     */
    static BiomeSource source(ServerLevel level, RealmDraftConfiguration config, long seed) {
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        BiomeSource climate = config.biomeMode() == RealmBiomeMode.CLIMATE_GENERATED
            ? RealmClimateBiomes.source(level, config) : null;
        return new BiomeSource() {
            @Override
            protected Codec<? extends BiomeSource> m_5820_() {
                // A unit codec encodes no data and decodes back to this same instance.
                return Codec.unit(this);
            }

            @Override
            protected Stream<Holder<Biome>> m_274359_() {
                // Advertises exactly the configured biomes; any unregistered id throws when this
                // stream is consumed.
                return config.biomes().stream().map(id -> holder(registry, id));
            }

            @Override
            public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
                if (climate != null) {
                    Holder<Biome> biome = climate.m_203407_(x, y, z, sampler);
                    ResourceKey<Biome> key = biome.m_203543_().orElse(null);
                    if (key != null && config.biomes().contains(key.m_135782_())) {
                        return biome;
                    }
                }
                // Unlike chunk application, an unregistered pick throws here instead of falling
                // back.
                return holder(registry,
                    RealmBiomeResolver.selectAtBlock(config.biomeMode(), config.biomes(), seed,
                        x << 2, z << 2));
            }
        };
    }
}
