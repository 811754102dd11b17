package com.garvevik.racecar;

/**
 * Status of the playlist manager's last load, expand or save, stored by name in preferences and
 * sent as a broadcast extra.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
