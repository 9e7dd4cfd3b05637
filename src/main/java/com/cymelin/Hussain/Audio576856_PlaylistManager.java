/*
 * Runs playlist requests one at a time on the IntentService worker thread and reports each outcome
 * as a local broadcast. LOAD reads a file through PlaylistLoader and keeps it only if its
 * timestamp is within a maximum age. EXPAND builds a new playlist from the current one and four
 * string-array resources through PlaylistExpander. SAVE writes the current playlist to a file. The
 * static current playlist is what LOAD and EXPAND produce and what EXPAND and SAVE consume, and
 * every status change is written to shared preferences so the static helpers can report progress
 * to other components.
 */
package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cymelin.Hussain.Playlist.PlaylistExpander;
import com.cymelin.Hussain.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio576856_PlaylistManager extends IntentService {

	/**
	 * Replaced after a successful load or expansion, and read as the template by EXPAND and as the
	 * source by SAVE.
	 */
	static private Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;	
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every action and broadcast name used below starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.cymelin.Hussain.Audio576856.PlaylistManager.";
	}
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile for the worker to see the change.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into preferences by setStatus and sent as the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can mark
	 * work on the worker thread as cancelled.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager localBroadcaster;
	
	public Audio576856_PlaylistManager() {
	    super("Audio576856_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override	// IntentService
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save that is under way is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override /* IntentService */
 	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the request being handled; the intent is still
		// passed on and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.cymelin.Hussain.Audio576856.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
 		return super.onStartCommand(intent, flags, startId);
 	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelin.Hussain.Audio576856.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
            	// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
            	// turns the age check off.
            	long maxAgeMillis = intent.getLongExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
            	
            	// A missing or empty filename is reported as ERROR_LOADING before any loader is
            	// created.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Cancellation is checked only after loading returns, through the flag or through
            	// either worker object.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	if (playlist != null) {
	            	if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // The current playlist is set before sending, so receivers can read the
	                    // new playlist through getCurrentPlaylist.
	                    setCurrentPlaylist(playlist);
	                    broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
	         			broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        			localBroadcaster.sendBroadcast(broadcastIntent);
	            	}
	            	return;
            	}

    			Intent errorIntent = new Intent();
    	        errorIntent.setAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        // The status at this point comes from loadPlaylist, such as STALE, NOT_FOUND or
    	        // ERROR_LOADING.
    	        errorIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
    	        errorIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(errorIntent);
            } else if ("com.cymelin.Hussain.Audio576856.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Taken as a local copy, so a change to the static field during expansion does not
            	// affect this request.
            	final Playlist template = currentPlaylist;
            	if (template == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	            	return;
            	}
            	
            	final String templatePlaylistId = template.id;

            	// All four IDs must name string-array resources; getStringArray throws
            	// Resources.NotFoundException for an unknown ID such as the default 0.
            	int filesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        		// If the expanded playlist is to be saved, get its filename:
            	String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
            	// Saving needs the flag and a filename other than the empty string; a null
            	// filename passes here and is then reported by savePlaylist as ERROR_SAVING.
            	boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
        		Playlist playlist = null;
            	if (cancelled) {
            		playlist = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, template.id);
            		return;
            	} else if (template != null) {
	            	Resources resources = getResources();
	            	if (resources != null) {
						playlistExpander = new PlaylistExpander(template.id, template.title);
	            		if (playlistExpander != null) {
		                   	String[] files = resources.getStringArray(filesResId);
		                   	String[] titles = resources.getStringArray(titlesResId);
		                   	String[] descriptions = resources.getStringArray(descriptionsResId);
		                   	String[] trackTypes = resources.getStringArray(trackTypesResId);
	            			
	            			// The expanded playlist takes its modes and owner class from the
	            			// template.
	            			playlistExpander.expandMode = template.expandMode;
	            			playlistExpander.shuffleMode = template.shuffleMode;
	            			playlistExpander.repeatMode = template.repeatMode;
	            			playlistExpander.ownerClassName = template.ownerClassName;
	
	            			playlist = playlistExpander
			    						.expand(files, titles, descriptions, trackTypes)
			    						.build();
	            		}
	            	}
            	}
            	
            	// Checks for a cancel that arrived while expand was running.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, templatePlaylistId);
                	return;
                }
        		if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);

            		// AudioService is passed the template playlist here.
            		AudioService.onPlaylistExpanded(template);
            		
 	            	if (playlist != null) {
        	    		Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
 	            	}

 	        		// Runs after the EXPANDED broadcast, so listeners see a SAVED or ERROR_SAVING
 	        		// status follow it.
 	        		if (savePlaylist) {
            			savePlaylist(playlist, filename);
 	        		}
    			} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, templatePlaylistId);
            	}
            } else if ("com.cymelin.Hussain.Audio576856.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME");
            	// If there is no current playlist, or the filename is null or empty, savePlaylist
            	// reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.cymelin.Hussain.Audio576856.PlaylistManager.action.CANCEL".equals(action)) {
            	// Nothing to do here
            }
        }
    }
    
    /**
     * Returns null for a missing file, a read error, a failed or cancelled load, or a stale file,
     * and records the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

    	// A new loader is made for each request and stored in the field so that a cancel can reach
    	// it.
    	playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
	        try {
	        	// Time is read before loading, so the time spent loading does not count towards
	        	// the file's age.
	        	long now = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { 
					long ageMillis = now - playlistLoader.timestamp;
					
					// && binds tighter than ||. Example: with maxAgeMillis 86400000 and a
					// timestamp two hours old, ageMillis is 7200000 and the playlist is FRESH; a
					// timestamp in the future gives a negative age and is STALE unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = playlistLoader.build(this);
	
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); 
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }

    /**
     * Any path that does not reach the return below falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	// SAVING also stops onDestroy from marking this loader cancelled.
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// The loader here wraps the playlist to be written and replaces any loader from an
	    	// earlier load.
	    	playlistLoader = new PlaylistLoader(playlist);
	        if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    static final private String PREFS_NAME = "com.cymelin.Hussain.Audio576856.PlaylistManager",
    					  PREF_STATUS = "STATUS";
    
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save status to preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Returns UNKNOWN when no status is stored. The stored text is passed to valueOf, which throws
	 * IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
		return status;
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
	 * A max age of 0 accepts any file that loads without error, whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576856.PlaylistManager.action.LOAD", null, context, Audio576856_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status, and adds the filename and playlist ID
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", filename);
		}
		if (playListId != null) {
			intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Equals 86400000 milliseconds.
	 */
	private static final long ONE_DAY_MILLISECS = 24l * 3600 * 1000;
}
