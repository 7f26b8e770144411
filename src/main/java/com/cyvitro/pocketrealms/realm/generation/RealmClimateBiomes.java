/*
 * Builds the biome source for a realm. BASIC mode and non-multi-noise native sources pass through
 * unchanged. Otherwise the native climate parameter points are filtered down to the selected biome
 * ids. restrict encodes the source to JSON with registry ops, then takes its parameters either
 * from a named preset in the registry or from inline data. It falls back to the native source when
 * any step fails or any selected biome has no point left. Results are cached per source level and
 * biome list, with up to 16 lists kept per level.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

/** Restricts the native multi-noise parameters to the selected biomes. */
final class RealmClimateBiomes {
    /**
     * Inner keys are lists, so order matters: [a,b] and [b,a] are cached separately.
     */
    private static final Map<ServerLevel, Map<List<ResourceLocation>, BiomeSource>> CACHE =
            new WeakHashMap<>();

    private RealmClimateBiomes() {
    }

    static BiomeSource source(
            ServerLevel level,
            RealmDraftConfiguration configuration) {
        BiomeSource nativeSource = RealmWorldTypes.generator(
                level, configuration.worldDimensionType()).m_62218_();
        if (configuration.creationMode() == RealmCreationMode.BASIC
                || !(nativeSource instanceof MultiNoiseBiomeSource)) {
            return nativeSource;
        }

        ServerLevel sourceLevel = RealmWorldTypes.sourceLevel(
                level.m_7654_(), configuration.worldDimensionType());
        // The cache is keyed by the source level rather than the realm level, so realms backed by
        // the same source level share entries.
        Map<List<ResourceLocation>, BiomeSource> cache =
                CACHE.computeIfAbsent(sourceLevel, ignored -> new LinkedHashMap<>());
        BiomeSource cached = cache.get(configuration.biomes());
        if (cached != null) {
            return cached;
        }

        BiomeSource restricted = restrict(
                level, nativeSource, configuration.biomes());
        // Evict the oldest entry once the per-level cache is full
        if (cache.size() >= 16) {
            // The map keeps insertion order and hits do not reorder it, so the first key is the
            // oldest one inserted.
            cache.remove(cache.keySet().iterator().next());
        }
        // A fallback to the native source is cached too, so a failing selection is not retried on
        // every call.
        cache.put(configuration.biomes(), restricted);
        return restricted;
    }

    private static BiomeSource restrict(
            ServerLevel level,
            BiomeSource source,
            List<ResourceLocation> selected) {
        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(
                JsonOps.INSTANCE, level.m_9598_());
        // If encoding fails or does not produce a JSON object, the native source is returned.
        JsonElement encoded = BiomeSource.f_47888_.encodeStart(ops, source)
                .result().orElse(null);
        if (encoded == null || !encoded.isJsonObject()) {
            return source;
        }
        JsonObject json = encoded.getAsJsonObject();
        Climate.ParameterList<Holder<Biome>> parameters;
        // A "preset" field names a registered parameter list. Otherwise the object is parsed as
        // inline parameters.
        if (json.has("preset")) {
            Optional<MultiNoiseBiomeSourceParameterList> preset = level.m_9598_()
                    .m_175515_(Registries.f_273919_)
                    .m_6612_(
                    ResourceLocation.m_135820_(json.get("preset").getAsString()));
            if (preset.isEmpty()) {
                return source;
            }
            parameters = preset.get().m_274385_();
        } else {
            parameters = MultiNoiseBiomeSource.f_48424_.codec().parse(ops, json)
                    .result().orElse(null);
            if (parameters == null) {
                return source;
            }
        }

        // Points whose biome holder has no key are dropped along with unselected biomes.
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> points =
                parameters.m_186850_().stream()
                        .filter(point -> point.getSecond().m_203543_()
                                .map(key -> selected.contains(key.m_135782_()))
                                .orElse(false))
                        .toList();
        Set<ResourceLocation> represented = new HashSet<>();
        points.forEach(point -> point.getSecond().m_203543_()
                .ifPresent(key -> represented.add(key.m_135782_())));
        // Keep the native source unless every selected biome can still be placed
        if (!represented.containsAll(selected)) {
            // For example, if a and b are selected but only a keeps points, the unrestricted
            // native source is returned rather than one holding only a.
            return source;
        }
        return MultiNoiseBiomeSource.m_274596_(new Climate.ParameterList<>(points));
    }
}
