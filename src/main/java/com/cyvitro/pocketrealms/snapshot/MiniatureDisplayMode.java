package com.cyvitro.pocketrealms.snapshot;

/** Ways a miniature display can be presented. */
public enum MiniatureDisplayMode { SOLID_DIORAMA, HOLOGRAPHIC, CONTAINED, TABLETOP, WALL_MOUNTED }
