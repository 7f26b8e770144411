/*
 * Defines the server-side Forge config spec for Pocket Realms. One builder walks through the
 * sections realms, nesting, jobs, creation, operations and compatibility, and each push is paired
 * with a pop so every key lands under its own TOML path. Each public handle is assigned exactly
 * once in the static initializer. SPEC is built last, so it covers every handle defined before it.
 * Each defineInRange bound is checked only against that value's own range, never against another
 * setting.
 */
package com.cyvitro.pocketrealms.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-enforced Pocket Realms allocation and resource limits.
 */
public final class PocketRealmsServerConfig {
    /**
     * Built once in the static block below; the value handles below only read through this spec
     * after it is registered.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue MAX_REALMS_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue CELL_SIZE;
    public static final ForgeConfigSpec.IntValue CELL_MARGIN;
    public static final ForgeConfigSpec.IntValue MAXIMUM_REALM_WIDTH;
    public static final ForgeConfigSpec.IntValue MAXIMUM_REALM_DEPTH;
    public static final ForgeConfigSpec.BooleanValue ALLOW_NESTED_REALMS;
    public static final ForgeConfigSpec.IntValue MAXIMUM_NESTING_DEPTH;
    public static final ForgeConfigSpec.IntValue MAXIMUM_GENERATION_JOBS;
    public static final ForgeConfigSpec.IntValue GENERATION_CHUNKS_PER_TICK;
    public static final ForgeConfigSpec.BooleanValue FULL_PREGENERATE_REALMS;
    public static final ForgeConfigSpec.IntValue GENERATION_MILLIS_PER_TICK;
    public static final ForgeConfigSpec.IntValue MAXIMUM_SNAPSHOT_JOBS;
    public static final ForgeConfigSpec.IntValue SNAPSHOT_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue MAXIMUM_SNAPSHOT_CELLS;
    public static final ForgeConfigSpec.IntValue SNAPSHOT_SAMPLES_PER_CELL;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AUDIT_LOG;
    public static final ForgeConfigSpec.IntValue DRAFT_EXPIRATION_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DEATH_RULE_OVERRIDE_MODS;

    static {
        // A single builder serves every section. An unbalanced push or pop would file the later
        // keys under the wrong path.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Pocket realm ownership and allocation limits.").push("realms");
        // The floor of 0 lets a server forbid realm ownership entirely, while the default allows
        // 8.
        MAX_REALMS_PER_PLAYER = builder.comment(
                "Maximum number of non-deleted realms owned by one player.")
                .defineInRange("maxRealmsPerPlayer", 8, 0, 1024);
        // With the defaults, a 3072-block realm plus a 256-block margin on each side gives 3072 +
        // 2 × 256 = 3584. That fits inside the 4096 cell, but neither range enforces this
        // relation.
        CELL_SIZE = builder.comment(
                "Width and depth of every allocation cell, in blocks. Requires a restart to change safely.")
                .defineInRange("cellSize", 4096, 512, 1_048_576);
        CELL_MARGIN = builder.comment(
                "Protected horizontal margin on each side of a realm.")
                .defineInRange("cellMargin", 256, 16, 16_384);
        // Width and depth carry no comment text, so the generated file shows only their range and
        // default.
        MAXIMUM_REALM_WIDTH = builder.defineInRange("maximumRealmWidth", 3072, 16, 1_048_576);
        MAXIMUM_REALM_DEPTH = builder.defineInRange("maximumRealmDepth", 3072, 16, 1_048_576);
        builder.pop();

        builder.comment("Nested realm travel limits.").push("nesting");
        ALLOW_NESTED_REALMS = builder.define("allowNestedRealms", true);
        // A floor of 0 is allowed here, while the separate boolean above can switch nesting off.
        MAXIMUM_NESTING_DEPTH = builder.defineInRange("maximumNestingDepth", 8, 0, 64);
        builder.pop();

        // Every job count below has a floor of 1, so neither generation nor snapshot work can be
        // configured down to zero jobs.
        builder.comment("Incremental job budgets. Heavy work must remain bounded per server tick.").push("jobs");
        MAXIMUM_GENERATION_JOBS = builder.defineInRange("maximumGenerationJobs", 1, 1, 64);
        GENERATION_CHUNKS_PER_TICK = builder.defineInRange("generationChunksPerTick", 2, 1, 1024);
        FULL_PREGENERATE_REALMS = builder.comment(
                "Generate every finite realm chunk before the Phase 6 finalization handoff.")
                .define("fullPregenerateRealms", true);
        // This is a wall-clock budget in milliseconds, kept alongside the chunk count above. The
        // range caps it at 1000 ms per tick.
        GENERATION_MILLIS_PER_TICK = builder.comment(
                "Soft wall-clock budget for realm generation work per server tick.")
                .defineInRange("generationMillisPerTick", 25, 1, 1000);
        MAXIMUM_SNAPSHOT_JOBS = builder.defineInRange("maximumSnapshotJobs", 2, 1, 64);
        SNAPSHOT_BLOCKS_PER_TICK = builder.defineInRange("snapshotBlocksPerTick", 8192, 1, 16_777_216);
        // The default of 1,048,576 sits at a quarter of the 4,194,304 upper bound.
        MAXIMUM_SNAPSHOT_CELLS = builder.comment(
                "Maximum palette-compressed model cells in one miniature display. Exact Realm Core captures may exceed a legacy lower value because reducing them would lose blocks.")
                .defineInRange("maximumSnapshotCells", 1_048_576, 1, 4_194_304);
        SNAPSHOT_SAMPLES_PER_CELL = builder.comment(
                "Maximum deterministic world samples used to classify one model cell.")
                .defineInRange("snapshotSamplesPerCell", 4096, 1, 262_144);
        builder.pop();

        builder.comment("Server-authoritative creation draft behavior.").push("creation");
        // The value is in seconds, from 30 up to 86,400 (one day), with a default of 900.
        DRAFT_EXPIRATION_SECONDS = builder.defineInRange("draftExpirationSeconds", 900, 30, 86_400);
        builder.pop();

        // This section is pushed without a section comment, unlike the others.
        builder.push("operations");
        ENABLE_AUDIT_LOG = builder.comment(
                "Record consequential realm operations in the persistent audit log.")
                .define("enableAuditLog", true);
        builder.pop();

        // The list may be empty, and an element passes the validator only if it is a String. The
        // default holds a single mod id.
        builder.comment("Compatibility with other mods.").push("compatibility");
        // A realm's keep-inventory rule is not applied while any of these mods is loaded.
        DEATH_RULE_OVERRIDE_MODS = builder.comment(
                "Mod ids of death-management mods whose death handling takes precedence over a realm's keep-inventory rule.")
                .defineListAllowEmpty("deathRuleOverrideMods", List.of("gravestone"), value -> value instanceof String);
        builder.pop();

        // The spec is built only after every define call, so each handle above belongs to it.
        SPEC = builder.build();
    }

    /**
     * Prevents instances, since the class holds only static handles.
     */
    private PocketRealmsServerConfig() {
    }
}
