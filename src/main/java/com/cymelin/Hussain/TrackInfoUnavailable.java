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
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
