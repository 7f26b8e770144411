package com.cyvitro.pocketrealms.transfer;

/**
 * What automation may do through one endpoint. Each mode fixes two flags: whether the endpoint
 * accepts insertion into the shared channel and whether it allows extraction from it. The mode is
 * stored by name, and its lower-case name keys the status message.
 */
public enum TransferEndpointMode {
    BIDIRECTIONAL(true, true),
    INSERT_ONLY(true, false),
    EXTRACT_ONLY(false, true),
    DISABLED(false, false);

    private final boolean insert;
    private final boolean extract;

    TransferEndpointMode(boolean insert, boolean extract) {
        this.insert = insert;
        this.extract = extract;
    }

    /**
     * The mode after this one in declaration order; the last wraps around to BIDIRECTIONAL.
     */
    public TransferEndpointMode next() {
        final TransferEndpointMode[] modes = values();
        return modes[(ordinal() + 1) % modes.length];
    }

    public boolean allowsInsert() {
        return insert;
    }

    public boolean allowsExtract() {
        return extract;
    }
}
