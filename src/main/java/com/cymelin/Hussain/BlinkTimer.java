package com.cymelin.Hussain;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms until stopped; the screens use it to blink
 * the elapsed time while paused.
 */
public class BlinkTimer {

	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// The next tick is posted only after this one has run, so a slow tick delays the
			// following one.
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Removing first keeps repeated start calls from running two loops at once.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
