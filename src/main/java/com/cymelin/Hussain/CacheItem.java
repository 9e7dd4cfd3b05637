package com.cymelin.Hussain;

/**
 * One entry of the audio cache index, keyed by the remote uri in AudioCacheMap.
 */
public class CacheItem {

	// the downloaded file is kept in the cache
	public boolean pinned;
	// absolute path of the cached file
	public String fileName;
	public int size;
	public Status status = Status.NONE;

	/**
	 * A new entry with no file; answers lookups of uris the index does not hold.
	 */
	public static CacheItem empty() {
		// Each call gives a fresh object: unpinned, status NONE and a null file name.
		return new CacheItem();
	}

	public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}
}
