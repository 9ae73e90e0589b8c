package com.veldevel.ocp.obsdk.enums;

/**
 * Whether redo reaches the standbys as the transport mode promises.
 */
public enum RedoTransportStatus {
    SYNC,
    ASYNC,
    /** Sync transport is configured but the standby is still catching up. */
    RESYNCHRONIZING,
    UNKNOWN;

    public static RedoTransportStatus redoTransportStatus(ProtectionLevel level, RedoTransportMode mode) {
        if (mode == RedoTransportMode.ASYNC) {
            return ASYNC;
        }
        if (mode != RedoTransportMode.SYNC || level == null) {
            return UNKNOWN;
        }
        return switch (level) {
            case MAXIMUM_AVAILABILITY, MAXIMUM_PROTECTION -> SYNC;
            case RESYNCHRONIZATION, MAXIMUM_PERFORMANCE -> RESYNCHRONIZING;
            default -> UNKNOWN;
        };
    }
}
