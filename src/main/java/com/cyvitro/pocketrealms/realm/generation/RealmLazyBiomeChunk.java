package com.cyvitro.pocketrealms.realm.generation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

/**
 * Evaluates biome cells on first access instead of filling every section up front.
 *
 * Resolved biomes are cached per quart, with the quart Y clamped to the chunk's height range.
 */
final class RealmLazyBiomeChunk extends ProtoChunk {
    private final BiomeResolver resolver;
    private final Climate.Sampler sampler;
    private record Quart(int x, int y, int z) {}
    private final Map<Quart, Holder<Biome>> samples = new HashMap<>();
    /**
     * One flag per section, set once that section's biomes are filled.
     */
    private final boolean[] populatedSections;

    RealmLazyBiomeChunk(ChunkPos position, LevelHeightAccessor height, Registry<Biome> biomes,
                        BiomeResolver resolver, Climate.Sampler sampler) {
        super(position, UpgradeData.f_63320_, height, biomes, null);
        this.resolver = resolver;
        this.sampler = sampler;
        // Still null while the super constructor runs, so the overrides skip lazy filling until here.
        populatedSections = new boolean[m_151559_()];
    }

    @Override public LevelChunkSection m_183278_(int index) {
        LevelChunkSection section = super.m_7103_()[index];
        // Null only during the super constructor, which then gets the plain section.
        if (populatedSections != null && !populatedSections[index]) {
            // Fill this section's biomes once, on its first access.
            section.m_280631_((x, y, z, state) -> m_203495_(x, y, z), sampler,
                m_7697_().f_45578_ << 2, m_151568_(index) << 2, m_7697_().f_45579_ << 2);
            populatedSections[index] = true;
        }
        return section;
    }

    /** Access to the whole section array fills every section first. */
    @Override public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] sections = super.m_7103_();
        if (populatedSections != null) {
            // Fills through the single-section accessor so each section is filled at most once.
            for (int i = 0; i < sections.length; i++) m_183278_(i);
        }
        return sections;
    }

    @Override public Holder<Biome> m_203495_(int x, int y, int z) {
        // x & 3 keeps the quart inside this chunk. Y is clamped to the height range, e.g. -64..320
        // gives quart Y -16..79.
        Quart key = new Quart((m_7697_().f_45578_ << 2) + (x & 3), Math.max(m_141937_() >> 2, Math.min(m_151558_() - 1 >> 2, y)),
            (m_7697_().f_45579_ << 2) + (z & 3));
        // Each quart is resolved once and then served from the cache.
        return samples.computeIfAbsent(key, q -> resolver.m_203407_(q.x(), q.y(), q.z(), sampler));
    }
}
