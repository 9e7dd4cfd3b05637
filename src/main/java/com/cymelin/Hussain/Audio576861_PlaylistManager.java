/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and recording a status name in shared preferences so that other
 * components can poll it through the static helpers. LOAD reads a file through a loader, checks
 * the file's age and builds a playlist. EXPAND takes the static current playlist and rebuilds it
 * from four string-array resources, optionally saving the result. SAVE writes the current playlist
 * to a file. CANCEL is handled in onStartCommand on the main thread: it raises a flag and cancels
 * the active loader or expander while the worker thread is still busy.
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

public class Audio576861_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; successful LOAD and EXPAND set it, EXPAND
	 * and SAVE read it, and callers reach it through the two accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; setStatus also mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the latest load or save, so the main thread can flag it as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, it stays true for this instance, so each later LOAD or EXPAND that this instance
	 * handles ends as a cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public Audio576861_PlaylistManager() {
		super("Audio576861_PlaylistManager");
	}
    
	static void setCurrentPlaylist (Playlist cp) {
		currentPlaylist = cp;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for every
		// broadcast in onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If any tasks are underway, try to stop them. A save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while onHandleIntent is still working on an earlier intent.
		if ((intent != null) && "com.cymelin.Hussain.Audio576861.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on and queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelin.Hussain.Audio576861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);  // By default, a cached playlist older than 24 hours is stale.
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// The result is broadcast only if no cancellation arrived from any source
					// during the load; otherwise even a built playlist ends as CANCELLED_LOADING.
					if ((cancelled == false) && ((playlistStore == null) || (playlistStore.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false))) {
						// A null playlist still carries the status set by loadPlaylist, such as
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why it failed.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.cymelin.Hussain.Audio576861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taking a snapshot keeps the playlist being expanded fixed even if
				// setCurrentPlaylist is called meanwhile.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {  // If there is a playlist, then expand it.
					final String originalPlaylistID = originalPlaylist.id;
					// Each ID should name a string-array resource; 0 is the value used when the
					// extra is absent.
					final int filesResID = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
					// A null file name passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((("".equals(fileName) == false) && (originalPlaylist != null)) && (intent.getBooleanExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true));
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descriptions = res.getStringArray(descriptionsResID);
									final String[] trackTypes = res.getStringArray(trackTypesResID);
									// The expanded playlist inherits the original's expand,
									// shuffle and repeat modes and its owner class name.
									expander.expandMode = originalPlaylist.expandMode;
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expander.ownerClassName = originalPlaylist.ownerClassName;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Success needs both a built playlist and an expander that was not cancelled
					// during expansion.
					if (((expander == null) || (expander.isCancelled() == false)) && (playlist != null)) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding  == true) {
							// Saving comes after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						if ((expander != null) && (expander.isCancelled() == true)) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistID);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelin.Hussain.Audio576861.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME"));
			} else if ("com.cymelin.Hussain.Audio576861.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a built playlist only when the loader neither failed nor was cancelled and the file
	 * is young enough; otherwise it returns null and leaves the reason in the status. For example,
	 * with a maximum of 86,400,000 ms and a timestamp 25 hours old, the age is 90,000,000 ms,
	 * which is over the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ((playlistStore.isCancelled() == false) && (playlistStore.hasFailed() == false)) {
					long ageMilliseconds = now - playlistStore.timestamp;
					// A maximum of zero or less skips the age check; when the check is on, a
					// negative age (a timestamp later than now) is treated as stale.
					if ((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);  // NOT currentPlaylist
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch has to come before the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore with the saver lets onDestroy see the SAVING status and
			// leave this save running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;  // Only success breaks.		
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached when the arguments are invalid or the save threw an exception.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so getStatus called from another component sees the new
		// value as soon as this returns; blocking here is on the worker thread.
		SharedPreferences preferences = getSharedPreferences("com.cymelin.Hussain.Audio576861.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads shared preferences rather than the field, so it works without a running service; it
	 * returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.cymelin.Hussain.Audio576861.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well, because an EXPAND with SAVE_AFTER_EXPANDING ends in
		// a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576861.PlaylistManager.action.LOAD", null, context, Audio576861_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
		// A load started from this intent returns the file's playlist whatever its age, unlike an
		// intent without this extra, which falls back to the 24 hour default.
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // A max age of 0 disables the staleness check.
		return intent;
	}

	/**
	 * The current status name is always included so receivers can tell which step failed; the file
	 * name and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String originalPlaylistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
		}
		if (originalPlaylistID != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast action string in this class begins with this prefix; the extra
	 * keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.cymelin.Hussain.Audio576861.PlaylistManager.";
	}
}
