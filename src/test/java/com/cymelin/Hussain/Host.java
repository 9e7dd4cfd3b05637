package com.cymelin.Hussain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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

	/**
	 * Every data source plays for this long, so advance(TRACK_MILLIS) ends a track.
	 */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;
	private Intent lastStarted;
	/**
	 * These intents are kept as fields so step() can tell their bind-only starts from real ones.
	 */
	private final Intent bindPlayer = new Intent("com.cymelin.Hussain.audio.action.START", null, app, AudioService.class);
	private final Intent bindCache = new Intent(app, AudioCacheService.class);

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// the screens bind the player with its START or PLAY intent and the cache with a plain one
		bind(bindPlayer);
		bind(new Intent("com.cymelin.Hussain.audio.action.PLAY", null, app, AudioService.class));
		bind(bindCache);
	}

	private void bind(Intent intent) {
		Class<? extends Service> type = serviceClass(intent);
		// onBind runs once per intent, here. Later bindService calls with an equal intent get this
		// same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(type).onBind(intent));
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service of the app, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// There is one instance per service class, shared by binds and starts.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Runs the main looper and hands every service start the app asked for to its service. */
	boolean step() {
		// A step counts as busy if the looper had queued work, or if any started intent was handed
		// out.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
			// Robolectric lists each bindService intent as a start too: the player's START, the
			// cache's plain intent, or the intent just started again is only a bind
			boolean bindOnly = intent.filterEquals(bindPlayer) || intent.filterEquals(bindCache) || intent == lastStarted;
			lastStarted = intent;
			// Start ids count up from 1 across all services.
			if (!bindOnly) service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
			// Idling after each start lets its posted work and broadcasts run before the next
			// start is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return busy;
	}

	/** Steps until the condition holds; the app's worker threads run meanwhile. */
	void await(BooleanSupplier condition) {
		// The limit is ten seconds of wall time. A step that finds nothing to do sleeps 10 ms so
		// worker threads can progress.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
			if (!step()) sleep(10);
		}
	}

	/** Steps until nothing has happened for a while. */
	void settle() {
		// The loop ends only after 20 quiet steps in a row, so at least 200 ms pass without work.
		// Any busy step resets the count.
		for (int quiet = 0; quiet < 20; ) {
			quiet = step() ? 0 : quiet + 1;
			sleep(10);
		}
	}

	/** Lets the app's clock run on, as time passes during playback. */
	void advance(long millis) {
		// The looper clock moves on and due callbacks run, such as a track completion. step() then
		// delivers any starts they asked for.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		step();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers up the stack.
			Thread.currentThread().interrupt();
		}
	}
}
