/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast whose action starts with the prefix from
 * getBasePrefix. A load reads a file through a Playlist.PlaylistLoader and checks its age. An
 * expand builds a new playlist from four string-array resources with a Playlist.PlaylistExpander,
 * and a save writes a playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can poll progress through the static helpers. A CANCEL
 * intent is acted on in onStartCommand, so it can flag a loader or expander that onHandleIntent is
 * still running.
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

public class Audio576867_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so every later request to this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single intent: LOAD and EXPAND replace it, SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted value; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio576867_PlaylistManager() {
		super("Audio576867_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for a save is left untouched; only a loader used while not saving is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation is handled here so it reaches work already running in onHandleIntent
		if (intent != null) {
			if ("com.cymelin.Hussain.Audio576867.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelin.Hussain.Audio576867.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				// Default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				// createLoadIntent sends 0, which loadPlaylist treats as no limit.
				long maxAgeMillis = intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				Playlist pl;
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {	
					pl = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after the load returns because a CANCEL may have arrived during it; a
				// flag on the service, the loader or the expander each counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Intent broadcastIntent;
				// When pl is null, the status left by loadPlaylist, such as NOT_FOUND or STALE,
				// goes out with PLAYLIST_NOT_LOADED.
				if (pl != null) {
					if (pl != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cymelin.Hussain.Audio576867.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = pl;
						broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cymelin.Hussain.Audio576867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ("com.cymelin.Hussain.Audio576867.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion works on the static current playlist, so a successful LOAD or a
	    		// setCurrentPlaylist call must come first; otherwise ERROR_EXPANDING is sent with
	    		// no ids.
	    		Playlist pl = currentPlaylist;
				if (pl != null) {
					String id = pl.id;
					// All four extras must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					int filesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
					// A null name passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a CANCEL arriving meanwhile
							// can call cancel on it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionResId); 
								String[] trackTypes = resources.getStringArray(trackTypesResId); 
					    		// The modes and owner are copied from the source playlist so the
					    		// expanded one keeps them.
					    		expander.expandMode = pl.expandMode;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								expander.ownerClassName = pl.ownerClassName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins even if expand produced a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelin.Hussain.Audio576867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.cymelin.Hussain.Audio576867.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or missing name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME"));
			} else if ("com.cymelin.Hussain.Audio576867.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success or ERROR
	 * with the file name on failure.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this loader, and the SAVING status keeps
		// onDestroy from marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);		
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.cymelin.Hussain.Audio576867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component afterwards reads the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.cymelin.Hussain.Audio576867.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf needs an exact enum name, which setStatus
	 * always writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs  = context.getSharedPreferences("com.cymelin.Hussain.Audio576867.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends a max age of 0, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576867.PlaylistManager.action.LOAD", null, context,  Audio576867_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // no age limit
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long timeStampNow = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed load sets ERROR_LOADING and skips building.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long ageMillis = timeStampNow - loader.timestamp;
	    			// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
	    			// STALE. A timestamp in the future gives a negative age, which is also STALE.
	    			// A limit of 0 or less skips the check.
	    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
	    			} else {
	    				result = loader.build(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(result);
	    			}
				} 
			} catch (FileNotFoundException exception) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Always attaches the current status name; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cymelin.Hussain.Audio576867.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys.
	 */
	public static String getBasePrefix() {
		return "com.cymelin.Hussain.Audio576867.PlaylistManager.";
	}

}
