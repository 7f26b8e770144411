/*
 * Converts a realm draft configuration to and from an NBT compound and derives a SHA-256
 * fingerprint of it. save writes enums by name and collections as string lists. load reverses
 * that, rejects a tag whose schema version differs, and fills defaults for two keys that older
 * tags lack. hash runs over canonical, a line-based text form that does not depend on NBT layout,
 * so configurations with the same choices hash alike however their sets were ordered.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class RealmConfigurationCodec {
    /**
     * Shared by the NBT tag and the canonical text, so raising it both rejects older tags in load
     * and changes every hash.
     */
    public static final int SCHEMA_VERSION = 1;

    private RealmConfigurationCodec() {
    }

    public static CompoundTag save(RealmDraftConfiguration configuration) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putString("WorldDimensionType", configuration.worldDimensionType().name());
        tag.putString("CreationMode", configuration.creationMode().name());
        tag.putString("SizeTier", configuration.sizeTier().name());
        tag.putInt("Width", configuration.width());
        tag.putInt("Depth", configuration.depth());
        tag.putString("BiomeMode", configuration.biomeMode().name());
        // Biomes keep list order because select indexes into it. Features, structures and rules
        // are sorted so equal sets serialize identically.
        tag.put("Biomes", strings(configuration.biomes().stream().map(ResourceLocation::toString).toList()));
        tag.putString("TerrainPreset", configuration.terrainPreset().name());
        tag.put("Features", strings(configuration.features().stream().map(RealmWorldFeature::name).sorted().toList()));
        tag.put("Structures", strings(configuration.structures().stream().map(ResourceLocation::toString).sorted().toList()));
        tag.putString("TimeMode", configuration.timeMode().name());
        tag.putString("SkyMode", configuration.skyMode().name());
        tag.putBoolean("WeatherEnabled", configuration.weatherEnabled());
        tag.put("GameplayRules", strings(configuration.gameplayRules().stream().map(RealmCreationOptions.GameplayRule::name).sorted().toList()));
        return tag;
    }

    public static RealmDraftConfiguration load(CompoundTag tag) {
        // A missing key reads as 0, so it also fails this check.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported realm configuration schema");
        }
        // An unparseable biome or structure id throws from location and aborts the load.
        List<ResourceLocation> biomes = readStrings(tag, "Biomes").stream().map(RealmConfigurationCodec::location).toList();
        // The LinkedHashSet keeps the sorted order in which save wrote the structures.
        Set<ResourceLocation> structures = new LinkedHashSet<>(readStrings(tag, "Structures").stream().map(RealmConfigurationCodec::location).toList());
        // Enum valueOf throws on an unknown name, so a tag with a removed constant fails the whole
        // load. A tag saved before world types and creation modes existed loads as an ADVANCED
        // Overworld configuration.
        return new RealmDraftConfiguration(
                tag.contains("WorldDimensionType")
                        ? RealmCreationOptions.WorldDimensionType.valueOf(tag.getString("WorldDimensionType"))
                        : RealmCreationOptions.WorldDimensionType.OVERWORLD,
                RealmSizeTier.valueOf(tag.getString("SizeTier")),
                tag.getInt("Width"),
                tag.getInt("Depth"),
                RealmBiomeMode.valueOf(tag.getString("BiomeMode")),
                biomes,
                RealmTerrainPreset.valueOf(tag.getString("TerrainPreset")),
                enumSet(RealmWorldFeature.class, readStrings(tag, "Features")),
                structures,
                RealmCreationOptions.TimeMode.valueOf(tag.getString("TimeMode")),
                RealmCreationOptions.SkyMode.valueOf(tag.getString("SkyMode")),
                tag.getBoolean("WeatherEnabled"),
                enumSet(RealmCreationOptions.GameplayRule.class, readStrings(tag, "GameplayRules")),
                tag.contains("CreationMode")
                        ? RealmCreationMode.valueOf(tag.getString("CreationMode"))
                        : RealmCreationMode.ADVANCED
        );
    }

    public static String hash(RealmDraftConfiguration configuration) {
        try {
            // The result is 64 lowercase hex characters, two for each of the 32 digest bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(canonical(configuration).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * The version is part of the text, so a version bump changes every hash. Biomes keep their
     * order because order changes selection; the other collections are sorted. The world type and
     * creation mode are written only when they differ from OVERWORLD and ADVANCED, so a
     * configuration saved before they existed keeps its hash.
     */
    static String canonical(RealmDraftConfiguration configuration) {
        // Each field takes one newline-terminated line, and lists print in List.toString form such
        // as [a, b]. Two configurations share a hash exactly when this text matches.
        return "v=" + SCHEMA_VERSION + "\n"
                + (configuration.worldDimensionType() == RealmCreationOptions.WorldDimensionType.OVERWORLD
                        ? "" : "world=" + configuration.worldDimensionType() + "\n")
                + (configuration.creationMode() == RealmCreationMode.ADVANCED
                        ? "" : "mode=" + configuration.creationMode() + "\n")
                + "size=" + configuration.sizeTier() + ":" + configuration.width() + "x" + configuration.depth() + "\n"
                + "biomeMode=" + configuration.biomeMode() + "\n"
                + "biomes=" + configuration.biomes().stream().map(ResourceLocation::toString).toList() + "\n"
                + "terrain=" + configuration.terrainPreset() + "\n"
                + "features=" + configuration.features().stream().map(RealmWorldFeature::name).sorted().toList() + "\n"
                + "structures=" + sortedLocations(configuration.structures()) + "\n"
                + "time=" + configuration.timeMode() + "\n"
                + "sky=" + configuration.skyMode() + "\n"
                + "weather=" + configuration.weatherEnabled() + "\n"
                + "rules=" + configuration.gameplayRules().stream().map(RealmCreationOptions.GameplayRule::name).sorted().toList() + "\n";
    }

    /**
     * tryParse returns null instead of throwing on bad input; this converts that into an exception
     * that names the value.
     */
    private static ResourceLocation location(String value) {
        ResourceLocation location = ResourceLocation.tryParse(value);
        if (location == null) throw new IllegalArgumentException("Invalid registry identifier: " + value);
        return location;
    }

    private static List<String> sortedLocations(Collection<ResourceLocation> values) {
        return values.stream().map(ResourceLocation::toString).sorted().toList();
    }

    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.valueOf(value)));
        return list;
    }

    private static List<String> readStrings(CompoundTag tag, String key) {
        // getList returns an empty list when the key is missing or holds another element type, so
        // absent collections load as empty.
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        return IntStream.range(0, list.size()).mapToObj(list::getString).toList();
    }

    private static <E extends Enum<E>> Set<E> enumSet(Class<E> type, List<String> names) {
        EnumSet<E> values = EnumSet.noneOf(type);
        // Duplicate names collapse into one set entry. An unknown name throws from Enum.valueOf.
        names.forEach(name -> values.add(Enum.valueOf(type, name)));
        return values;
    }
}
