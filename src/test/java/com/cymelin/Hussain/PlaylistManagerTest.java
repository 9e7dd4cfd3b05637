/*
 * Runs EXPAND, LOAD and SAVE, plus a failed load and a cancelled expand, once for each of ten
 * playlist managers. Each parameter row gives the manager class and a setter and getter for the
 * static playlist it works on; two managers use setLastPlaylist and getLastPlaylist instead.
 * Intents are handled by calling onHandleIntent through reflection, status comes from the
 * manager's static getStatus(ContextWrapper), and broadcasts are captured by a
 * LocalBroadcastManager receiver. Action and broadcast names are built from the class's simple
 * name by prefix. The static helpers are also used by PlaylistManagerBranchTest.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The screens' EXPAND (with save), LOAD and SAVE through each of the ten playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras share one prefix across all managers, while actions and broadcasts carry the
	 * manager's own name (see prefix).
	 */
	static final String EXTRA = "com.cymelin.Hussain.PlaylistManager.extra.";

	/**
	 * "{0}" labels each run with the manager class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{Audio576850_PlaylistManager.class, (Consumer<Playlist>) Audio576850_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576850_PlaylistManager::getCurrentPlaylist},
			{Audio576851_PlaylistManager.class, (Consumer<Playlist>) Audio576851_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576851_PlaylistManager::getCurrentPlaylist},
			{Audio576852_PlaylistManager.class, (Consumer<Playlist>) Audio576852_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576852_PlaylistManager::getCurrentPlaylist},
			{Audio576853_PlaylistManager.class, (Consumer<Playlist>) Audio576853_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Audio576853_PlaylistManager::getLastPlaylist},
			{Audio576854_PlaylistManager.class, (Consumer<Playlist>) Audio576854_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576854_PlaylistManager::getCurrentPlaylist},
			{Audio576855_PlaylistManager.class, (Consumer<Playlist>) Audio576855_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576855_PlaylistManager::getCurrentPlaylist},
			{Audio576856_PlaylistManager.class, (Consumer<Playlist>) Audio576856_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576856_PlaylistManager::getCurrentPlaylist},
			{Audio576857_PlaylistManager.class, (Consumer<Playlist>) Audio576857_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Audio576857_PlaylistManager::getLastPlaylist},
			{Audio576861_PlaylistManager.class, (Consumer<Playlist>) Audio576861_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576861_PlaylistManager::getCurrentPlaylist},
			{Audio576867_PlaylistManager.class, (Consumer<Playlist>) Audio576867_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio576867_PlaylistManager::getCurrentPlaylist},
		});
	}

	private final Class<? extends IntentService> manager;
	private final Consumer<Playlist> setList;
	private final Supplier<Playlist> getList;

	/**
	 * The runner passes each row's three values in this order.
	 */
	public PlaylistManagerTest(Class<? extends IntentService> manager, Consumer<Playlist> setList, Supplier<Playlist> getList) {
		this.manager = manager;
		this.setList = setList;
		this.getList = getList;
	}

	@Test
	public void expandsAndSavesThenLoadsTheSavedListAndSavesIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the screen's base list: no tracks yet, modes and owner set
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.id = "Audio576851/playlist";
		base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		base.ownerClassName = "com.cymelin.Hussain.Audio576851";
		// Installing it before EXPAND gives the expand its base. Every manager expands the same
		// Audio576851 arrays, whichever screen it belongs to.
		setList.accept(base.build());
		// Registered before the first handle, so no broadcast from this test is missed.
		List<String> got = listen(manager);
		IntentService service = Robolectric.buildService(manager).create().get();

		// With SAVE_AFTER_EXPANDING and a FILENAME, the run sends PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED, and ends at SAVED.
		handle(service, intent(manager, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio576851_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio576851_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio576851_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio576851_track_types)
				.putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(PlaylistStatus.SAVED, status(manager));

		// Clearing the list means the checks below can only see what LOAD rebuilt from list.json.
		setList.accept(null);
		handle(service, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
		// The file was written moments earlier, so it is within the day and counts as FRESH.
		assertEquals(PlaylistStatus.FRESH, status(manager));
		Playlist loaded = getList.get();
		assertEquals("Audio576851/playlist", loaded.id);
		// The five tracks of the Audio576851 arrays come back; the fifth, index 4, is the stream
		// on the local server's port.
		assertEquals(5, loaded.size());
		assertEquals("http://localhost:8765/stream", loaded.getUri(4));
		// The repeat mode and owner set on the base list survive the save and load round trip.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("com.cymelin.Hussain.Audio576851", loaded.ownerClassName);

		// Saves the loaded list under a second name; status goes back to SAVED.
		handle(service, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "again.json"));
		assertEquals(PlaylistStatus.SAVED, status(manager));
		// One listener saw all four runs, in the order they happened.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
	}

	/** A saved file that does not parse ends the load as an error; a cancelled expand sends its one error. */
	@Test
	public void anUnreadableFileFailsTheLoadAndACancelEndsTheExpand() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		List<String> got = listen(manager);
		handle(Robolectric.buildService(manager).create().get(), intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
		// A file that does not parse ends as ERROR_LOADING, yet the broadcast it sends is
		// PLAYLIST_NOT_LOADED, not ERROR.
		assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), got);

		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.id = "Audio576851/playlist";
		setList.accept(base.build());
		// A new service instance for the cancel; its CANCEL arrives through onStartCommand before
		// the EXPAND is handled.
		IntentService service = Robolectric.buildService(manager).create().get();
		service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
		handle(service, intent(manager, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio576851_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio576851_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio576851_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio576851_track_types));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
		// got is the same list as above, so the earlier PLAYLIST_NOT_LOADED still leads it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), got);
	}

	/**
	 * For example, Audio576851_PlaylistManager gives
	 * "com.cymelin.Hussain.Audio576851.PlaylistManager.".
	 */
	static String prefix(Class<?> manager) {
		return "com.cymelin.Hussain." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
	}

	static Intent intent(Class<?> manager, String action) {
		// An explicit intent to the manager class, e.g. action
		// "com.cymelin.Hussain.Audio576851.PlaylistManager.action.LOAD".
		return new Intent(prefix(manager) + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
	}

	/** Runs the intent as the worker thread would, then lets the broadcasts arrive. */
	static void handle(IntentService service, Intent intent) throws Exception {
		// getDeclaredMethod finds only methods declared by the class itself, so each manager must
		// declare its own onHandleIntent; setAccessible lifts the access check on the call.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// LocalBroadcastManager posts its deliveries to the main looper, so they reach the
		// listener only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PlaylistStatus status(Class<?> manager) throws Exception {
		// getStatus is static and takes a ContextWrapper; the Application passed below is one, and
		// null stands for the missing instance.
		Method getStatus = manager.getDeclaredMethod("getStatus", ContextWrapper.class);
		getStatus.setAccessible(true);
		return (PlaylistStatus) getStatus.invoke(null, RuntimeEnvironment.getApplication());
	}

	/** The names of the manager's broadcasts, in the order they arrive. */
	static List<String> listen(Class<?> manager) {
		// The receiver keeps only the part after this prefix, e.g. "...broadcast.PLAYLIST_SAVED"
		// becomes "PLAYLIST_SAVED".
		final String broadcast = prefix(manager) + "broadcast.";
		final List<String> got = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(broadcast + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction().substring(broadcast.length()));
			}
		}, filter);
		// The returned list keeps filling while the receiver stays registered, so callers check it
		// after each handle.
		return got;
	}
}
