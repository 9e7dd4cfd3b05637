/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A static currentPlaylist carries results between
 * requests: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it. Each status
 * change is also written to private SharedPreferences, so other components can query it through
 * the static helpers. CANCEL is handled on the main thread in onStartCommand, where it flags the
 * loader and builder that the worker is using. onDestroy cancels unfinished work in the same way,
 * unless a save is in progress.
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

public class Audio576850_PlaylistManager extends IntentService {
		
	
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes in the package
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes this field from the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set it stays true for the life of this instance, so any LOAD or EXPAND handled
	 * afterwards takes its cancelled branch.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Replaced on every load and every save; this is the object that CANCEL and onDestroy act on.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Audio576850_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio576850_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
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
		// A save in progress is not cancelled; other pending or running loads are stopped by
		// setting their state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (
				playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (
				playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs before the intent is queued, so a CANCEL takes effect while onHandleIntent is
		// still busy with an earlier request; the CANCEL intent is then still queued by super.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.cymelin.Hussain.Audio576850.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelin.Hussain.Audio576850.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = 
					intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked again after the load: the flag, the loader and the
					// builder must all be uncancelled before any result is broadcast.
					if (!cancelRequested && (playlistLoader == null || 
							!playlistLoader.isCancelled()) && (
									playlistBuilder == null || 
									!playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(
										"com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on this success path, and
								// before the broadcast, so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								
								// Adds fields to the Intent Bundle
								resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
								resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(resultIntent);
							}
						}
						else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(
									"com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status was set by loadPlaylist (for example STALE, NOT_FOUND or
							// ERROR_LOADING), so receivers learn why no playlist came back.
							resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cymelin.Hussain.Audio576850.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist builtPlaylist = null;
				// The local copy fixes which playlist is expanded, even if the static field is
				// replaced meanwhile.
				Playlist currentPlaylist = Audio576850_PlaylistManager.currentPlaylist;
				String playlistIdAtStart = null;
				int filesResId = 0;
				int titlesResId = 0;
				int typesResId = 0;
				int descsResId = 0;
				Resources resources = null;
				String saveTo = null;
				if (currentPlaylist != null) {
					// Kept so that the error broadcasts below name the playlist that was being
					// expanded.
					playlistIdAtStart = currentPlaylist.id;
					// The default 0 is not a valid resource id, so when an extra is missing
					// getStringArray throws Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveTo = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
					boolean save = !"".equals(saveTo) &&
							intent.getBooleanExtra(
									"com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null 
								&& (resources = getResources()) != null) {
							playlistBuilder = 
								new Playlist.PlaylistExpander(currentPlaylist.id, 
										currentPlaylist.title);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// The builder copies the modes and owner from the source playlist,
								// so only the track lists change.
								playlistBuilder.expandMode = currentPlaylist.expandMode;
								playlistBuilder.shuffleMode = currentPlaylist.shuffleMode;
								playlistBuilder.repeatMode = currentPlaylist.repeatMode;
								playlistBuilder.ownerClassName = currentPlaylist.ownerClassName;
								builtPlaylist = playlistBuilder
									.expand(files, titles, descs, types)
									.build();
							}
						}
					}
					// A cancelled builder is reported as cancelled even when build returned a
					// playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdAtStart);
					} else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (builtPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(
									"com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio576850_PlaylistManager.currentPlaylist = builtPlaylist;
							resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (save) {
							savePlaylist(builtPlaylist, saveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdAtStart);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelin.Hussain.Audio576850.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; with none, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = 
					Audio576850_PlaylistManager.currentPlaylist;
				String saveTo = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, saveTo);
			} else if ("com.cymelin.Hussain.Audio576850.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is fresh; every other outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age. Example: with a one-day limit and a file written two hours
				// earlier, elapsed is 7,200,000 ms, which is within 86,400,000, so the result is
				// FRESH.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long lastModified = playlistLoader.timestamp;
					final long elapsedTimeSinceModified = now - lastModified;
					// A negative elapsed time, meaning a timestamp in the future, counts as STALE
					// unless the check is disabled.
					if (maxAgeMillis <= 0 || (elapsedTimeSinceModified >= 0 && elapsedTimeSinceModified <= maxAgeMillis)) {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing; this replaces playlistLoader, so later
	 * CANCEL and onDestroy calls act on the save's loader.
	 */
	private void savePlaylist(Playlist playlist, String saveTo) {
		boolean error = playlist == null || saveTo == null || "".equals(saveTo);
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, saveTo);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
				if (!error) {
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(
							"com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", saveTo);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
		}
		// A single exit reports every failure: a null playlist, a missing filename or an
		// IOException while writing.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveTo, null);
		}
	}
	
	/**
	 * Keeps the status in memory for the broadcasts and in private SharedPreferences for
	 * getStatus; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.cymelin.Hussain.Audio576850.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());				
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name matches
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.cymelin.Hussain.Audio576850.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.
					getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service class explicitly.
		Intent intent = new Intent("com.cymelin.Hussain.Audio576850.PlaylistManager.action.LOAD", 
				null,
				context,
				Audio576850_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);

		// a max age of 0 disables the staleness check
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent resultIntent = new Intent();
		resultIntent.setAction("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) resultIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(resultIntent);
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast strings.
	 */
	public static String getActionPrefix() {
		return "com.cymelin.Hussain.Audio576850.PlaylistManager.";
	}
}
