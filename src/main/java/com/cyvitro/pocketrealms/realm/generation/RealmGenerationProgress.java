/*
 * Immutable snapshot of a transaction's stage and chunk counts, checked against the same progress
 * rules as the transaction, with a null failure turned into an empty string.
 */
package com.cyvitro.pocketrealms.realm.generation;

public record RealmGenerationProgress(
        RealmGenerationStage stage,
        int completedChunks,
        int totalChunks,
        String failure) {

    public RealmGenerationProgress {
        if (stage == null) throw new IllegalArgumentException("Generation stage is required");
        if (completedChunks < 0 || totalChunks < 0 || completedChunks > totalChunks) {
            throw new IllegalArgumentException("Invalid chunk progress");
        }
        failure = failure == null ? "" : failure;
    }

    public int percentage() {
        if (stage == RealmGenerationStage.COMPLETE) return 100;
        if (totalChunks == 0) return 0;
        // Only COMPLETE reports 100; otherwise long arithmetic avoids overflow and the result is
        // capped at 99, so 9 of 9 gives 99 and 5 of 12 gives 41.
        return Math.min(99, (int) (completedChunks * 100L / totalChunks));
    }
}
