package com.cymelin.Hussain;

/**
 * What a playlist manager is doing or last did; the names are stored in preferences and sent in
 * broadcast extras.
 */
public enum PlaylistStatus {
	/**
	 * These names are stored and sent in broadcasts, so renaming a constant breaks values already
	 * saved.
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
