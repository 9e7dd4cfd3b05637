package com.cymelin.Hussain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist in the background for the screens that bind to it.
 */
public class AudioService extends Service {

	/** Mixed-case names travel in STATE_CHANGED broadcasts and are read back with valueOf. */
	public enum State {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
