package com.cymelin.Hussain;

import android.content.Context;

/**
 * Player settings of the app; streaming is the only player there is.
 */
public class PodcastPreferences {

	/**
	 * The context is not used; every caller gets streaming.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
