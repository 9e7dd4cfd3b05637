package com.cymelin.Hussain;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
 */
public class TimeFormatter {

	static String format(int millis) {
		// Partial seconds are dropped and minutes are not capped, e.g. 59999 gives "0:59" and
		// 3600000 gives "60:00".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
