package com.cymelin.Hussain;

/**
 * Receives the result of a track-info task on the UI thread. Every method has a default, so a
 * screen overrides only what it shows: stream statistics (onComplete) or file tags (onTrackInfo,
 * which by default hands on an empty stream result).
 */
public interface InfoCallback {

	default void onComplete(LoadResult result) {
	}

	default void onTrackInfo(TrackInfo info) {
		// A screen that overrides only onComplete still hears once when tags arrive, with the
		// empty result.
		onComplete(LoadResult.empty());
	}

	/** The info could not be read; uri is the stream or file asked for, null for an asset. */
	default void infoNotFound(String uri) {
	}

	default void onCancelled() {
	}
}
