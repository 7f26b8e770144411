/*
 * Models the vertical plane through the middle of a door's lower block, with the door's facing as
 * its normal, and tests whether a movement segment passes through that plane inside the doorway.
 * signedDistance projects a point onto the facing. segmentCrosses finds where that projection
 * changes sign and checks the width and height at the hit point. movedTowardPositiveSide gives the
 * direction of travel, and exitPosition places a point just over a block away on a chosen side.
 */
package com.cyvitro.pocketrealms.travel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Immutable geometry derived from authoritative door facing at the crossing moment. */
public final class DoorThreshold {
    /**
     * Lateral tolerance from the centre line. It is wider than half a block (0.5), so a crossing
     * just beside the door edge still counts.
     */
    private static final double HALF_WIDTH = 0.72D;
    /**
     * Segments whose end distances differ by less than this count as parallel to the plane and
     * never cross, which also keeps the division in segmentCrosses away from near-zero.
     */
    private static final double PLANE_EPSILON = 1.0E-6D;

    private final BlockPos lowerPosition;
    private final Direction facing;
    private final Vec3 center;

    public DoorThreshold(BlockPos lowerPosition, Direction facing) {
        // A vertical facing would give the plane a vertical normal, and the horizontal projection
        // below depends on a horizontal one.
        if (lowerPosition == null || facing == null || facing.getAxis().isVertical())
            throw new IllegalArgumentException("A doorway requires a lower position and horizontal facing");
        this.lowerPosition = lowerPosition.immutable();
        this.facing = facing;
        // The centre sits at the floor of the lower block, but its y is ignored by signedDistance
        // and is used only to measure lateral offset and height.
        this.center = new Vec3(lowerPosition.getX() + 0.5D, lowerPosition.getY(), lowerPosition.getZ() + 0.5D);
    }

    /** Signed distance in authoritative facing units; the sign distinguishes opposing travel directions. */
    public double signedDistance(Vec3 point) {
        Vec3 offset = point.subtract(center);
        // Example: facing east (step 1, 0) with the centre at x 10.5; a point at x 11.2 gives 0.7,
        // and a point at x 9.9 gives -0.6.
        return offset.x * facing.getStepX() + offset.z * facing.getStepZ();
    }

    public boolean segmentCrosses(Vec3 previous, Vec3 current) {
        double before = signedDistance(previous);
        double after = signedDistance(current);
        // When both ends have the same sign, the segment stays on one side. A product of exactly
        // zero, with one end on the plane, still passes to the checks below.
        if (Math.abs(before - after) < PLANE_EPSILON || before * after > 0.0D) return false;
        // Example: before -0.3 and after 0.2 give 0.3 / 0.5 = 0.6, so the hit lies 60% of the way
        // from previous to current.
        double fraction = before / (before - after);
        if (fraction < 0.0D || fraction > 1.0D) return false;
        Vec3 intersection = previous.lerp(current, fraction);
        // Width is measured along the horizontal axis perpendicular to the facing: z for an
        // east/west door and x for a north/south door.
        double lateral = facing.getAxis() == Direction.Axis.X
                ? Math.abs(intersection.z - center.z) : Math.abs(intersection.x - center.x);
        // The height window runs from 0.10 below the lower block to 2.05 above it, covering both
        // door halves plus a small margin.
        return lateral <= HALF_WIDTH
                && intersection.y >= lowerPosition.getY() - 0.10D
                && intersection.y <= lowerPosition.getY() + 2.05D;
    }

    /** Deterministic offset outside either side of the doorway plane. */
    public Vec3 exitPosition(boolean positiveSide) {
        // The point lies 1.05 blocks from the plane along the facing and 0.01 above the floor, so
        // a player placed there starts clear of the plane.
        double distance = positiveSide ? 1.05D : -1.05D;
        return new Vec3(center.x + facing.getStepX() * distance,
                lowerPosition.getY() + 0.01D,
                center.z + facing.getStepZ() * distance);
    }

    public boolean movedTowardPositiveSide(Vec3 previous, Vec3 current) {
        // Equal distances return false, so a segment parallel to the plane counts as moving toward
        // the negative side.
        return signedDistance(current) > signedDistance(previous);
    }
}
