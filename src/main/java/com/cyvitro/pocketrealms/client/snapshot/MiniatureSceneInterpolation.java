package com.cyvitro.pocketrealms.client.snapshot;

/** Pure helpers that glide miniature entities between two received live scenes. */
public final class MiniatureSceneInterpolation {
    /**
     * Milliseconds per game tick at 20 ticks per second.
     */
    private static final long MILLIS_PER_TICK = 50L;
    /**
     * A move longer than 8 cells between two scenes is a teleport, not walking; it is shown as a
     * jump. Compared squared: 8 * 8 = 64.
     */
    private static final double SNAP_DISTANCE_SQUARED = 8.0 * 8.0;

    /**
     * True when the move from the previous to the current position is too far to glide, or a
     * coordinate is not finite. Example: a move of 3 cells glides, one of 20 cells snaps.
     */
    public static boolean shouldSnap(double previousX, double previousY, double previousZ,
            double currentX, double currentY, double currentZ) {
        double dx = currentX - previousX;
        double dy = currentY - previousY;
        double dz = currentZ - previousZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // The negated test also snaps when the distance is NaN or infinite.
        return !(distanceSquared <= SNAP_DISTANCE_SQUARED);
    }

    /**
     * Time to glide from one scene to the next: the ticks between them at 50 ms each, at least 1
     * ms. Example: game times 100 and 105 give 250 ms; an equal or older game time gives 1.
     */
    public static long durationMillis(long previousGameTime, long gameTime) {
        long ticks = gameTime - previousGameTime;
        if (ticks <= 0L) return 1L;
        // Saturates instead of overflowing for absurd gaps.
        if (ticks > Long.MAX_VALUE / MILLIS_PER_TICK) return Long.MAX_VALUE;
        return ticks * MILLIS_PER_TICK;
    }

    /**
     * Fraction of the glide done at now, clamped to 0..1. Example: received at 1000, now 1125,
     * duration 250 gives 0.5. A duration of 0 or less counts as done.
     */
    public static float progress(long receivedAtMillis, long nowMillis, long durationMillis) {
        if (durationMillis <= 0L) return 1.0F;
        double fraction = (double) (nowMillis - receivedAtMillis) / durationMillis;
        if (fraction <= 0.0) return 0.0F;
        if (fraction >= 1.0) return 1.0F;
        return (float) fraction;
    }

    public static double lerp(double start, double end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Interpolates an angle in degrees the shorter way round. Example: from 350 to 10 at 0.5 gives
     * 360 (the same facing as 0), not 180.
     */
    public static float lerpDegrees(float start, float end, float progress) {
        float delta = (end - start) % 360.0F;
        if (delta >= 180.0F) delta -= 360.0F;
        if (delta < -180.0F) delta += 360.0F;
        return start + delta * progress;
    }

    private MiniatureSceneInterpolation() {}
}
