/*
 * Checks RealmDraftValidator against a fixed 4096-block cell, where only PLAINS and DESERT are
 * known biomes and only VILLAGE is a known structure, and checks that issue codes come out in rule
 * order with every broken rule listed. The store tests drive RealmDraftStore with explicit
 * revisions and explicit "now" times. They check that a stale revision is refused and that status
 * moves from EDITING to VALIDATED to SUBMITTED, falling back to EDITING on any accepted update.
 * They also check that a draft's lifetime counts from its last accepted change. The codes helpers
 * run the validator and keep only the issue codes, so the assertions compare ordered code lists.
 */
package com.cyvitro.pocketrealms.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The validator's rules and the draft store's revision, status and expiry rules the jobs rest on. */
class RealmDraftRulesTest {
    private static final ResourceLocation PLAINS = ResourceLocation.fromNamespaceAndPath("minecraft", "plains");
    private static final ResourceLocation DESERT = ResourceLocation.fromNamespaceAndPath("minecraft", "desert");
    /**
     * Absent from the biome set and not equal to VILLAGE, so it is unknown both as a biome and as
     * a structure.
     */
    private static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("minecraft", "missing");
    private static final ResourceLocation VILLAGE = ResourceLocation.fromNamespaceAndPath("minecraft", "village_plains");
    private static final RealmDraftConfiguration DEFAULTS = RealmDraftConfiguration.defaults(PLAINS);

    @Test
    void theValidatorCollectsEveryBrokenRule() {
        assertEquals(List.of(), codes(DEFAULTS));
        // The compact tier pairs with 256 x 256, so this draft is clean.
        assertEquals(List.of(), codes(DEFAULTS.withSize(RealmSizeTier.COMPACT, 256, 256)));

        // Size: chunk alignment, server limits, tier sizes and chunk-aligned origins in the 4096 cell.
        assertEquals(List.of("size.chunk_alignment", "size.chunk_origin"),
                codes(DEFAULTS.withSize(RealmSizeTier.CUSTOM, 520, 512)));
        // A zero width yields only chunk_alignment, not an origin error as well.
        assertEquals(List.of("size.chunk_alignment"), codes(DEFAULTS.withSize(RealmSizeTier.CUSTOM, 0, 512)));
        // 528 is a whole 33 chunks, yet it still yields size.chunk_origin, so origin alignment is
        // a separate check from size alignment.
        assertEquals(List.of("size.chunk_origin"), codes(DEFAULTS.withSize(RealmSizeTier.CUSTOM, 528, 528)));
        // COMPACT with 512 fails, while COMPACT with 256 passed, so each fixed tier has its own
        // size.
        assertEquals(List.of("size.tier_mismatch"), codes(DEFAULTS.withSize(RealmSizeTier.COMPACT, 512, 512)));
        RealmDraftConfiguration colossal = DEFAULTS.withSize(RealmSizeTier.COLOSSAL, 3072, 3072);
        assertEquals(List.of(), codes(colossal));
        // Margins of 512 and 528 bracket the server limit: 3072 + 2 × 512 = 4096 fits the cell,
        // and 3072 + 2 × 528 = 4128 does not.
        assertEquals(List.of(), codes(colossal, 512, 3072));
        assertEquals(List.of("size.server_limit"), codes(colossal, 528, 3072));
        // Here the margin is fine, but 3072 exceeds the 2048 maximum.
        assertEquals(List.of("size.server_limit"), codes(colossal, 256, 2048));

        // Biomes and structures must be known; one biome in single-biome mode, none repeated.
        assertEquals(List.of("biome.required", "biome.single_count"),
                codes(DEFAULTS.withBiome(RealmBiomeMode.SINGLE_BIOME, List.of())));
        // The VOID biome mode still needs at least one biome.
        assertEquals(List.of("biome.required"), codes(DEFAULTS.withBiome(RealmBiomeMode.VOID, List.of())));
        assertEquals(List.of("biome.single_count"),
                codes(DEFAULTS.withBiome(RealmBiomeMode.SINGLE_BIOME, List.of(PLAINS, DESERT))));
        // Issues follow the list entries in order: the first MISSING is unknown, and the repeated
        // MISSING is reported as a duplicate and then as unknown.
        assertEquals(List.of("biome.unknown", "biome.duplicate", "biome.unknown"),
                codes(DEFAULTS.withBiome(RealmBiomeMode.BIOME_PALETTE, List.of(PLAINS, MISSING, MISSING))));
        assertEquals(List.of("biome.duplicate"),
                codes(DEFAULTS.withBiome(RealmBiomeMode.BIOME_PALETTE, List.of(PLAINS, PLAINS))));
        assertEquals(List.of(), codes(DEFAULTS.withStructures(Set.of(VILLAGE))));
        assertEquals(List.of("structure.unknown"), codes(DEFAULTS.withStructures(Set.of(MISSING))));

        // Combinations of terrain, sky, size and weather.
        RealmDraftConfiguration voidTerrain = DEFAULTS.withTerrain(RealmTerrainPreset.VOID);
        // The default configuration has natural features, so void terrain fails without any other
        // change.
        assertEquals(List.of("terrain.void_features"), codes(voidTerrain));
        // Clearing features is not enough when a structure is still set; both raise the same
        // single code.
        assertEquals(List.of("terrain.void_features"),
                codes(voidTerrain.withFeatures(Set.of()).withStructures(Set.of(VILLAGE))));
        assertEquals(List.of(), codes(voidTerrain.withFeatures(Set.of())));
        RealmDraftConfiguration cavern = DEFAULTS.withTerrain(RealmTerrainPreset.CAVERN);
        assertEquals(List.of("terrain.cavern_sky"), codes(cavern));
        // Switching to the ENCLOSED_CAVERN sky clears cavern_sky.
        assertEquals(List.of(), codes(cavern.withEnvironment(RealmCreationOptions.TimeMode.SHARED_WITH_SERVER,
                RealmCreationOptions.SkyMode.ENCLOSED_CAVERN, true)));
        RealmDraftConfiguration amplified = DEFAULTS.withTerrain(RealmTerrainPreset.AMPLIFIED);
        assertEquals(List.of(), codes(amplified));
        // Amplified terrain is accepted at the default 512 size but refused at the compact 256.
        assertEquals(List.of("terrain.amplified_size"),
                codes(amplified.withSize(RealmSizeTier.COMPACT, 256, 256)));
        // Shared time with the overworld sky and the flag false fails; the cavern case above used
        // the same time mode with true and passed.
        assertEquals(List.of("environment.weather_cycle"), codes(DEFAULTS.withEnvironment(
                RealmCreationOptions.TimeMode.SHARED_WITH_SERVER, RealmCreationOptions.SkyMode.OVERWORLD, false)));

        // Every rule is checked, not just the first that fails.
        assertEquals(List.of("size.tier_mismatch", "biome.unknown", "structure.unknown", "terrain.void_features"),
                codes(voidTerrain.withSize(RealmSizeTier.LARGE, 512, 512)
                        .withBiome(RealmBiomeMode.SINGLE_BIOME, List.of(MISSING))
                        .withStructures(Set.of(MISSING))));
    }

    @Test
    void theStoreAcceptsOnlyTheCurrentRevisionAndSubmitsOnlyAValidatedDraft() {
        // A lifetime of zero is refused.
        assertThrows(IllegalArgumentException.class, () -> new RealmDraftStore(0L));
        RealmDraftStore store = new RealmDraftStore(100L);
        UUID owner = UUID.randomUUID();
        UUID door = UUID.randomUUID();
        // The returned draft is the live object, so later store calls change what it reports.
        RealmDraft draft = store.createOrReplace(owner, door, 0L, DEFAULTS);
        assertEquals(0L, draft.revision());
        assertEquals(RealmDraftStatus.EDITING, draft.status());
        RealmValidationResult invalid = new RealmValidationResult(
                List.of(new RealmValidationIssue("biome.required", "At least one biome identity is required.")));

        // The arguments after the door are the expected revision and the current time; an EDITING
        // draft cannot be submitted.
        assertEquals(RealmDraftOperationResult.INVALID, store.submit(owner, door, 0L, 1L));
        // Revision 1 is expected, but the draft is at 0.
        assertEquals(RealmDraftOperationResult.STALE_REVISION, store.update(owner, door, 1L, 1L, DEFAULTS));
        assertEquals(RealmDraftOperationResult.ACCEPTED, store.update(owner, door, 0L, 1L,
                DEFAULTS.withSize(RealmSizeTier.COMPACT, 256, 256)));
        // An accepted update moves the revision from 0 to 1.
        assertEquals(1L, draft.revision());
        assertEquals(RealmSizeTier.COMPACT, draft.configuration().sizeTier());
        assertEquals(RealmDraftOperationResult.STALE_REVISION, store.validate(owner, door, 0L, 2L, config -> invalid));
        // A failing validation still counts as a change: the revision moves to 2 and the result is
        // stored, but the status stays EDITING.
        assertEquals(RealmDraftOperationResult.INVALID, store.validate(owner, door, 1L, 2L, config -> invalid));
        assertEquals(2L, draft.revision());
        assertEquals(RealmDraftStatus.EDITING, draft.status());
        assertEquals(invalid, draft.validation());
        assertEquals(RealmDraftOperationResult.INVALID, store.submit(owner, door, 2L, 3L));

        // Success makes the draft VALIDATED at revision 3.
        assertEquals(RealmDraftOperationResult.ACCEPTED,
                store.validate(owner, door, 2L, 3L, config -> RealmValidationResult.success()));
        assertEquals(RealmDraftStatus.VALIDATED, draft.status());
        // An edit after validation needs a new validation.
        assertEquals(RealmDraftOperationResult.ACCEPTED, store.update(owner, door, 3L, 4L, DEFAULTS));
        assertEquals(RealmDraftStatus.EDITING, draft.status());
        assertEquals(RealmDraftOperationResult.INVALID, store.submit(owner, door, 4L, 5L));
        assertEquals(RealmDraftOperationResult.ACCEPTED,
                store.validate(owner, door, 4L, 5L, config -> RealmValidationResult.success()));
        // The draft is at 5 after the last validate, so revision 4 is stale.
        assertEquals(RealmDraftOperationResult.STALE_REVISION, store.submit(owner, door, 4L, 6L));
        assertEquals(RealmDraftOperationResult.ACCEPTED, store.submit(owner, door, 5L, 6L));
        assertEquals(RealmDraftStatus.SUBMITTED, draft.status());
        assertEquals(6L, draft.revision());

        // A submitted draft takes no change and never expires.
        assertEquals(RealmDraftOperationResult.ALREADY_SUBMITTED, store.update(owner, door, 6L, 7L, DEFAULTS));
        assertEquals(RealmDraftOperationResult.ALREADY_SUBMITTED,
                store.validate(owner, door, 6L, 7L, config -> RealmValidationResult.success()));
        assertEquals(RealmDraftOperationResult.ALREADY_SUBMITTED, store.submit(owner, door, 6L, 7L));
        // A submitted draft is never purged, even far past the 100 lifetime.
        assertEquals(0, store.purgeExpired(1_000_000L));
        assertTrue(store.get(owner, door, 1_000_000L).isPresent());
    }

    @Test
    void aDraftExpiresALifetimeAfterItsLastAcceptedChange() {
        RealmDraftStore store = new RealmDraftStore(100L);
        UUID owner = UUID.randomUUID();
        UUID door = UUID.randomUUID();
        UUID otherOwner = UUID.randomUUID();
        store.createOrReplace(owner, door, 0L, DEFAULTS);
        // The same door with two owners makes two entries, so drafts are keyed by owner and door
        // together.
        store.createOrReplace(otherOwner, door, 0L, DEFAULTS);
        assertEquals(2, store.size());
        // A refused change does not extend the lifetime; an accepted one does.
        assertEquals(RealmDraftOperationResult.STALE_REVISION, store.update(owner, door, 5L, 60L, DEFAULTS));
        // The accepted update at 60 moves the other owner's expiry to 160.
        assertEquals(RealmDraftOperationResult.ACCEPTED, store.update(otherOwner, door, 0L, 60L, DEFAULTS));
        assertTrue(store.get(owner, door, 99L).isPresent());
        // A draft created at 0 is gone at exactly 100, so expiry is inclusive of creation time
        // plus lifetime.
        assertEquals(1, store.purgeExpired(100L));
        assertFalse(store.get(owner, door, 100L).isPresent());
        assertEquals(RealmDraftOperationResult.NOT_FOUND, store.update(owner, door, 0L, 100L, DEFAULTS));
        assertTrue(store.get(otherOwner, door, 159L).isPresent());
        // Revision 1 is current here, so NOT_FOUND comes from expiry at 160 = 60 + 100; size then
        // drops to 0, so this call also removed the draft.
        assertEquals(RealmDraftOperationResult.NOT_FOUND,
                store.validate(otherOwner, door, 1L, 160L, config -> RealmValidationResult.success()));
        assertEquals(0, store.size());
    }

    /** The issue codes in the default 4096-block cell with its 256-block margin and 3072-block limits. */
    private static List<String> codes(RealmDraftConfiguration configuration) {
        // Uses a 256-block margin and a 3072-block limit.
        return codes(configuration, 256, 3072);
    }

    private static List<String> codes(RealmDraftConfiguration configuration, int margin, int maxSize) {
        // The same maxSize is passed as both size limits. Biomes are known only if they are in
        // {PLAINS, DESERT}, and structures only if they equal VILLAGE.
        return RealmDraftValidator.validate(configuration, 4096, margin, maxSize, maxSize, Set.of(PLAINS, DESERT)::contains,
                VILLAGE::equals).issues().stream().map(RealmValidationIssue::code).toList();
    }
}
