/*
 * Lists the running, finished, failed and cancelled states of a manager's loading, expanding and
 * saving jobs, plus UNKNOWN.
 */
package com.miritix.rosemuhando;

/**
 * The state of a playlist manager's last job. The managers store it by name in their preferences.
 */
public enum PlaylistStatus {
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
