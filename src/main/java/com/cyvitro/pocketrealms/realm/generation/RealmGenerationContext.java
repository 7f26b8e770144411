/*
 * Supplies the RandomState used to generate realm terrain for a dimension type and seed. For
 * noise-based generators it builds and caches one state per seed; otherwise it returns the source
 * level's existing state.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

final class RealmGenerationContext {
    /**
     * Weak keys let a source level's cache be dropped once that level is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerLevel, Map<Long, RandomState>> STATES =
            new WeakHashMap<>();

    private RealmGenerationContext() {
    }

    // Noise-based sources get a seeded random state, cached per source level
    // for the four most recently used seeds; other sources use their own.
    static RandomState randomState(ServerLevel level,
            RealmCreationOptions.WorldDimensionType dimension, long seed) {
        ServerLevel source = RealmWorldTypes.sourceLevel(level.m_7654_(), dimension);
        if (RealmWorldTypes.generator(level, dimension) instanceof NoiseBasedChunkGenerator generator) {
            var states = STATES.computeIfAbsent(source,
                    ignored -> new LinkedHashMap<Long, RandomState>(4, 0.75F, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<Long, RandomState> eldest) {
                            return size() > 4;
                        }
                    });
            return states.computeIfAbsent(seed,
                    ignored -> RandomState.m_255302_(generator.m_224341_().m_203334_(),
                            level.m_9598_().m_255025_(Registries.f_256865_), seed));
        }
        return source.m_7726_().m_214994_();
    }
}
