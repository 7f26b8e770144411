/*
 * Holds every realm creation choice as one immutable value, in the same field order that the wire
 * format uses. The compact constructor rejects null options, copies each collection into an
 * unmodifiable one and caps the biome and structure counts. Each with method builds a new record
 * through that constructor, so the copy and the checks run again on every change. encode and
 * decode must write and read the fields in exactly the same order. decode checks each count
 * against a limit before reading the elements.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Complete immutable server draft state; the wire protocol uses the same shape. */
public record RealmDraftConfiguration(
        RealmCreationOptions.WorldDimensionType worldDimensionType,
        RealmSizeTier sizeTier,
        int width,
        int depth,
        RealmBiomeMode biomeMode,
        List<ResourceLocation> biomes,
        RealmTerrainPreset terrainPreset,
        Set<RealmWorldFeature> features,
        Set<ResourceLocation> structures,
        RealmCreationOptions.TimeMode timeMode,
        RealmCreationOptions.SkyMode skyMode,
        boolean weatherEnabled,
        Set<RealmCreationOptions.GameplayRule> gameplayRules,
        RealmCreationMode creationMode) {

    /**
     * These caps are shared by the constructor and decode, so a decoded draft can never exceed
     * them.
     */
    public static final int MAX_BIOMES = 4096;
    public static final int MAX_STRUCTURES = 4096;

    /**
     * Only the enum options are null-checked here. List.copyOf and Set.copyOf throw if a
     * collection or any element is null. Width and depth are not range-checked.
     */
    public RealmDraftConfiguration {
        if (worldDimensionType == null || sizeTier == null || biomeMode == null
                || terrainPreset == null || timeMode == null || skyMode == null
                || creationMode == null) {
            throw new IllegalArgumentException("Draft configuration options cannot be null");
        }
        biomes = List.copyOf(biomes);
        features = Set.copyOf(features);
        // Set.copyOf drops duplicates and has no defined iteration order. The insertion order kept
        // by decode's LinkedHashSet is therefore lost, and encode writes sets in this copy's
        // order.
        structures = Set.copyOf(structures);
        gameplayRules = Set.copyOf(gameplayRules);
        // The check runs after copying, so duplicate structures are collapsed before counting. For
        // example, 4097 entries with one repeat become 4096 and pass. Biomes is a list, so its
        // duplicates still count toward the cap.
        if (biomes.size() > MAX_BIOMES || structures.size() > MAX_STRUCTURES) {
            throw new IllegalArgumentException("Draft registry selection exceeds protocol limit");
        }
    }

    /**
     * Width and depth are fixed at 512 here and are not compared with the server size limits.
     * The world type is OVERWORLD and the creation mode ADVANCED.
     */
    public static RealmDraftConfiguration defaults(ResourceLocation defaultBiome) {
        // The defaults select seven features and eight gameplay rules. A null defaultBiome makes
        // List.of throw.
        return new RealmDraftConfiguration(
                RealmCreationOptions.WorldDimensionType.OVERWORLD,
                RealmSizeTier.STANDARD, 512, 512, RealmBiomeMode.SINGLE_BIOME,
                List.of(defaultBiome), RealmTerrainPreset.NORMAL,
                EnumSet.of(RealmWorldFeature.CAVES, RealmWorldFeature.AQUIFERS,
                        RealmWorldFeature.ORE_VEINS, RealmWorldFeature.LAKES,
                        RealmWorldFeature.RIVERS, RealmWorldFeature.BEACHES,
                        RealmWorldFeature.VEGETATION),
                Set.of(), RealmCreationOptions.TimeMode.SHARED_WITH_SERVER,
                RealmCreationOptions.SkyMode.OVERWORLD, true,
                EnumSet.of(RealmCreationOptions.GameplayRule.HOSTILE_MOB_SPAWNING,
                        RealmCreationOptions.GameplayRule.PASSIVE_MOB_SPAWNING,
                        RealmCreationOptions.GameplayRule.FALL_DAMAGE,
                        RealmCreationOptions.GameplayRule.HUNGER,
                        RealmCreationOptions.GameplayRule.CROP_GROWTH,
                        RealmCreationOptions.GameplayRule.RANDOM_TICKS,
                        RealmCreationOptions.GameplayRule.DAYLIGHT_CYCLE,
                        RealmCreationOptions.GameplayRule.WEATHER_CYCLE),
                RealmCreationMode.ADVANCED);
    }

    /**
     * Every with method copies all other components unchanged, so adding a record component means
     * updating each of them.
     */
    public RealmDraftConfiguration withWorldDimensionType(
            RealmCreationOptions.WorldDimensionType type) {
        return new RealmDraftConfiguration(type, sizeTier, width, depth, biomeMode, biomes,
                terrainPreset, features, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withCreationMode(RealmCreationMode mode) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, terrainPreset, features, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, mode);
    }

    /**
     * The tier and dimensions are stored as given. Nothing here checks that they agree with each
     * other or with the server limits.
     */
    public RealmDraftConfiguration withSize(RealmSizeTier tier, int newWidth, int newDepth) {
        return new RealmDraftConfiguration(worldDimensionType, tier, newWidth, newDepth, biomeMode,
                biomes, terrainPreset, features, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    /**
     * The mode and biome list are replaced together. The new list is still subject to the
     * MAX_BIOMES check in the constructor.
     */
    public RealmDraftConfiguration withBiome(RealmBiomeMode mode, List<ResourceLocation> selected) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, mode,
                selected, terrainPreset, features, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withTerrain(RealmTerrainPreset preset) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, preset, features, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withFeatures(Set<RealmWorldFeature> selected) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, terrainPreset, selected, structures, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withStructures(Set<ResourceLocation> selected) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, terrainPreset, features, selected, timeMode, skyMode, weatherEnabled,
                gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withEnvironment(RealmCreationOptions.TimeMode selectedTime,
                                                   RealmCreationOptions.SkyMode selectedSky,
                                                   boolean selectedWeather) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, terrainPreset, features, structures, selectedTime, selectedSky,
                selectedWeather, gameplayRules, creationMode);
    }

    public RealmDraftConfiguration withGameplayRules(
            Set<RealmCreationOptions.GameplayRule> selected) {
        return new RealmDraftConfiguration(worldDimensionType, sizeTier, width, depth, biomeMode,
                biomes, terrainPreset, features, structures, timeMode, skyMode, weatherEnabled,
                selected, creationMode);
    }

    /**
     * writeEnum writes each enum's ordinal, so reordering any of these enum constants changes what
     * older encoded data means.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeEnum(worldDimensionType);
        buffer.writeEnum(sizeTier);
        buffer.writeVarInt(width);
        buffer.writeVarInt(depth);
        buffer.writeEnum(biomeMode);
        buffer.writeCollection(biomes, FriendlyByteBuf::writeResourceLocation);
        buffer.writeEnum(terrainPreset);
        buffer.writeCollection(features, FriendlyByteBuf::writeEnum);
        buffer.writeCollection(structures, FriendlyByteBuf::writeResourceLocation);
        buffer.writeEnum(timeMode);
        buffer.writeEnum(skyMode);
        buffer.writeBoolean(weatherEnabled);
        buffer.writeCollection(gameplayRules, FriendlyByteBuf::writeEnum);
        buffer.writeEnum(creationMode);
    }

    /**
     * Reads the fields in the same order that encode writes them. The final constructor call
     * re-runs the null checks, copies and caps.
     */
    public static RealmDraftConfiguration decode(FriendlyByteBuf buffer) {
        RealmCreationOptions.WorldDimensionType type =
                buffer.readEnum(RealmCreationOptions.WorldDimensionType.class);
        RealmSizeTier tier = buffer.readEnum(RealmSizeTier.class);
        int draftWidth = buffer.readVarInt();
        int draftDepth = buffer.readVarInt();
        RealmBiomeMode biomeMode = buffer.readEnum(RealmBiomeMode.class);
        // Caps the count before allocating, so a huge count is rejected without reading any
        // element.
        List<ResourceLocation> biomes = readLocations(buffer, MAX_BIOMES, "biomes");
        RealmTerrainPreset terrain = buffer.readEnum(RealmTerrainPreset.class);
        // The limit is the number of constants. Duplicates in the stream collapse in the set, so
        // at most that many distinct values survive.
        Set<RealmWorldFeature> features = readEnums(buffer, RealmWorldFeature.class,
                RealmWorldFeature.values().length, "features");
        // Structures pass through a LinkedHashSet, which drops duplicates before the constructor's
        // own copy.
        Set<ResourceLocation> structures = new LinkedHashSet<>(
                readLocations(buffer, MAX_STRUCTURES, "structures"));
        RealmCreationOptions.TimeMode time = buffer.readEnum(RealmCreationOptions.TimeMode.class);
        RealmCreationOptions.SkyMode sky = buffer.readEnum(RealmCreationOptions.SkyMode.class);
        boolean weather = buffer.readBoolean();
        Set<RealmCreationOptions.GameplayRule> rules = readEnums(buffer,
                RealmCreationOptions.GameplayRule.class,
                RealmCreationOptions.GameplayRule.values().length, "gameplay rules");
        RealmCreationMode mode = buffer.readEnum(RealmCreationMode.class);
        return new RealmDraftConfiguration(type, tier, draftWidth, draftDepth, biomeMode, biomes,
                terrain, features, structures, time, sky, weather, rules, mode);
    }

    private static List<ResourceLocation> readLocations(FriendlyByteBuf buffer, int maximum, String name) {
        // A varint can decode to a negative number, and requireLimit rejects that case as well.
        int count = buffer.readVarInt();
        requireLimit(count, maximum, name);
        // Allocating with count is safe here because requireLimit has already capped it at the
        // maximum.
        List<ResourceLocation> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(buffer.readResourceLocation());
        return values;
    }

    private static <E extends Enum<E>> Set<E> readEnums(FriendlyByteBuf buffer, Class<E> type,
                                                         int maximum, String name) {
        int count = buffer.readVarInt();
        requireLimit(count, maximum, name);
        Set<E> values = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) values.add(buffer.readEnum(type));
        return values;
    }

    /**
     * Negative counts fail too, with the same "Too many selected" message.
     */
    private static void requireLimit(int size, int maximum, String name) {
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Too many selected " + name);
        }
    }
}
