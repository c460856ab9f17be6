package com.velsafen.tafsir_quran_karim;

/** States of the playlist manager, stored in its shared prefs and sent with its broadcasts. */
public enum PlaylistState
{
	/**
	 * Loading, expanding and saving each run through in-progress, result and error states.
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
