package com.cyvitro.pocketrealms.snapshot;

/** Grid that capture bounds are aligned to. */
public enum CaptureAlignmentMode { BLOCK, CHUNK, SCALE_CELL }
