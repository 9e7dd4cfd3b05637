package com.cymelin.Hussain;

/**
 * Follows the status of the cache entries; the listener hears of every change.
 */
public interface PlaybackMonitor {

	interface Listener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
