package com.cymelin.Hussain;

/**
 * Tags of an audio file; any of them may be null (no tag gives a description).
 */
public class TrackInfo {

	String title;
	String artist;
	String album;
	String year;
	/**
	 * UriInfoTask never sets this, so it stays null for tags read from a file or URL.
	 */
	String description;
}
