package com.mivorio.dev883951.app1030207;

/**
 * What a playlist manager is doing or last did; the managers persist it by name and send it in
 * their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Saved by name: renaming or removing a constant makes stored values unreadable.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
