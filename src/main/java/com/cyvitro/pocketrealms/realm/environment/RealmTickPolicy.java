package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationMode;

/**
 * Pure decisions with no world access, separated from the world-reading code in RealmTickRules.
 */
final class RealmTickPolicy {
    /**
     * BASIC follows the source rate, with negatives clamped to 0. Custom is 0 when disabled.
     * Examples: BASIC with source -2 gives 0; custom enabled with source 0 gives 3.
     */
    static int rate(RealmCreationMode mode, int sourceRate, boolean enabled) {
        if (mode == RealmCreationMode.BASIC) {
            return Math.max(0, sourceRate);
        }
        // Custom realms with random ticks enabled fall back to a speed of 3 when the source has none.
        return enabled ? sourceRate > 0 ? sourceRate : 3 : 0;
    }

    /**
     * At or above the sampled rate, every sample is accepted. Below it, a draw in [0, sampled)
     * accepts with chance desired/sampled. Example: desired 3, sampled 10 gives 30%.
     */
    static boolean accept(int desired, int sampled, int draw) {
        return desired > 0 && sampled > 0 && (desired >= sampled || draw < desired);
    }

    // Chunks only partly inside a realm are sampled at the higher rate; per-block acceptance thins it out.
    static int sampleRate(int vanilla, int desired, boolean fullyInside) {
        // For fully inside chunks the sample rate equals desired, so every sample is accepted.
        return fullyInside ? desired : Math.max(vanilla, desired);
    }

    /**
     * BASIC realms copy the source level's fire rule, while custom realms use the player's
     * selection.
     */
    static boolean fire(RealmCreationMode mode, boolean source, boolean selected) {
        return mode == RealmCreationMode.BASIC ? source : selected;
    }

    /**
     * BASIC realms always let leaves tick.
     */
    static boolean leaves(RealmCreationMode mode, boolean selected) {
        return mode == RealmCreationMode.BASIC || selected;
    }

    private RealmTickPolicy() {}
}
