/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load action reads a
 * playlist file and checks its age. An expand action builds a new playlist from four string-array
 * resources, using the last loaded playlist as its template, and a save action writes the last
 * playlist out. Each outcome is sent as a local broadcast, and the current phase is kept in a
 * field and written to shared preferences so other components can poll it through the static
 * status helpers. The static lastPlaylist carries results from one action to the next, so expand
 * and save depend on an earlier load or expand.
 */
package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through local broadcasts.
 */
public class Audio576857_PlaylistManager extends IntentService {
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this once a cancel action sets it, so a load or expand handled later by the
	 * same service instance reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Static so the playlist survives after this service instance stops, which it does once its
	 * queue is empty; it is the only input that expand and save use.
	 */
	private static Playlist lastPlaylist = null;

	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public Audio576857_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super("Audio576857_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so a write in progress is not cut short; a
		// pending or running load is marked cancelled so the worker's checks see it.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String input_filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// createLoadIntent passes 0, which turns the age check off.
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
			if (input_filename == null || "".equals(input_filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(input_filename, null);
			}
			else {
				final Playlist pl = loadPlaylist(input_filename, max_age_millisecs);
				// Cancellation is checked after loading because the main thread can set the flags
				// at any point during the load, and it wins even when a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Loading was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(input_filename, null);
				}
				else if (pl != null) {
					if (pl != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getLastPlaylist see
						// the new playlist.
						Audio576857_PlaylistManager.lastPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, input_filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// The load ended without a playlist; the status extra carries the reason
					// loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, input_filename);
					broadcastManager.sendBroadcast(i);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the last loaded or expanded playlist, not on data carried by the
			// intent.
			final Playlist orig_pl = lastPlaylist;
			if (orig_pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String orig_playlist_id = orig_pl.id;
			Playlist expanded_pl = null;
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs the flag and a filename that is not empty; a missing
			// filename gets past this check and is reported by savePlaylist as ERROR_SAVING.
			final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig_pl.id);
				return;
			}
			else if (orig_pl != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(orig_pl.id, orig_pl.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(files_res_id);
						final String[] titles = resources.getStringArray(titles_res_id);
						final String[] descriptions = resources.getStringArray(descriptions_res_id);
						final String[] track_types = resources.getStringArray(track_types_res_id);
						// The expanded playlist takes its expand, shuffle and repeat modes and its
						// owner class from the original.
						expander.expandMode = orig_pl.expandMode;
						expander.shuffleMode = orig_pl.shuffleMode;
						expander.repeatMode = orig_pl.repeatMode;
						expander.ownerClassName = orig_pl.ownerClassName;
						expanded_pl = expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}
			// Only the expander's own cancel state is checked here, because the cancelled flag was
			// already tested before expansion started.
			if (expander != null && expander.isCancelled()) {
				// Expanding was cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig_playlist_id);
			}
			else if (expanded_pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the original playlist, not the expanded one.
				AudioService.onPlaylistExpanded(orig_pl);
				if (expanded_pl != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing lastPlaylist means a later save action writes the expanded
					// playlist.
					Audio576857_PlaylistManager.lastPlaylist = expanded_pl;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded_pl.id);
					broadcastManager.sendBroadcast(i);
				}
				if (save) {
					savePlaylist(expanded_pl, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, orig_playlist_id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever lastPlaylist holds at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(Audio576857_PlaylistManager.lastPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Returns a built playlist only when the load succeeded, was not cancelled and is fresh
	 * enough; every other outcome returns null and leaves the reason in status. The loader is kept
	 * in the field so a cancel can reach it while load() runs.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before load(), so age is measured from when loading
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						final long age_of_pl_millisecs = now - loader.timestamp;
						// A playlist is stale when it is older than the limit or its timestamp
						// lies in the future. With a 2 h limit and a timestamp 3 h old, the age is
						// 10,800,000 ms, which is more than 7,200,000, so the status becomes
						// STALE. A limit of 0 or less accepts any age.
						if (max_age_millisecs > 0 && (age_of_pl_millisecs < 0 || age_of_pl_millisecs > max_age_millisecs)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							pl = loader.build(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(pl);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// This reports an error with whatever filename was given, even when the playlist is the
		// missing part.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Because the saver sits in the loader field while status is SAVING, onDestroy does
			// not cancel it.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds broadcastError. The name also goes to shared preferences with commit, which
	 * writes before returning, so getStatus called from another component reads the new phase.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status stored by setStatus and returns UNKNOWN when none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// These helpers read the stored status, so callers need only a context and no reference to
		// the running service.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every error broadcast carries the current status name, so callers call setStatus first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Builds an explicit intent for this service with a max age of 0, so the loaded playlist is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio576857_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * One prefix serves both the incoming actions and the outgoing broadcasts; PREF_NAME names the
	 * shared preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.cymelin.Hussain.Audio576857.PlaylistManager.";
	private static final String PREF_NAME = "com.cymelin.Hussain.Audio576857.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Intent actions
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast intent actions
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.cymelin.Hussain.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cymelin.Hussain.PlaylistManager.extra.STATUS";
}
