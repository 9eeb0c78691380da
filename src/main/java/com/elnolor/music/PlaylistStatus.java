/*
 * Names the stages of loading, expanding and saving a playlist, with their success, error and
 * cancelled outcomes.
 */
package com.elnolor.music;

/**
 * The states the playlist manager moves through; the name is stored in its shared preferences.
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
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
