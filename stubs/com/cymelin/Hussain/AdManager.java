/*
 * Stand-in for the ad service. The app was built with an ad network's banners; that service is not
 * part of this project, so this class keeps the calls of the screens and does nothing: no network,
 * nothing shown.
 */
package com.cymelin.Hussain;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	/** Would load a banner into the layout; shows nothing. */
	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would reset the ad state when a screen restarts; does nothing. */
	static void reset() {
	}
}
