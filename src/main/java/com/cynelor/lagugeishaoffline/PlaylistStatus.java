package com.cynelor.lagugeishaoffline;

/**
 * The playlist manager's status; its name is what the manager stores and broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * The names are stored, so renaming a constant breaks values already saved.
     */
    UNKNOWN,
    FRESH,
    STALE,
    NOT_FOUND,
    LOADING,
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
