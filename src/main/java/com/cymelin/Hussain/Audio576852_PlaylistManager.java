/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * rejects it as STALE when it is older than the requested age, and stores the result in the static
 * currentPlaylist. An expand feeds four string-array resources through a PlaylistExpander set up
 * from the current playlist, replaces currentPlaylist with the result and can save it. A save
 * writes currentPlaylist to a file. Every step records its PlaylistStatus in a field and in
 * SharedPreferences, where the static getStatus helpers read it. A cancel intent is handled on the
 * main thread and flags the loader or expander the worker is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio576852_PlaylistManager extends IntentService  {
	/**
	 * Replaced by each load and each save, and read from the main thread by the cancel paths,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist from a load or expand outlives this service instance and is what
	 * later expand and save requests work on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never reset; the instance is stopped right after setting it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus stores; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * these constants to match.
	 */
	private static String actionPrefix = "com.cymelin.Hussain.Audio576852.PlaylistManager.";
	public static String getActionPrefix() { return actionPrefix; }
	static final String actionLoad = actionPrefix + "action.LOAD";
	static final String actionSave = actionPrefix + "action.SAVE";
	static final String actionExpand = actionPrefix + "action.EXPAND";
	static final String actionCancel = actionPrefix + "action.CANCEL";
	static final String broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String broadcastError = actionPrefix + "broadcast.ERROR";

	static final String extraFilename = "com.cymelin.Hussain.PlaylistManager.extra.FILENAME";
	static final String extraStatus = "com.cymelin.Hussain.PlaylistManager.extra.STATUS";
	static final String extraPlaylistId = "com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID";
	static final String extraMaxAgeMillis = "com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String extraFilesResId = "com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID";
	static final String extraTitlesResId = "com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = "com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = "com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String extraSaveAfterExpanding = "com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio576852_PlaylistManager() {
		super("Audio576852_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loading and expanding are cancelled when the service is destroyed, but a loader in the
	 * SAVING status is left alone so a save in progress is not cut off.
	 */
	@Override
	public void onDestroy() {
		// cancel any activities currently in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel any loading or saving
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel(); // cancel any file deferencing (expanding)

		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches the loader or expander while
		// onHandleIntent is still busy with an earlier request. The cancel intent is still handed
		// to super and queued, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			
			if (actionCancel.equals(action)) {
				cancelled = true;
				
				// cancel any activities currently in progress
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel any loading or saving
				
				if (expander != null)
					expander.cancel(); // cancel any file dereferencing
				
				stopSelf();
			}	
		}
		return super.onStartCommand(intent,flags,startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// Without the extra the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which loadPlaylist treats as no limit.
				final long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis, 24 * 60 * 60 * 1000);
				
				// A null or empty name is reported as ERROR_LOADING without touching any file.
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel seen here discards the result even when a playlist was loaded, and
				// reports CANCELLED_LOADING instead of any not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				// currentPlaylist is replaced only on a successful load; on null, the status
				// loadPlaylist left (NOT_FOUND, STALE or ERROR_LOADING) goes out with the
				// not-loaded broadcast so receivers can tell the cases apart.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(extraFilename, filename);
						broadcastIntent.putExtra(extraPlaylistId, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
                } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extraStatus, status.name());
					broadcastIntent.putExtra(extraFilename, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
            } 
            else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier load or expand; without one
				// it ends at once with ERROR_EXPANDING.
				Playlist playlist = Audio576852_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four array IDs are needed for the expansion; each defaults to 0 when the
				// extra is absent.
				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				String saveFilename = intent.getStringExtra(extraFilename);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename) && 
					intent.getBooleanExtra(extraSaveAfterExpanding, false);
				
				Playlist newPlaylist = null;
				
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes the expand, shuffle and repeat modes and the
							// owner class from the current playlist, so the expanded playlist
							// keeps them.
							expander.expandMode = playlist.expandMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand discards any new playlist and reports
				// CANCELLED_EXPANDING with the old playlist's id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
					
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist that was expanded, before
					// currentPlaylist is replaced by the new one.
					AudioService.onPlaylistExpanded(playlist);
						
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(extraPlaylistId, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}					
					
					// Saving runs after the expanded broadcast, so receivers see it first and then
					// either the saved or the error broadcast.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, saveFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
			} 
			else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(extraFilename);
				savePlaylist(playlist, saveFilename);	
			}
			else if (actionCancel.equals(action)) { // handled in onStartCommand
			}
        }
    }

	/**
	 * The age check uses the time taken just before loading: with a limit of 86,400,000 ms and a
	 * file stamped 90,000,000 ms earlier, the age exceeds the limit, the status becomes STALE and
	 * nothing is built. A timestamp in the future also counts as STALE, and a limit of 0 or less
	 * skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				long playlistAgeMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);						
					// AudioService is notified only for a FRESH playlist, never for a stale,
					// missing or failed one.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * The playlist is wrapped in a new loader that also becomes the loader field, so a cancel
	 * during the save marks this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify that saving is done
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastSaved);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(extraFilename, filename);
				broadcaster.sendBroadcast(broadcastIntent);					
				return;
			} catch (IOException e) {
				// Falls through to the ERROR_SAVING status and the error broadcast below.
				e.printStackTrace();
				// fall through
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step runs and any later
	 * getStatus call sees it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sp = getSharedPreferences("com.cymelin.Hussain.Audio576852.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", value.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences("com.cymelin.Hussain.Audio576852.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * Each of these helpers reads SharedPreferences afresh, so it reflects the last setStatus from
	 * any service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audio576852_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// An age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(extraMaxAgeMillis, 0 * 24 * 60 * 60 * 1000L); // no age limit
		return intent;
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playListId) {					
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null)
			broadcastIntent.putExtra(extraFilename, filename);
		if (playListId != null)
			broadcastIntent.putExtra(extraPlaylistId, playListId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
