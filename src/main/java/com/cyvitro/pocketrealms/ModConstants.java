package com.cyvitro.pocketrealms;

/**
 * Shared immutable identifiers used throughout the mod.
 */
public final class ModConstants {
    /** Mod identifier shared by Forge resources and network channels. */
    public static final String MOD_ID = "pocketrealms";
    /** Human-facing mod name. */
    public static final String MOD_NAME = "Pocket Realms";

    /** Network protocol version. */
    public static final String NETWORK_PROTOCOL = "6";

    /**
     * Holds constants only; the private constructor keeps the class from being instantiated.
     */
    private ModConstants() {
    }
}
