/*
 * Lists the stages of loading, expanding and saving in that order, with UNKNOWN before any
 * request.
 */
package com.JalleNia.ahkamnew;

/**
 * Where a playlist manager's last request stands. The managers store its name in shared
 * preferences and send it with their error and not-loaded broadcasts.
 */
enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
