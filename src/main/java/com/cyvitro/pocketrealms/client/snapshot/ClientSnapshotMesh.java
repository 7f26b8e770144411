/*
 * Decodes a palette-indexed snapshot into a flat block-state grid plus a list of non-air cells
 * with their coordinates, and records the lowest and highest occupied row. build does the
 * decoding, the constructor checks dimensions and copies the array and list, and state reads the
 * grid with out-of-range coordinates treated as air.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;
import com.cyvitro.pocketrealms.snapshot.SnapshotBlockStateCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Immutable block grid decoded and culled away from the render thread.
 */
public record ClientSnapshotMesh(int cellsX, int cellsY, int cellsZ, float cellHeight,
        BlockState[] states, List<ClientSnapshotMesh.Cell> cells, int minOccupiedY, int maxOccupiedY) {
    /**
     * index is the cell's position in the flat grid, so a Cell can be matched back to states.
     */
    public record Cell(int x, int y, int z, int index, BlockState state) {}

    public ClientSnapshotMesh {
        // Written as !(cellHeight > 0) so NaN is rejected along with zero and negatives.
        if (!(cellHeight > 0) || states.length != cellsX * cellsY * cellsZ)
            throw new IllegalArgumentException("Invalid snapshot mesh dimensions");
        // The array is copied both here and in states() so no caller can change the grid after
        // construction.
        states = states.clone();
        cells = List.copyOf(cells);
    }

    @Override public BlockState[] states() { return states.clone(); }

    public BlockState state(int x, int y, int z) {
        if (x < 0 || x >= cellsX || y < 0 || y >= cellsY || z < 0 || z >= cellsZ) return Blocks.AIR.defaultBlockState();
        // x varies fastest, then y, then z: in a 4x3xN grid, (1,1,1) is 1 + 4*(1 + 3*1) = 17.
        return states[x + cellsX * (y + cellsY * z)];
    }

    public int occupiedHeight() {
        // An empty mesh still reports a height of one row.
        return cells.isEmpty() ? 1 : maxOccupiedY - minOccupiedY + 1;
    }

    public static ClientSnapshotMesh build(MiniatureSnapshot snapshot) {
        return build(snapshot, 1, 1);
    }

    public static ClientSnapshotMesh build(MiniatureSnapshot snapshot, int horizontalScale, int verticalScale) {
        if (horizontalScale < 1 || verticalScale < 1)
            throw new IllegalArgumentException("Snapshot scales must be positive");
        BlockState[] palette = snapshot.palette().stream().map(SnapshotBlockStateCodec::decode).toArray(BlockState[]::new);
        BlockState[] states = new BlockState[snapshot.size()];
        List<Cell> cells = new ArrayList<>();
        // minY starts above any valid row and maxY below it, so the first non-air cell sets both.
        int minY = snapshot.cellsY();
        int maxY = -1;
        int plane = snapshot.cellsX() * snapshot.cellsY();
        for (int index = 0; index < snapshot.size(); index++) {
            BlockState state = palette[snapshot.paletteIndex(index)];
            states[index] = state;
            if (state.isAir()) continue;
            int x = index % snapshot.cellsX();
            // Inverts the flat index: with cellsX=4 and cellsY=3, index 17 gives x=17%4=1,
            // y=17/4%3=1, z=17/12=1.
            int y = index / snapshot.cellsX() % snapshot.cellsY();
            int z = index / plane;
            cells.add(new Cell(x, y, z, index, state));
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // Without this an all-air snapshot would keep the sentinels cellsY and -1.
        if (cells.isEmpty()) { minY = 0; maxY = 0; }
        // Cell height is vertical scale over horizontal scale, e.g. 2/4 gives 0.5.
        return new ClientSnapshotMesh(snapshot.cellsX(), snapshot.cellsY(), snapshot.cellsZ(),
                (float) verticalScale / horizontalScale, states, cells, minY, maxY);
    }
}
