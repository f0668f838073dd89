package com.zenririo.aluthsongslk;

/**
 * What a playlist manager is doing or last did. Saved by name under "STATUS" in the manager's
 * shared preferences, so the constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
