/*
 * Computes the integer block boxes and counts a miniature snapshot is built from: a chunk-aligned
 * capture region around a core or floor point, its split into fixed-size cells, the sampling
 * stride inside one cell, and the boxes reserved in front of or above a projector. Cell counts,
 * strides and cell boxes all come from the same rounded-up division, so cellCountX/Y/Z,
 * checkedCellCount and cellBounds agree on how many cells exist and where each one lies.
 * tabletopLayout separately scales cell counts down to fit a fixed tabletop size. All methods are
 * static and share no mutable state.
 */
package com.cyvitro.pocketrealms.snapshot;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class SnapshotGeometry {
    /**
     * Odd, so the capture is centred on the core's chunk with three chunks on each side.
     */
    public static final int CAPTURE_CHUNK_DIAMETER = 7;
    public static final int CAPTURE_HORIZONTAL_BLOCKS = CAPTURE_CHUNK_DIAMETER * 16;
    public static final int BLOCKS_BELOW_SURFACE = 10;
    /**
     * Upper limits for the scaled miniature; tabletopLayout picks one scale so that no axis
     * exceeds them.
     */
    public static final double TABLETOP_MAX_WIDTH = 2.875D;
    public static final double TABLETOP_MAX_DEPTH = 2.875D;
    public static final double TABLETOP_MAX_HEIGHT = 3.0D;

    private SnapshotGeometry() {
    }

    /**
     * Example: a core at x = -5 lies in chunk floorDiv(-5, 16) = -1, so X covers chunks -4 to 2,
     * which is blocks -64 to 47. With terrain at 64 and a build floor of -64, the box starts at Y
     * 54 and runs to maximumBuildHeight - 1.
     */
    public static RealmBounds coreCaptureBounds(final BlockPos coreBase, final int localTerrainHeight,
            final int minimumBuildHeight, final int maximumBuildHeight) {
        if (coreBase == null || minimumBuildHeight >= maximumBuildHeight) {
            throw new IllegalArgumentException("Invalid core capture context");
        }
        // floorDiv rather than / so that negative coordinates map to the chunk that contains them.
        final int centerChunkX = Math.floorDiv(coreBase.getX(), 16);
        final int centerChunkZ = Math.floorDiv(coreBase.getZ(), 16);
        final int startChunkX = centerChunkX - CAPTURE_CHUNK_DIAMETER / 2;
        final int startChunkZ = centerChunkZ - CAPTURE_CHUNK_DIAMETER / 2;
        final int minX = startChunkX * 16;
        final int minZ = startChunkZ * 16;
        // Starts ten blocks under the surface but never below the world's build floor.
        final int minY = Math.max(minimumBuildHeight, localTerrainHeight - BLOCKS_BELOW_SURFACE);
        return new RealmBounds(minX, minY, minZ,
                minX + CAPTURE_HORIZONTAL_BLOCKS - 1,
                maximumBuildHeight - 1,
                minZ + CAPTURE_HORIZONTAL_BLOCKS - 1);
    }

    /**
     * Like coreCaptureBounds, but with a caller-chosen diameter and an explicit Y range; exact
     * arithmetic turns any int overflow into an ArithmeticException. Example: floorX = 20 with
     * diameter 3 gives chunk 1 - 1 = 0, so X spans blocks 0 to 47.
     */
    public static RealmBounds chunkCaptureBounds(final int floorX, final int floorZ,
            final int diameterChunks, final int minimumY, final int maximumY) {
        // Only odd diameters are allowed, so the floor's chunk is exactly centred; minimumY may
        // equal maximumY for a one-block-tall capture.
        if (diameterChunks < 1 || diameterChunks > CAPTURE_CHUNK_DIAMETER
                || (diameterChunks & 1) == 0
                || minimumY > maximumY) {
            throw new IllegalArgumentException("Invalid configurable capture bounds");
        }
        final int radius = diameterChunks / 2;
        final int minX = Math.multiplyExact(Math.subtractExact(Math.floorDiv(floorX, 16), radius), 16);
        final int minZ = Math.multiplyExact(Math.subtractExact(Math.floorDiv(floorZ, 16), radius), 16);
        final int horizontalBlocks = Math.multiplyExact(diameterChunks, 16);
        return new RealmBounds(minX, minimumY, minZ,
                Math.addExact(minX, horizontalBlocks - 1), maximumY,
                Math.addExact(minZ, horizontalBlocks - 1));
    }

    /**
     * Ceiling division for non-negative values: 10 over 4 gives (10 + 3) / 4 = 3, and 0 gives 0.
     * addExact throws if value + divisor - 1 overflows.
     */
    public static int divideRoundUp(final int value, final int divisor) {
        if (value < 0 || divisor <= 0) {
            throw new IllegalArgumentException("Invalid rounded division");
        }
        return Math.floorDiv(Math.addExact(value, divisor - 1), divisor);
    }

    /**
     * A partial cell at the far edge counts as a whole cell; cellBounds clamps it back to the
     * capture.
     */
    public static int cellCountX(final RealmBounds capture, final int cellSize) {
        return divideRoundUp(capture.width(), cellSize);
    }

    public static int cellCountY(final RealmBounds capture, final int cellHeight) {
        return divideRoundUp(capture.maxY() - capture.minY() + 1, cellHeight);
    }

    public static int cellCountZ(final RealmBounds capture, final int cellSize) {
        return divideRoundUp(capture.depth(), cellSize);
    }

    /**
     * Multiplies in long so the product is compared with the limit before any int overflow can
     * happen.
     */
    public static int checkedCellCount(final RealmBounds capture, final int cellSize,
            final int cellHeight, final int maximumCells) {
        final long count = (long) cellCountX(capture, cellSize)
                * cellCountY(capture, cellHeight) * cellCountZ(capture, cellSize);
        if (count > maximumCells) {
            throw new IllegalArgumentException("Miniature exceeds maximum snapshot cell count");
        }
        return Math.toIntExact(count);
    }

    /**
     * Never returns less than the number of cells the capture needs. A 112-wide, 330-tall capture
     * with 16-block cells needs 7 * 21 * 7 = 1029 cells, so a configured 500 is raised to 1029.
     * Passing Integer.MAX_VALUE as the limit means checkedCellCount throws only if the count does
     * not fit in an int.
     */
    public static int exactCaptureCellLimit(final RealmBounds capture, final int cellSize,
            final int cellHeight, final int configuredMaximum) {
        if (configuredMaximum < 1) {
            throw new IllegalArgumentException("Snapshot cell limit must be positive");
        }
        final int required = checkedCellCount(capture, cellSize, cellHeight, Integer.MAX_VALUE);
        return Math.max(configuredMaximum, required);
    }

    /**
     * Returns the smallest stride whose sample grid fits the limit. A 16-block cube with 512
     * samples allowed needs 4096 samples at stride 1 but 8 * 8 * 8 = 512 at stride 2. The loop
     * always ends, because once the stride reaches the longest side the product is 1.
     */
    public static int sampleStride(final RealmBounds cell, final int maximumSamples) {
        if (maximumSamples < 1) {
            throw new IllegalArgumentException("Sample limit must be positive");
        }
        int stride = 1;
        while ((long) divideRoundUp(cell.width(), stride)
                * divideRoundUp(cell.maxY() - cell.minY() + 1, stride)
                * divideRoundUp(cell.depth(), stride) > maximumSamples) {
            stride++;
        }
        return stride;
    }

    /**
     * Uses the same rounding as sampleStride, so with the stride that method returns, this count
     * never exceeds maximumSamples.
     */
    public static int sampleCount(final RealmBounds cell, final int stride) {
        return Math.multiplyExact(
                Math.multiplyExact(divideRoundUp(cell.width(), stride),
                        divideRoundUp(cell.maxY() - cell.minY() + 1, stride)),
                divideRoundUp(cell.depth(), stride));
    }

    public record TabletopLayout(double scale, double width, double height, double depth) {
        public TabletopLayout {
            // The negated comparison also rejects a NaN scale.
            if (!(scale > 0.0D) || width <= 0.0D || height <= 0.0D || depth <= 0.0D) {
                throw new IllegalArgumentException("Tabletop layout dimensions must be positive");
            }
        }
    }

    /**
     * Convenience overload that widens integer cell counts to double.
     */
    public static TabletopLayout tabletopLayout(final int snapshotCellsX, final int snapshotCellsY,
            final int snapshotCellsZ) {
        return tabletopLayout((double) snapshotCellsX, (double) snapshotCellsY, (double) snapshotCellsZ);
    }

    /**
     * One uniform scale, the smallest of the per-axis ratios, keeps proportions while staying
     * within every limit. Example: 7 by 21 by 7 cells give ratios of about 0.411, 0.143 and 0.411,
     * so a scale of 0.143 yields a 1.0 by 3.0 by 1.0 layout.
     */
    public static TabletopLayout tabletopLayout(final double snapshotCellsX,
            final double snapshotCellsY, final double snapshotCellsZ) {
        // The negated tests also reject NaN; a zero count would otherwise divide to infinity.
        if (!(snapshotCellsX > 0.0D) || !(snapshotCellsY > 0.0D) || !(snapshotCellsZ > 0.0D)) {
            throw new IllegalArgumentException("Positive snapshot dimensions are required");
        }
        final double byWidth = TABLETOP_MAX_WIDTH / snapshotCellsX;
        final double byHeight = TABLETOP_MAX_HEIGHT / snapshotCellsY;
        final double byDepth = TABLETOP_MAX_DEPTH / snapshotCellsZ;
        final double scale = Math.min(byWidth, Math.min(byHeight, byDepth));
        return new TabletopLayout(scale, snapshotCellsX * scale, snapshotCellsY * scale,
                snapshotCellsZ * scale);
    }

    /**
     * A fixed 3 by 3 by 3 block box centred over the projector, starting one block above it.
     */
    public static RealmBounds tabletopReservation(final BlockPos projector) {
        return new RealmBounds(projector.getX() - 1, projector.getY() + 1, projector.getZ() - 1,
                projector.getX() + 1, projector.getY() + 3, projector.getZ() + 1);
    }

    /**
     * The box starts one block up and one block in front of the projector, then extends width
     * blocks toward the facing's clockwise side, depth blocks forward and height blocks up.
     * Example: facing north at (0, 64, 0) with width 3, depth 2 and height 2 gives corners (0, 65,
     * -1) and (2, 66, -2).
     */
    public static RealmBounds reservation(final BlockPos projector, final Direction facing,
            final int width, final int height, final int depth) {
        if (!facing.getAxis().isHorizontal() || width < 1 || height < 1 || depth < 1) {
            throw new IllegalArgumentException("A horizontal orientation and positive dimensions are required");
        }
        final Direction right = facing.getClockWise();
        final BlockPos firstCorner = projector.above().relative(facing);
        final BlockPos secondCorner = firstCorner.relative(right, width - 1)
                .relative(facing, depth - 1)
                .above(height - 1);
        // Takes min and max per axis because, depending on facing, the second corner can lie on
        // either side of the first.
        return new RealmBounds(Math.min(firstCorner.getX(), secondCorner.getX()),
                Math.min(firstCorner.getY(), secondCorner.getY()),
                Math.min(firstCorner.getZ(), secondCorner.getZ()),
                Math.max(firstCorner.getX(), secondCorner.getX()),
                Math.max(firstCorner.getY(), secondCorner.getY()),
                Math.max(firstCorner.getZ(), secondCorner.getZ()));
    }

    /**
     * Cells are numbered with X varying fastest, then Y, then Z.
     */
    public static RealmBounds cellBounds(final RealmBounds capture, final int cellSize,
            final int cellHeight, final int index) {
        final int countX = cellCountX(capture, cellSize);
        final int countY = cellCountY(capture, cellHeight);
        final int countZ = cellCountZ(capture, cellSize);
        // multiplyExact here also guarantees that countX * countY further down cannot overflow.
        final int cellCount = Math.multiplyExact(Math.multiplyExact(countX, countY), countZ);
        if (index < 0 || index >= cellCount) {
            throw new IndexOutOfBoundsException(index);
        }
        // Example: with 7 by 21 cells per Z layer, index 150 gives cellX 150 % 7 = 3, cellY 21 %
        // 21 = 0 and cellZ 150 / 147 = 1.
        final int cellX = index % countX;
        final int cellY = (index / countX) % countY;
        final int cellZ = index / (countX * countY);
        final int minX = capture.minX() + cellX * cellSize;
        final int minY = capture.minY() + cellY * cellHeight;
        final int minZ = capture.minZ() + cellZ * cellSize;
        // Clamped to the capture's max, so the last cell on each axis covers only the remainder.
        return new RealmBounds(minX, minY, minZ,
                Math.min(capture.maxX(), minX + cellSize - 1),
                Math.min(capture.maxY(), minY + cellHeight - 1),
                Math.min(capture.maxZ(), minZ + cellSize - 1));
    }
}
