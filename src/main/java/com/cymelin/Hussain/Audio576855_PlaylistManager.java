/*
 * Runs load, expand and save requests for a Playlist on the IntentService worker thread, one
 * queued intent at a time, while a CANCEL request is acted on at once in onStartCommand on the
 * main thread. Each request records a PlaylistStatus through setStatus, which also writes it to
 * shared preferences so the static getStatus helpers can read it from another component, and then
 * reports its outcome as a local broadcast. The static currentPlaylist is shared between requests:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so a playlist must be in
 * place before either of them. The volatile loader, expander and cancelled fields let the main
 * thread mark running work as cancelled.
 */
package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker thread for {@link AudioService}, which loads, expands and saves a {@link Playlist},
 * reporting the results as local broadcasts and keeping the last status in shared preferences.
 *
 * @see Playlist
 */
public class Audio576855_PlaylistManager extends IntentService {
	/**
	 * Replaced with a new loader for every load and every save, so onDestroy must check status to
	 * tell which of the two it holds.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL request; LOAD checks it after its work and EXPAND before it, and each then
	 * reports a cancellation instead of a result.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Read by broadcastError and the not-loaded broadcast, so each outcome carries the last status
	 * that was set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that it outlives each service instance and can be reached through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio576855_PlaylistManager() {
		super("Audio576855_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Abort loading or expanding (but not saving of playlist).*/
		if ((status != PlaylistStatus.SAVING)
				&& (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			// The status check lets a save run to its end, because the same field holds the loader
			// during saving.
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			/* Cancel right away instead of waiting for the queued work in onHandleIntent. */
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels the loader or expander a
				// second time; the CANCEL intent is still queued by super and does nothing in
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* Blocking. Run on service thread, not UI thread. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				// With no extra, a saved playlist older than one day counts as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);		// 1 day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading returns because the main thread may cancel while the
					// load runs; a cancelled load reports CANCELLED_LOADING even if a playlist was
					// built.
					if (!cancelled
							&& ((playlistStore == null) || !playlistStore.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever LOAD or an earlier EXPAND left in
				// currentPlaylist; with none, the request ends as ERROR_EXPANDING.
				final Playlist basePlaylist = currentPlaylist;
				String playlistId = null;
				final Playlist playlist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								// The modes and owner class are copied so the expanded playlist
								// keeps the settings of the base playlist.
								expander.expandMode = basePlaylist.expandMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist came back.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the base playlist before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the expanded
							// broadcast, so status moves from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				/* Already handled in onStartCommand. */
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the stored data
	 * is young enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					/* Cancelled or failed; nothing to load. */
				}
				else {
					final long age = now - playlistStore.timestamp;
					// For example, with a maximum of one day (86,400,000 ms) a playlist saved two
					// hours ago has age 7,200,000 and is FRESH, while one saved 25 hours ago is
					// STALE; a maximum of zero or less accepts any age, and a future timestamp
					// gives a negative age that counts as stale.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success broadcasts the filename and returns early; a null playlist, a null or empty
	 * filename, or an IOException all reach the ERROR_SAVING path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
					"com.cymelin.Hussain.Audio576855.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value at once; the preferences name must match the one in getStatus.
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.cymelin.Hussain.Audio576855.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio576855_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero makes loadPlaylist accept the saved playlist however old it is.
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Sends the current status field, so each caller sets the error status first and then calls
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * use the same prefix.
	 */
	static public String getActionPrefix() {
		return "com.cymelin.Hussain.Audio576855.PlaylistManager.";
	}
}
