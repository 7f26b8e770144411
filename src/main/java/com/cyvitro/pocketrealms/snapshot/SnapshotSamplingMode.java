/*
 * Lists the seven snapshot sampling modes as plain constants.
 */
package com.cyvitro.pocketrealms.snapshot;

public enum SnapshotSamplingMode {
    EXACT_BLOCK_STATES,
    DOMINANT_BLOCK,
    SURFACE_VOXEL,
    OCCUPANCY_GRID,
    ADAPTIVE_OCTREE,
    HEIGHTMAP_WITH_STRUCTURES,
    EXACT_SURFACE
}
