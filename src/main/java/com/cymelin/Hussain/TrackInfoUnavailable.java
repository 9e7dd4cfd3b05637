/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.cymelin.Hussain;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio576857 outer;

	TrackInfoUnavailable(Audio576857 audio576857) {
		outer = audio576857;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
