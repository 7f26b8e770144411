/*
 * Computes deterministic terrain heights from the seed and block coordinates alone, so any chunk
 * can ask for any column. targetSurface blends three value-noise layers of different scales with a
 * radial distance from the centre of the realm bounds. It shapes them per preset and clamps the
 * result inside the bounds, returning Integer.MIN_VALUE for void columns. noise and noise3d
 * interpolate hashed lattice values with smoothstep weights, and RealmSurfaceGenerator reuses
 * noise for its river pattern.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

/** Deterministic, chunk-independent terrain surfaces for each terrain preset. */
final class RealmTerrainShaper {
    static final int SEA_LEVEL = 63;

    private RealmTerrainShaper() {
    }

    static RealmTerrainPreset effectivePreset(RealmDraftConfiguration configuration) {
        return configuration.effectiveTerrainPreset();
    }

    /** @return the final solid surface Y, or Integer.MIN_VALUE when this column is void. */
    static int targetSurface(
            RealmTerrainPreset preset, RealmBounds bounds, long seed,
            int x, int z, int ignoredNativeSurface) {
        // The coordinates are mapped to about -1..1 across the bounds, so radius is near 0 at the
        // centre, near 1 at edge midpoints and about 1.41 at corners.
        double nx = normalized(x, bounds.minX(), bounds.maxX());
        double nz = normalized(z, bounds.minZ(), bounds.maxZ());
        double radius = Math.sqrt(nx * nx + nz * nz);
        // Three layers at scales 96, 28 and 256 use XOR-salted seeds so that they vary
        // independently.
        double broad = noise(seed, x, z, 96);
        double detail = noise(seed ^ 0x9e3779b97f4a7c15L, x, z, 28);
        double continental = noise(seed ^ 0x632be59bd9b4e019L, x, z, 256);

        // With all noise at zero this gives 71, clamped to 8 above minY and 12 below maxY.
        int normal = clamp(
                SEA_LEVEL + 8 + (int) Math.round(continental * 18D + broad * 10D + detail * 4D),
                bounds.minY() + 8, bounds.maxY() - 12);

        return switch (preset) {
            case NORMAL, CUSTOM -> normal;
            case FLAT -> SEA_LEVEL + 4;
            case AMPLIFIED -> clamp(
                    SEA_LEVEL + 18 + (int) Math.round(continental * 55D + broad * 35D + detail * 18D),
                    bounds.minY() + 8, bounds.maxY() - 12);
            // Heights rise with distance from the centre. At radius 1 the base is 58+76 = 134
            // before clamping, forming a rim around a low middle.
            case MOUNTAIN_BASIN -> clamp(
                    SEA_LEVEL - 5 + (int) Math.round(radius * radius * 76D + detail * 12D),
                    bounds.minY() + 8, bounds.maxY() - 8);
            case ENCLOSED_VALLEY -> clamp(
                    SEA_LEVEL - 1 + (int) Math.round(Math.pow(radius, 4D) * 105D + broad * 7D),
                    bounds.minY() + 8, bounds.maxY() - 8);
            case VOID -> Integer.MIN_VALUE;
            case LARGE_BIOMES -> clamp(
                    SEA_LEVEL + 10 + (int) Math.round(continental * 28D + broad * 8D + detail * 3D),
                    bounds.minY() + 8, bounds.maxY() - 12);
            // This height is 38 plus or minus 7 and is not clamped to the bounds.
            case OCEAN_WORLD -> SEA_LEVEL - 25 + (int) Math.round(broad * 7D);
            case ARCHIPELAGO -> broad + detail * 0.45D < 0.18D
                    ? Integer.MIN_VALUE
                    : clamp(SEA_LEVEL + 5 + (int) Math.round((broad + detail) * 13D),
                    bounds.minY() + 8, bounds.maxY() - 8);
            // Columns beyond radius 0.82 are void; the rest rise toward the centre, reaching about
            // 108 at radius 0.
            case CENTRAL_ISLAND -> radius > 0.82D
                    ? Integer.MIN_VALUE
                    : clamp(SEA_LEVEL + 7 + (int) Math.round((1D - radius) * 38D + broad * 8D),
                    bounds.minY() + 8, bounds.maxY() - 8);
            // The height is capped at SEA_LEVEL+18 = 81, whatever maxY is.
            case CAVERN -> clamp(SEA_LEVEL - 21 + (int) Math.round(broad * 9D + detail * 4D),
                    bounds.minY() + 8, SEA_LEVEL + 18);
            case SKY_ISLANDS -> broad + detail * 0.55D < 0.28D
                    ? Integer.MIN_VALUE
                    : clamp(SEA_LEVEL + 49 + (int) Math.round((broad + detail) * 18D),
                    SEA_LEVEL + 17, bounds.maxY() - 24);
            // Continents float around 126, never lower than 86, and are void wherever broad noise
            // is below -0.12.
            case FLOATING_CONTINENTS -> broad < -0.12D
                    ? Integer.MIN_VALUE
                    : clamp(SEA_LEVEL + 63 + (int) Math.round(broad * 25D + detail * 9D),
                    SEA_LEVEL + 23, bounds.maxY() - 24);
        };
    }

    static boolean floating(RealmTerrainPreset preset) {
        // VOID counts as floating here, so the surface generator skips rivers and beaches for it
        // as well.
        return preset == RealmTerrainPreset.CENTRAL_ISLAND
                || preset == RealmTerrainPreset.ARCHIPELAGO
                || preset == RealmTerrainPreset.SKY_ISLANDS
                || preset == RealmTerrainPreset.FLOATING_CONTINENTS
                || preset == RealmTerrainPreset.VOID;
    }

    /** Smooth deterministic value noise in the approximate range [-1, 1]. */
    static double noise(long seed, int x, int z, int scale) {
        // Example: x = 50 at scale 96 gives cell 0 and fraction 0.521, which smoothstep turns into
        // 0.531. floorDiv and floorMod keep cells continuous across negative coordinates, so x =
        // -1 lands in cell -1 at fraction 95/96.
        int x0 = Math.floorDiv(x, scale);
        int z0 = Math.floorDiv(z, scale);
        double tx = smooth((double) Math.floorMod(x, scale) / scale);
        double tz = smooth((double) Math.floorMod(z, scale) / scale);
        double a = random(seed, x0, z0);
        double b = random(seed, x0 + 1, z0);
        double c = random(seed, x0, z0 + 1);
        double d = random(seed, x0 + 1, z0 + 1);
        return lerp(lerp(a, b, tx), lerp(c, d, tx), tz);
    }

    /**
     * This is the same scheme in three dimensions, blending eight lattice corners trilinearly.
     */
    static double noise3d(long seed, int x, int y, int z, int scale) {
        int x0 = Math.floorDiv(x, scale);
        int y0 = Math.floorDiv(y, scale);
        int z0 = Math.floorDiv(z, scale);
        double tx = smooth((double) Math.floorMod(x, scale) / scale);
        double ty = smooth((double) Math.floorMod(y, scale) / scale);
        double tz = smooth((double) Math.floorMod(z, scale) / scale);
        double x00 = lerp(random(seed, x0, y0, z0), random(seed, x0 + 1, y0, z0), tx);
        double x10 = lerp(random(seed, x0, y0 + 1, z0), random(seed, x0 + 1, y0 + 1, z0), tx);
        double x01 = lerp(random(seed, x0, y0, z0 + 1), random(seed, x0 + 1, y0, z0 + 1), tx);
        double x11 = lerp(random(seed, x0, y0 + 1, z0 + 1), random(seed, x0 + 1, y0 + 1, z0 + 1), tx);
        return lerp(lerp(x00, x10, ty), lerp(x01, x11, ty), tz);
    }

    private static double normalized(int value, int minimum, int maximum) {
        double center = (minimum + maximum) * 0.5D;
        // The floor of 1 keeps the divisor positive; a one-block-wide range would otherwise give
        // 0.5.
        double radius = Math.max(1D, (maximum - minimum + 1) * 0.5D);
        return (value - center) / radius;
    }

    private static double random(long seed, int x, int z) {
        // The lattice coordinates are multiplied by large odd constants and XORed into the seed.
        // The shift-and-multiply steps then mix the bits so that neighbouring cells differ.
        long value = seed ^ (x * 7146057691288625177L) ^ (z * -7046029254386353131L);
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1), which is then stretched to [-1,
        // 1).
        return (value >>> 11) * 0x1.0p-53D * 2D - 1D;
    }

    private static double random(long seed, int x, int y, int z) {
        // The y coordinate is folded into the seed, so each layer gets its own 2D lattice.
        return random(seed ^ ((long) y * 0x94d049bb133111ebL), x, z);
    }

    private static double smooth(double value) {
        // This is smoothstep: 0, 0.5 and 1 map to themselves, and the slope is zero at both ends,
        // which hides cell seams.
        return value * value * (3D - 2D * value);
    }

    private static double lerp(double a, double b, double amount) {
        return a + (b - a) * amount;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // If minimum exceeds maximum, minimum is returned.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
