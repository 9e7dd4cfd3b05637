package com.cymelin.Hussain;

import android.widget.Toast;

/**
 * Lightweight error handler that reports that track info could not be obtained.
 */
final class TrackInfoErrorToastAlt implements Runnable {

	final Audio576852 owner;

	TrackInfoErrorToastAlt(Audio576852 audio576852) {
		owner = audio576852;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is the only feedback left.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
