/*
 * Gives static geometry checks between a realm's inclusive block bounds and block positions,
 * entity points and entity boxes. It also clamps points or entity positions back into those
 * bounds. Block coordinates count whole blocks, so the far edge of a block-bounded region sits at
 * max + 1 in world units.
 */
package com.cyvitro.pocketrealms.realm.boundary;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RealmBoundaryMath
{
    /**
     * Inset that keeps clamped positions just inside the outer faces instead of on them.
     */
    private static final double ENTITY_EPSILON = 0.01D;

    public static boolean contains(RealmBounds bounds, BlockPos position)
    {
        return bounds.contains(position.getX(), position.getY(), position.getZ());
    }

    public static boolean contains(RealmBounds bounds, Vec3 position)
    {
        // The test is half-open because the block at max spans to max + 1. With maxX = 10, x =
        // 10.9 is inside and x = 11.0 is not.
        return position.x >= bounds.minX() && position.x < bounds.maxX() + 1.0D
                && position.y >= bounds.minY() && position.y < bounds.maxY() + 1.0D
                && position.z >= bounds.minZ() && position.z < bounds.maxZ() + 1.0D;
    }

    public static boolean contains(RealmBounds bounds, AABB box)
    {
        // Box edges may touch the outer faces because the comparison here is inclusive.
        return box.minX >= bounds.minX() && box.maxX <= bounds.maxX() + 1.0D
                && box.minY >= bounds.minY() && box.maxY <= bounds.maxY() + 1.0D
                && box.minZ >= bounds.minZ() && box.maxZ <= bounds.maxZ() + 1.0D;
    }

    public static boolean moveStaysInside(RealmBounds bounds, BlockPos source, BlockPos destination)
    {
        return contains(bounds, source) && contains(bounds, destination);
    }

    public static Vec3 clampInside(RealmBounds bounds, Vec3 position)
    {
        return new Vec3(
                clamp(position.x, bounds.minX() + ENTITY_EPSILON, bounds.maxX() + 1.0D - ENTITY_EPSILON),
                clamp(position.y, bounds.minY(), bounds.maxY() + 1.0D - ENTITY_EPSILON),
                clamp(position.z, bounds.minZ() + ENTITY_EPSILON, bounds.maxZ() + 1.0D - ENTITY_EPSILON));
    }

    public static Vec3 clampEntityInside(RealmBounds bounds, Vec3 position, AABB box)
    {
        // Shift the allowed range by the box's offset from the entity position so the whole box stays inside.
        double minX = bounds.minX() + ENTITY_EPSILON - (box.minX - position.x);
        double maxX = bounds.maxX() + 1.0D - ENTITY_EPSILON - (box.maxX - position.x);
        double minY = bounds.minY() - (box.minY - position.y);
        double maxY = bounds.maxY() + 1.0D - ENTITY_EPSILON - (box.maxY - position.y);
        double minZ = bounds.minZ() + ENTITY_EPSILON - (box.minZ - position.z);
        double maxZ = bounds.maxZ() + 1.0D - ENTITY_EPSILON - (box.maxZ - position.z);
        return new Vec3(
                clampOrCenter(position.x, minX, maxX),
                clampOrCenter(position.y, minY, maxY),
                clampOrCenter(position.z, minZ, maxZ));
    }

    public static boolean hasGrowthClearance(RealmBounds bounds, BlockPos origin,
            int horizontalRadius, int below, int above)
    {
        // Only the two opposite corners of the clearance box are tested, radius out on X and Z,
        // below down and above up from the origin.
        return bounds.contains(origin.getX() - horizontalRadius, origin.getY() - below,
                origin.getZ() - horizontalRadius)
                && bounds.contains(origin.getX() + horizontalRadius, origin.getY() + above,
                origin.getZ() + horizontalRadius);
    }

    private static double clamp(double value, double minimum, double maximum)
    {
        // The value is first capped at maximum and then raised to minimum.
        return Math.max(minimum, Math.min(maximum, value));
    }

    // Falls back to the midpoint when the range is empty (box larger than the bounds).
    private static double clampOrCenter(double value, double minimum, double maximum)
    {
        // Example: a box 2 wide in bounds 1 block wide gives an empty range, so the midpoint of
        // the two limits is used.
        return minimum <= maximum ? clamp(value, minimum, maximum) : (minimum + maximum) * 0.5D;
    }

    private RealmBoundaryMath()
    {
    }
}
