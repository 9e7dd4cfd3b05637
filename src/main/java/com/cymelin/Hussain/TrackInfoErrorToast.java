package com.cymelin.Hussain;

import android.widget.Toast;

/**
 * Lightweight error handler that reports that track info could not be obtained.
 */
final class TrackInfoErrorToast implements Runnable {

	final Audio576851 owner;

	TrackInfoErrorToast(Audio576851 audio576851) {
		owner = audio576851;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is the only feedback left.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
