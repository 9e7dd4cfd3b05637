/*
 * Drives single playlist managers through the outcomes the parameterized test leaves out, using
 * PlaylistManagerTest's static helpers. Each test registers its listener first, runs one intent
 * through onHandleIntent, reads the manager's status with its static getStatus, and compares the
 * broadcast names that arrived. A different manager class is used for each case.
 */
package com.cymelin.Hussain;

import static com.cymelin.Hussain.PlaylistManagerTest.EXTRA;
import static com.cymelin.Hussain.PlaylistManagerTest.handle;
import static com.cymelin.Hussain.PlaylistManagerTest.intent;
import static com.cymelin.Hussain.PlaylistManagerTest.listen;
import static com.cymelin.Hussain.PlaylistManagerTest.status;
import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The managers' other outcomes: no file, an old file, an expanded m3u entry, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerBranchTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void missingFileIsNotFound() throws Exception {
		// none.json is never written in this test, so the load finds no file.
		List<String> got = listen(Audio576854_PlaylistManager.class);
		handle(Robolectric.buildService(Audio576854_PlaylistManager.class).create().get(),
				intent(Audio576854_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status(Audio576854_PlaylistManager.class));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), got);
	}

	@Test
	public void fileOlderThanADayIsStale() throws Exception {
		OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE);
		// The timestamp is tiny next to the current clock, so the saved list counts as more than a
		// day old and the load stops as STALE even though the file parses.
		out.write("{\"timestamp\":1000,\"id\":\"Audio576857/old\",\"tracks\":[]}".getBytes("UTF-8"));
		out.close();
		List<String> got = listen(Audio576857_PlaylistManager.class);
		handle(Robolectric.buildService(Audio576857_PlaylistManager.class).create().get(),
				intent(Audio576857_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		assertEquals(PlaylistStatus.STALE, status(Audio576857_PlaylistManager.class));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), got);
	}

	@Test
	public void expandReplacesTheM3uEntryByTheTracksItLists() throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		// Only the id is set and no tracks are added; the manager needs this as its current
		// playlist before EXPAND, because the expand works on it.
		base.id = "Audio576850/playlist_1017529_841869_576850";
		Audio576850_PlaylistManager.setCurrentPlaylist(base.build());
		List<String> got = listen(Audio576850_PlaylistManager.class);
		// Without SAVE_AFTER_EXPANDING the run ends at EXPANDED and sends only PLAYLIST_EXPANDED.
		handle(Robolectric.buildService(Audio576850_PlaylistManager.class).create().get(),
				intent(Audio576850_PlaylistManager.class, "EXPAND")
						.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio576850_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio576850_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio576850_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio576850_track_types));
		assertEquals(PlaylistStatus.EXPANDED, status(Audio576850_PlaylistManager.class));
		assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), got);
		Playlist expanded = Audio576850_PlaylistManager.getCurrentPlaylist();
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < expanded.size(); i++) uris.add(expanded.getUri(i));
		// The five direct entries keep their order, and the two files listed by the m3u entry take
		// its place at the end, so indexes 5 and 6 are the listed tracks.
		assertEquals(Arrays.asList("track1.wav", "track2.wav", "track3.wav", "http://localhost:8765/remote.wav",
				"http://localhost:8765/stream", "extra1.wav", "extra2.wav"), uris);
		assertEquals("Listed tone one", expanded.getItem(5).title);
	}

	@Test
	public void cancelEndsTheQueuedLoad() throws Exception {
		IntentService service = Robolectric.buildService(Audio576861_PlaylistManager.class).create().get();
		List<String> got = listen(Audio576861_PlaylistManager.class);
		// The CANCEL goes in through onStartCommand, as the system would deliver it, before the
		// LOAD below is handled. The load then ends as CANCELLED_LOADING, and the only broadcast
		// is ERROR.
		service.onStartCommand(intent(Audio576861_PlaylistManager.class, "CANCEL"), 0, 1);
		handle(service, intent(Audio576861_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status(Audio576861_PlaylistManager.class));
		assertEquals(Collections.singletonList("ERROR"), got);
	}
}
