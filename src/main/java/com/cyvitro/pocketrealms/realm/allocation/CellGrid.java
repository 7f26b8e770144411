/*
 * Maps allocation indices and block positions onto a grid of square cells, and derives block
 * bounds inside a cell. Indices follow a square spiral around cell (0,0), so each index gets its
 * own cell and low indices stay near the center. Usable bounds are placed either centered or at a
 * seed-chosen, chunk-aligned start that keeps clear of a margin on every side, and positions are
 * computed with exact arithmetic that throws ArithmeticException on int overflow.
 */
package com.cyvitro.pocketrealms.realm.allocation;

public final class CellGrid {
    private CellGrid() {}

    public static CellCoordinate coordinateForIndex(int index) {
        if (index < 0) throw new IllegalArgumentException("Allocation index must be non-negative");
        if (index == 0) return new CellCoordinate(0, 0);
        long n = index;
        // This is the ring number: ring k holds indices (2k-1)^2 through (2k+1)^2-1, so ring 1
        // holds indices 1 to 8.
        long layer = (long) Math.ceil((Math.sqrt(n + 1.0D) - 1.0D) / 2.0D);
        long side = layer * 2;
        long maximum = (2 * layer + 1) * (2 * layer + 1) - 1;
        // offset counts back from the ring's last index, and each of the four sides covers side =
        // 2k offsets. On ring 1, index 8 gives (1,-1), 7 gives (0,-1), 6 gives (-1,-1), 5 gives
        // (-1,0), 4 gives (-1,1), 3 gives (0,1), 2 gives (1,1) and 1 gives (1,0).
        long offset = maximum - n;
        long x;
        long z;
        if (offset < side) {
            x = layer - offset;
            z = -layer;
        } else if (offset < side * 2) {
            x = -layer;
            z = -layer + (offset - side);
        } else if (offset < side * 3) {
            x = -layer + (offset - side * 2);
            z = layer;
        } else {
            x = layer;
            z = layer - (offset - side * 3);
        }
        return new CellCoordinate(Math.toIntExact(x), Math.toIntExact(z));
    }

    public static CellCoordinate coordinateAtBlock(int blockX, int blockZ, int cellSize) {
        requireCellSize(cellSize);
        // floorDiv gives negative blocks the right cell: block -1 with cell size 256 is in cell
        // -1, where plain division would give 0.
        return new CellCoordinate(Math.floorDiv(blockX, cellSize), Math.floorDiv(blockZ, cellSize));
    }

    public static int origin(int coordinate, int cellSize) {
        requireCellSize(cellSize);
        return Math.multiplyExact(coordinate, cellSize);
    }

    public static RealmBounds allocationBounds(CellCoordinate coordinate, int cellSize, int minY, int maxY) {
        int minX = origin(coordinate.x(), cellSize);
        int minZ = origin(coordinate.z(), cellSize);
        // Maxima are inclusive, so cell (-1,0) at size 256 spans x -256 to -1 and z 0 to 255.
        return new RealmBounds(minX, minY, minZ, Math.addExact(minX, cellSize - 1), maxY, Math.addExact(minZ, cellSize - 1));
    }

    /**
     * Deterministically places a chunk-aligned usable rectangle within a protected allocation cell.
     */
    public static RealmBounds seededUsableBounds(CellCoordinate coordinate, int cellSize, int margin,
            int width, int depth, int minY, int maxY, long seed) {
        requireCellSize(cellSize);
        // This is computed in long so that a large margin cannot overflow 2 * margin.
        long available = (long) cellSize - 2L * margin;
        if (margin < 0 || width <= 0 || depth <= 0 || width > available || depth > available) {
            throw new IllegalArgumentException("Usable bounds do not fit inside the protected cell margin");
        }
        int originX = origin(coordinate.x(), cellSize);
        int originZ = origin(coordinate.z(), cellSize);
        int minX = seededChunkAlignedStart(originX, cellSize, margin, width, mix(seed));
        // XOR with a constant gives the Z axis a different mixed value from the same seed; the
        // same seed always yields the same bounds.
        int minZ = seededChunkAlignedStart(originZ, cellSize, margin, depth, mix(seed ^ 0x9E3779B97F4A7C15L));
        return new RealmBounds(minX, minY, minZ, Math.addExact(minX, width - 1), maxY, Math.addExact(minZ, depth - 1));
    }

    private static int seededChunkAlignedStart(int origin, int cellSize, int margin, int extent, long seed) {
        // This takes the ceiling of (origin + margin) / 16, the first chunk boundary at or past
        // the near margin. lastBlockStart is the furthest start that keeps the extent clear of the
        // far margin. For example, origin 0, cell 512, margin 32 and extent 128 give chunks 2 to
        // 22, which is 21 choices with starts 32 to 352.
        int firstChunk = Math.floorDiv(Math.addExact(origin, margin + 15), 16);
        int lastBlockStart = Math.addExact(origin, cellSize - margin - extent);
        int lastChunk = Math.floorDiv(lastBlockStart, 16);
        // This can throw even after the size check passed, because the window must also start on a
        // multiple of 16.
        if (firstChunk > lastChunk) {
            throw new IllegalArgumentException("Usable bounds do not contain a chunk-aligned terrain window");
        }
        int choices = Math.addExact(Math.subtractExact(lastChunk, firstChunk), 1);
        // floorMod keeps the choice in 0 to choices-1 even for a negative mixed seed.
        int selected = Math.floorMod(seed, choices);
        return Math.multiplyExact(Math.addExact(firstChunk, selected), 16);
    }

    /** 64-bit avalanche mix of the seed. */
    private static long mix(long value) {
        value ^= value >>> 33; value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33; value *= 0xC4CEB9FE1A85EC53L;
        return value ^ (value >>> 33);
    }

    public static RealmBounds centeredUsableBounds(CellCoordinate coordinate, int cellSize, int margin, int width,
            int depth, int minY, int maxY) {
        requireCellSize(cellSize);
        long available = (long) cellSize - 2L * margin;
        if (margin < 0 || width <= 0 || depth <= 0 || width > available || depth > available) {
            throw new IllegalArgumentException("Usable bounds do not fit inside the protected cell margin");
        }
        int originX = origin(coordinate.x(), cellSize);
        int originZ = origin(coordinate.z(), cellSize);
        // Integer halving puts any odd leftover block on the high side, so 256 minus 101 leaves 77
        // blocks below and 78 above. Since the extent fits within cellSize - 2 * margin, both gaps
        // are at least margin. The result is not chunk-aligned.
        int minX = Math.addExact(originX, (cellSize - width) / 2);
        int minZ = Math.addExact(originZ, (cellSize - depth) / 2);
        return new RealmBounds(minX, minY, minZ, Math.addExact(minX, width - 1), maxY, Math.addExact(minZ, depth - 1));
    }

    private static void requireCellSize(int cellSize) {
        if (cellSize <= 0) throw new IllegalArgumentException("Cell size must be positive");
    }
}
