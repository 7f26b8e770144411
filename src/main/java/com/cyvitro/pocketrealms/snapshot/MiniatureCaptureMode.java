/*
 * The region choices are stored by constant name in a display record, so renaming a constant
 * breaks loading saved displays.
 */
package com.cyvitro.pocketrealms.snapshot;

/** Regions a projector can capture. */
public enum MiniatureCaptureMode {
    CORE_3X3_CHUNKS,
    CORE_7X7_CHUNKS,
    FULL_BUILD_BOUNDS,
    CUSTOM_BOX,
    SELECTED_CHUNKS,
    CONNECTED_STRUCTURE,
    SURFACE_ONLY,
    MANUAL_REGION_SET
}
