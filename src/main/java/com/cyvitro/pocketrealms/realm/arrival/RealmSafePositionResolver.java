package com.cyvitro.pocketrealms.realm.arrival;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds where an arriving entity stands in a realm. The result depends only on the blocks inside
 * the bounds, so the same terrain always gives the same position.
 */
public final class RealmSafePositionResolver
{
    /**
     * Half the width of the 11x11 arrival platform that RealmArrivalBuilder lays around the
     * position.
     */
    private static final int PLATFORM_RADIUS = 5;
    /**
     * RealmArrivalBuilder clears this many blocks above the floor, starting at the standing
     * position.
     */
    private static final int HEADROOM = 4;
    /**
     * Used when the terrain gives no height: one above the sea level of 63 that realm terrain is
     * shaped around.
     */
    private static final int FALLBACK_Y = 64;

    private RealmSafePositionResolver()
    {
    }

    /**
     * Starts at the centre of the bounds, moved inwards so the platform fits. Where the terrain is
     * open to the top of the realm, the position stands on the surface, above any fluid in the
     * platform's footprint and high enough that nothing in the footprint rises above the cleared
     * headroom. Where a bedrock ceiling covers the centre (cavern terrain, the Nether), the highest
     * supported, dry and clear spot under the ceiling is used instead, so the ceiling stays
     * intact.
     */
    public static BlockPos resolve(ServerLevel level, RealmBounds bounds)
    {
        int x = clamp(Math.floorDiv(bounds.minX() + bounds.maxX(), 2),
                bounds.minX() + PLATFORM_RADIUS, bounds.maxX() - PLATFORM_RADIUS);
        int z = clamp(Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2),
                bounds.minZ() + PLATFORM_RADIUS, bounds.maxZ() - PLATFORM_RADIUS);
        // The floor one below the position and the headroom above it must stay inside the bounds.
        int lowestY = bounds.minY() + 1;
        int highestY = bounds.maxY() - (HEADROOM - 1);

        int centreTop = top(level, x, z, bounds);
        if (centreTop != Integer.MIN_VALUE
                && level.getBlockState(new BlockPos(x, centreTop, z)).is(Blocks.BEDROCK))
        {
            return enclosed(level, x, z, centreTop, lowestY, highestY);
        }

        // Void columns give no height. The surface is the highest of: just above the centre
        // column, low enough under the cleared headroom for every footprint column, and just
        // above every footprint column that ends in fluid.
        int y = centreTop == Integer.MIN_VALUE ? FALLBACK_Y : centreTop + 1;
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++)
        {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++)
            {
                int columnTop = top(level, x + dx, z + dz, bounds);
                if (columnTop == Integer.MIN_VALUE)
                {
                    continue;
                }
                y = Math.max(y, columnTop - (HEADROOM - 1));
                if (!level.getBlockState(new BlockPos(x + dx, columnTop, z + dz)).getFluidState().isEmpty())
                {
                    y = Math.max(y, columnTop + 1);
                }
            }
        }
        // Terrain reaching the top of the realm leaves no room above it, so the arrival goes
        // beneath it as under a ceiling.
        if (y > highestY)
        {
            return enclosed(level, x, z, bounds.maxY() + 1, lowestY, highestY);
        }
        return new BlockPos(x, Math.max(y, lowestY), z);
    }

    /**
     * True when the block below is sturdy on top and the feet and head blocks have nothing to
     * collide with and hold no fluid.
     */
    public static boolean isSafe(ServerLevel level, BlockPos position)
    {
        BlockPos head = position.above();
        BlockPos below = position.below();
        return level.getBlockState(position).getCollisionShape(level, position).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && level.getBlockState(position).getFluidState().isEmpty()
                && level.getBlockState(head).getFluidState().isEmpty()
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Scans down from below the ceiling so that the cleared headroom never reaches it. Falls back
     * to a fixed height, where the builder carves the arrival out of the rock.
     */
    private static BlockPos enclosed(ServerLevel level, int x, int z, int ceilingY, int lowestY, int highestY)
    {
        for (int y = Math.min(ceilingY - HEADROOM, highestY); y >= lowestY; y--)
        {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isSafe(level, candidate) && dryFootprint(level, candidate))
            {
                return candidate;
            }
        }
        return new BlockPos(x, clamp(FALLBACK_Y, lowestY, highestY), z);
    }

    /**
     * No fluid anywhere in the space the builder clears, which removing blocks would leave in
     * place.
     */
    private static boolean dryFootprint(ServerLevel level, BlockPos position)
    {
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++)
        {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++)
            {
                for (int dy = 0; dy < HEADROOM; dy++)
                {
                    BlockState state = level.getBlockState(position.offset(dx, dy, dz));
                    if (!state.getFluidState().isEmpty())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The highest non-air block of the column inside the bounds, or Integer.MIN_VALUE when the
     * column is empty.
     */
    private static int top(ServerLevel level, int x, int z, RealmBounds bounds)
    {
        for (int y = bounds.maxY(); y >= bounds.minY(); y--)
        {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir())
            {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Applies the lower limit last, so bounds too small for the platform still give a position
     * inside them at the low side.
     */
    private static int clamp(int value, int minimum, int maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
