/*
 * Pairs each preset with fixed horizontal and vertical divisors, horizontal twice vertical for the
 * named ones; validate checks a requested pair against the preset.
 */
package com.cyvitro.pocketrealms.snapshot;

/** Named scale divisor presets; CUSTOM accepts any divisors in range. */
public enum MiniatureScalePreset {
    DETAILED_16_TO_1(16, 8),
    STANDARD_32_TO_1(32, 16),
    COMPACT_64_TO_1(64, 32),
    MASSIVE_128_TO_1(128, 64),
    /**
     * validate skips the match check for CUSTOM, so any pair within 1 to 256 passes; its accessors
     * still return 0.
     */
    CUSTOM(0, 0);

    private final int horizontalScale;
    private final int verticalScale;

    MiniatureScalePreset(int horizontalScale, int verticalScale) {
        this.horizontalScale = horizontalScale;
        this.verticalScale = verticalScale;
    }

    public int horizontalScale() { return horizontalScale; }
    public int verticalScale() { return verticalScale; }

    /**
     * STANDARD_32_TO_1 accepts (32, 16) but throws for (32, 32); CUSTOM accepts (32, 32) and
     * throws for (0, 16).
     */
    public void validate(int horizontal, int vertical) {
        if (this != CUSTOM && (horizontal != horizontalScale || vertical != verticalScale)) {
            throw new IllegalArgumentException("Scale divisors do not match preset " + this);
        }
        if (horizontal < 1 || horizontal > 256 || vertical < 1 || vertical > 256) {
            throw new IllegalArgumentException("Scale divisors must be between 1 and 256");
        }
    }
}
