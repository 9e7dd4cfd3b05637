package com.cymelin.Hussain;

/**
 * Statistics of a live stream's server, read from its /7.html page. The shared empty result
 * stands for "nothing known" and is compared with ==.
 */
public class LoadResult {

	/**
	 * One shared instance: callers test for it with == and must not change its fields.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	/** 0 = the source is offline. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static LoadResult empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
