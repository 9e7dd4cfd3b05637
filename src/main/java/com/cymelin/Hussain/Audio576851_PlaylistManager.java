/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so other components can poll it through getStatus and the is...
 * helpers. LOAD reads a file through a Playlist.PlaylistLoader and checks how old it is. EXPAND
 * builds a new playlist from string-array resources, using the modes of the static current
 * playlist, and can then save it. SAVE writes the current playlist, and CANCEL is acted on in
 * onStartCommand, before it reaches the queue.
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

public class Audio576851_PlaylistManager extends IntentService {
		
	/**
	 * Volatile because the main thread reads it in onStartCommand and onDestroy and sets its
	 * state, while the worker thread replaces it; it holds the save loader as well as the load
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so for the rest of this service instance any LOAD or EXPAND still in
	 * the queue reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so it must be
	 * set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio576851_PlaylistManager() {
		super("Audio576851_PlaylistManager");  // name of the worker thread
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast path can rely on
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Set the current (or most recently loaded) Playlist
	 */
	 static void setCurrentPlaylist(Playlist playlist) {		
		currentPlaylist = playlist;
	}  // END setCurrentPlaylist() -----------------------------------------
	
	 /**
	  * Get the most recently loaded or expanded Playlist.
	  */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} 

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, and this path leaves it alone.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.isPending() || loader.isRunning())) {
					// saving is never cancelled here
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		  final String action = intent.getAction();
		  // Handled here because onStartCommand runs on the main thread as soon as the intent
		  // arrives, whereas onHandleIntent would only see it after the running job had finished.
		  if ("com.cymelin.Hussain.Audio576851.PlaylistManager.action.CANCEL".equals(action)) {
			  cancelled = true;
			  if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			  }
			  if (expander != null) {
				  expander.cancel();
			  }
			  // stopSelf leads to onDestroy, which checks the loader and expander again.
			  stopSelf();
		  }
		}
		// The superclass call still queues the CANCEL intent, and it reaches onHandleIntent as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
		  final String action = intent.getAction();

		  if ("com.cymelin.Hussain.Audio576851.PlaylistManager.action.LOAD".equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
			  final String fileName = intent.getStringExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.FILENAME");

			  // Without the extra the limit is one day; createLoadIntent passes 0L, which
			  // loadPlaylist treats as never stale.
			  final long maxAgeMillis = intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS",
					  DateUtils.DAY_IN_MILLIS);		  
			  
			  if (fileName == null || "".equals(fileName)) {
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(fileName, null);
			  }
			  else {
				  Playlist playlist = 
					  loadPlaylist(fileName, maxAgeMillis);
				  
				  // Cancellation is checked before the result, so a playlist that finished loading
				  // just as CANCEL arrived is dropped and not published.
				  if (cancelled || 
						  (loader != null && loader.isCancelled()) ||
						  (expander != null && expander.isCancelled())) {
						  setStatus(PlaylistStatus.CANCELLED_LOADING);
						  broadcastError(fileName, null);
				  }
				  else if (playlist != null) {
					  if (playlist != null) {
						  Intent broadcastIntent = new Intent();
						  broadcastIntent.setAction(
								  "com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_LOADED");
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  // Set before the broadcast, so a receiver that calls getCurrentPlaylist
						  // sees the new playlist.
						  currentPlaylist = playlist;
						  broadcastIntent.putExtra(
								  "com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
						  broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID",
								  playlist.id);

						  broadcaster.sendBroadcast(broadcastIntent);
					  }
				  }
				  else  { // playlist null (could not be loaded)
					  Intent broadcastIntent = new Intent();
					  broadcastIntent.setAction(
							  "com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  // The status extra tells receivers why the load gave nothing: NOT_FOUND,
					  // STALE or ERROR_LOADING.
					  broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
					  broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);

					  broadcaster.sendBroadcast(broadcastIntent);
				  }
			  }
		  } // END if action LOAD
		  
		  else if ("com.cymelin.Hussain.Audio576851.PlaylistManager.action.EXPAND".equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // A local copy, so the whole expansion works on one playlist even if
			  // setCurrentPlaylist is called meanwhile.
			  final Playlist originalPlaylist = currentPlaylist;
			  if (originalPlaylist == null) {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
				  return;
			  }
			  final String originalId = originalPlaylist.id;
			  // A missing extra gives resource id 0, which Resources.getStringArray rejects with a
			  // NotFoundException that is not caught here.
			  final int resIdFiles = intent.getIntExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
			  final int resIdTitles = intent.getIntExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
			  final int resIdDescriptions = intent.getIntExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			  final int resIdTrackTypes = intent.getIntExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			  final String fileName = intent.getStringExtra(
					  "com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
			  // A null file name passes the empty-string test, so with the flag set savePlaylist
			  // is still called, rejects null, and ends with ERROR_SAVING.
			  final boolean saveAfterExpanding = (!"".equals(fileName)) &&
					  intent.getBooleanExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							  false);
			  Playlist expandedPlaylist = null;
			  if (cancelled) {
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, originalPlaylist.id);
				  return;
			  }
			  else if (originalPlaylist != null) {
				  Resources res = this.getResources();
				  if (res != null) {
					  this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					  if (this.expander != null) {
						  String[] files = res.getStringArray(resIdFiles);
						  String[] titles = res.getStringArray(resIdTitles);
						  String[] descriptions = res.getStringArray(resIdDescriptions);
						  String[] trackTypes = res.getStringArray(resIdTrackTypes);
						  // The expanded playlist keeps the original's expand, shuffle and repeat
						  // modes and its owner class.
						  expander.expandMode = originalPlaylist.expandMode;
						  expander.shuffleMode = originalPlaylist.shuffleMode;
						  expander.repeatMode = originalPlaylist.repeatMode;
						  expander.ownerClassName = originalPlaylist.ownerClassName;
						  
						  expandedPlaylist = expander.expand(files, titles, descriptions,
								  trackTypes).build();
					  }
				  }
			  }
			 	  
			  // Checked before the null result, so a cancelled expansion reports
			  // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			  if (expander != null && expander.isCancelled()) {
				  
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, originalId);
			  }
			  
			  else if (expandedPlaylist == null) {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, originalId);
			  }
			  else { // expandedPlaylist != null
				  // report back the status of the expanded Playlist
				  setStatus(PlaylistStatus.EXPANDED);
				  // AudioService gets the original playlist, before currentPlaylist is replaced by
				  // the expanded one.
				  AudioService.onPlaylistExpanded(originalPlaylist);
				  
				  if (expandedPlaylist != null) {
					  Intent broadcastIntent = new Intent();
					  broadcastIntent.setAction(
							  "com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  currentPlaylist = expandedPlaylist;
					  broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID",
							  expandedPlaylist.id);
					  broadcaster.sendBroadcast(broadcastIntent);
				  }
				  
				  // The status then moves from EXPANDED to SAVING and then to SAVED or
				  // ERROR_SAVING.
				  if (saveAfterExpanding) {
					  savePlaylist(expandedPlaylist, fileName);
				  }
			  }
		  }  // END ACTION_EXPAND
		  
		  else if ("com.cymelin.Hussain.Audio576851.PlaylistManager.action.SAVE".equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  final String fileName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
			  // Saves whatever playlist is current; if there is none, savePlaylist reports
			  // ERROR_SAVING.
			  savePlaylist(currentPlaylist, fileName);
		  } // END if action SAVE
		  
		  else if ("com.cymelin.Hussain.Audio576851.PlaylistManager.action.CANCEL".equals(action)) {
			  // handled in onStartCommand()
		  } // END if action CANCEL
		  
	  } // END if intent != null
	    
	}  // END onHandleIntent
	
	/**
	 * Returns a playlist only if the load was not cancelled, did not fail and is fresh; otherwise
	 * the status gives the reason. On cancel, status stays LOADING until the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				 // get the time right before loading to get maximum time for loading
				long now = System.currentTimeMillis(); 
				
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					// reported by the caller
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// With the one-day limit of 86,400,000 ms and a file stamped two days earlier,
					// age is 172,800,000, which is over the limit, so the status is STALE and null
					// is returned; a timestamp in the future gives a negative age, which is also
					// stale.
					long age = now - loader.timestamp;
					// a max age of 0 or less means never stale
					if (maxAgeMillis > 0 && (age < 0 || maxAgeMillis < age)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
					
			catch (FileNotFoundException e) {
				// Java requires this subclass catch to come before the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // END if loader != null
		
		return playlist;
	} // END loadPlaylist() ---------------------------------------------------
	
	/**
	 * Replaces the loader field with one wrapping the playlist. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast that carries the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {			
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  //else bad parameter
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	} // END savePlaylist ----------------------------------------
	
	/**
	 * The field is updated first so that later broadcasts carry the new value. commit() writes
	 * synchronously, so a component polling getStatus sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences. Editor editor;
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelin.Hussain.Audio576851.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	} // END setStatus() -------------------------------------------------------
	
	/**
	 * A missing key gives UNKNOWN. The stored text is only ever written by setStatus via name(),
	 * which keeps valueOf from throwing. The value persists after the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.cymelin.Hussain.Audio576851.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				pStatus = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pStatus;
	} // END getStatus() -------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = getStatus(context);
		if (pStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both checks read the stored status rather than the field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = getStatus(context);
		if (pStatus == PlaylistStatus.LOADING ||
				pStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = getStatus(context);
		if (pStatus == PlaylistStatus.SAVING ||
				pStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param context
	 * @param fileName
	 * @return an Intent suitable for calling Context.startService()
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Max age is 0L, so a load started with this intent is never reported as STALE.
		Intent intent = new Intent("com.cymelin.Hussain.Audio576851.PlaylistManager.action.LOAD", null, 
				context, Audio576851_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return intent;
	}
	
	/**
	 * Broadcast a common error.
	 * @param fileName may be null
	 * @param playlistId may be null
	 */
	private void broadcastError(String fileName, 
			String playlistId) {
		// The status extra is always present; the file name and playlist id are added only when
		// non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID",
				 playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
		
	} // END broadcastError() ---------------------------------------------------
	
	/**
	 * The prefix matches the action and broadcast strings, but not the extra keys, which lack the
	 * Audio576851 segment.
	 */
	public static String getActionPrefix() {
		return "com.cymelin.Hussain.Audio576851.PlaylistManager.";
	} // END getActionPrefix() ----------------------------------------------
	
} // END class Audio576851_PlaylistManager
