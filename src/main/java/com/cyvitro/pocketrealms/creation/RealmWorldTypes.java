/*
 * Maps each realm world type to a fallback biome, a biome tag, a source server dimension, a chunk
 * generator and a vertical terrain range. Biome checks rest on matches, which both geologyBiome
 * and compatibleBiomes use. Generators are taken from the matching live dimension. When that
 * dimension runs a flat generator, a noise generator is rebuilt from vanilla presets. The overload
 * taking a draft configuration may then replace the noise settings while keeping the base biome
 * source.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public final class RealmWorldTypes {
	public static ResourceLocation defaultBiome(RealmCreationOptions.WorldDimensionType type) {
		// The enum switch has no default, so it must stay exhaustive: adding a world type fails to
		// compile until this switch and the others in this class gain a case.
		return ResourceLocation.tryParse(switch (type) {
			case OVERWORLD -> "minecraft:plains";
			case NETHER -> "minecraft:nether_wastes";
			case END -> "minecraft:end_highlands";
			case AETHER -> "aether:skyroot_meadow";
		});
	}

	public static boolean matches(Holder<Biome> biome, RealmCreationOptions.WorldDimensionType type) {
		String tag = switch (type) {
			case OVERWORLD -> "minecraft:is_overworld";
			case NETHER -> "minecraft:is_nether";
			case END -> "minecraft:is_end";
			case AETHER -> "aether:is_aether";
		};
		// A biome counts as compatible if it carries the type's tag or is exactly the type's
		// default biome, so the default qualifies even without the tag. A holder with no registry
		// key gives an empty unwrapKey and so matches only through the tag.
		return biome.is(TagKey.create(Registries.BIOME, ResourceLocation.tryParse(tag)))
				|| biome.unwrapKey().map(key -> key.location().equals(defaultBiome(type))).orElse(false);
	}

	public static Holder<Biome> geologyBiome(ServerLevel level, Holder<Biome> biome,
			RealmCreationOptions.WorldDimensionType type) {
		// An incompatible biome is swapped for the type's default biome from the live registry.
		// getHolderOrThrow throws if that key is not registered on this server.
		return matches(biome, type) ? biome : level.registryAccess().registryOrThrow(Registries.BIOME)
				.getHolderOrThrow(ResourceKey.create(Registries.BIOME, defaultBiome(type)));
	}

	public static ServerLevel sourceLevel(MinecraftServer server, RealmCreationOptions.WorldDimensionType type) {
		ResourceKey<Level> key = switch (type) {
			case OVERWORLD -> Level.OVERWORLD;
			case NETHER -> Level.NETHER;
			case END -> Level.END;
			case AETHER -> ResourceKey.create(Registries.DIMENSION,
					ResourceLocation.tryParse("aether:the_aether"));
		};
		// getLevel returns null when the server has no such dimension, for example if the aether
		// dimension is not loaded. That case becomes an exception naming the type.
		ServerLevel level = server.getLevel(key);
		if (level == null) {
			throw new IllegalStateException("The selected world type is unavailable: " + type);
		}
		return level;
	}

	public static List<ResourceLocation> compatibleBiomes(ServerLevel level,
			RealmCreationOptions.WorldDimensionType type) {
		// Only registered reference holders are walked, so each biome has a key. Sorting by the
		// ResourceLocation natural order gives a stable list for the same registry contents.
		return level.registryAccess().registryOrThrow(Registries.BIOME).holders()
				.filter(biome -> matches(biome, type)).map(biome -> biome.key().location()).sorted().toList();
	}

	public static ChunkGenerator generator(ServerLevel level, RealmCreationOptions.WorldDimensionType type) {
		ChunkGenerator source = sourceLevel(level.getServer(), type).getChunkSource().getGenerator();
		// Any non-flat generator is returned as the same instance the source dimension uses. Only
		// a flat source dimension needs a generator built here.
		if (!(source instanceof FlatLevelSource)) {
			return source;
		}
		ResourceKey<NoiseGeneratorSettings> settings = switch (type) {
			case OVERWORLD -> NoiseGeneratorSettings.OVERWORLD;
			case NETHER -> NoiseGeneratorSettings.NETHER;
			case END -> NoiseGeneratorSettings.END;
			// No vanilla noise preset exists for this type, so a flat aether source cannot be
			// rebuilt and fails here.
			case AETHER -> throw new IllegalStateException("Aether requires its native world generator");
		};
		// The End gets the End biome source over the biome registry. Nether and overworld use the
		// multi-noise parameter-list preset matching their type.
		BiomeSource biomeSource = type == RealmCreationOptions.WorldDimensionType.END
				? TheEndBiomeSource.create(level.registryAccess().registryOrThrow(Registries.BIOME).asLookup())
				: MultiNoiseBiomeSource.createFromPreset(level.registryAccess().registryOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
						.getHolderOrThrow(type == RealmCreationOptions.WorldDimensionType.NETHER
								? MultiNoiseBiomeSourceParameterLists.NETHER : MultiNoiseBiomeSourceParameterLists.OVERWORLD));
		return new NoiseBasedChunkGenerator(biomeSource,
				level.registryAccess().registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(settings));
	}

	public static int terrainMinY(RealmCreationOptions.WorldDimensionType type) {
		// Pairs with terrainMaxY: the overworld spans -64 to 319, which is 384 layers, while every
		// other type starts at 0.
		return type == RealmCreationOptions.WorldDimensionType.OVERWORLD ? -64 : 0;
	}

	public static ChunkGenerator generator(ServerLevel level, RealmDraftConfiguration config) {
		ChunkGenerator source = generator(level, config.worldDimensionType());
		// Only LARGE_BIOMES, AMPLIFIED and overworld CAVERN pick settings. Every other case yields
		// null, so the base generator from the type is returned unchanged.
		ResourceKey<NoiseGeneratorSettings> settings = switch (config.terrainPreset()) {
			case LARGE_BIOMES -> NoiseGeneratorSettings.LARGE_BIOMES;
			case AMPLIFIED -> NoiseGeneratorSettings.AMPLIFIED;
			case CAVERN -> config.worldDimensionType() == RealmCreationOptions.WorldDimensionType.OVERWORLD
					? NoiseGeneratorSettings.CAVES : null;
			default -> null;
		};
		// A preset swaps only the noise settings and keeps the base biome source. For example,
		// NETHER with AMPLIFIED keeps nether biomes under the amplified settings.
		return settings == null ? source : new NoiseBasedChunkGenerator(source.getBiomeSource(),
				level.registryAccess().registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(settings));
	}

	public static int terrainMaxY(RealmCreationOptions.WorldDimensionType type) {
		return switch (type) {
			// Top terrain Y per type. With terrainMinY, the nether covers 0 to 127, which is 128
			// layers.
			case OVERWORLD -> 319;
			case NETHER -> 127;
			case END, AETHER -> 255;
		};
	}

	private RealmWorldTypes() {
	}
}
