package com.cymelin.Hussain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out, for the tests and the start program:
 * it binds the app's bound services, runs each service the app starts, and gives the
 * MediaPlayer media of a fixed length to play. It does nothing the app itself does.
 */
final class Host {

	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		for (Class<? extends Service> bound : new Class[] {AudioService.class, AudioCacheService.class}) {
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
					service(bound).onBind(new Intent(app, bound)));
		}
	}

	/** The running instance of a service of the app, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Runs the main looper and hands every service start the app asked for to its service. */
	boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return busy;
	}

	/** Steps until the condition holds; the app's worker threads run meanwhile. */
	void await(BooleanSupplier condition) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
			if (!step()) sleep(10);
		}
	}

	/** Steps until nothing has happened for a while. */
	void settle() {
		for (int quiet = 0; quiet < 20; ) {
			quiet = step() ? 0 : quiet + 1;
			sleep(10);
		}
	}

	/** Lets the app's clock run on, as time passes during playback. */
	void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		step();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
