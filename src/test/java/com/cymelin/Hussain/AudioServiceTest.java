/*
 * Drives the player service straight through onStartCommand, with no screen involved: it plays a
 * track, pauses, skips, lets a track end by itself and stops. A local broadcast receiver records
 * the STATE extra of every STATE_CHANGED broadcast, so the test can compare the whole run of
 * states at the end. After each command the main looper is idled, so posted work and broadcasts
 * land before the next assertion. Each data source is given a fixed length, so advancing the
 * looper clock can end a track.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void playsPausesMovesOnAndStops() {
		Context app = RuntimeEnvironment.getApplication();
		// every data source plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<String> states = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
		// An intent matches a filter only if the filter lists each of the intent's categories, so
		// adding the default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.cymelin.Hussain.extra.STATE"));
			}
		}, filter);
		// Built from the same four resource arrays that a screen hands its playlist manager:
		// files, titles, descriptions and track types.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio576851/playlist";
		Playlist playlist = expander.addTracks(app, R.array.Audio576851_track_files, R.array.Audio576851_track_titles,
				R.array.Audio576851_track_descriptions, R.array.Audio576851_track_types).build();
		// Only onCreate runs here; nothing binds or starts the service through the system, so
		// every command goes in through start() below.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		service.setPlaylist(playlist);

		// TRACK_INDEX 0 picks the first row; the checks then need the now-playing text, the
		// playlist's player state and a foreground notification.
		start(service, new Intent(service.getPlayAction()).putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", 0));
		assertEquals("First tone", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		start(service, new Intent(service.getPauseAction()));
		// Next while paused starts the second track, which adds Preparing and Playing after Paused
		// in the recorded states.
		start(service, new Intent(service.getNextAction()));
		assertEquals("Second tone", service.getNowPlayingText());
		// the second track ends: the third follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Index 2 is reached only because the clock passed the one-second length of track 1, which
		// started track 2.
		assertEquals(2, playlist.getCurrentIndex());
		start(service, new Intent(service.getStopAction()));
		// Trace: play track 0 gives Preparing, Playing; pause gives Paused; next gives Preparing,
		// Playing; the end of track 1 gives Preparing, Playing; stop gives Stopped. That makes
		// eight entries.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
		assertEquals(AudioService.State.Stopped, playlist.playerState);
		controller.destroy();
	}

	/**
	 * Every call passes flags 0 and start id 1; the idle afterwards delivers what the command
	 * posted, including the state broadcasts, before the caller asserts.
	 */
	private static void start(AudioService service, Intent intent) {
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
