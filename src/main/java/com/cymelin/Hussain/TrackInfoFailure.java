/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.cymelin.Hussain;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	final Audio576850 act;
	
	TrackInfoFailure(Audio576850 act) {
		this.act = act;
	}
	@Override
	public final void run() {
		
		act.removeDialog(3);
		Toast.makeText(act, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
