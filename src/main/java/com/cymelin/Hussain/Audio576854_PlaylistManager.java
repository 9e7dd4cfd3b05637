/*
 * Runs playlist load, expand, save and cancel requests and reports each result to receivers in the
 * same process through local broadcasts. Requests arrive as intents whose action and extra names
 * are built from the static prefix helpers. onStartCommand handles cancellation on the main thread
 * before the intent is queued, while onHandleIntent runs the other actions one at a time on the
 * worker thread. The last loaded or expanded playlist sits in a static field shared across intents
 * and service instances; EXPAND and SAVE work on it, so a LOAD, EXPAND or setCurrentPlaylist must
 * set it first. Each status change is written to shared preferences, so other components can query
 * progress without binding to the service.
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

public class Audio576854_PlaylistManager extends IntentService {

    /**
     * Each load and each save creates a new loader here; the field is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for
     * later LOAD and EXPAND requests handled by this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it, and onDestroy checks it so a running save is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a single intent or service instance; a successful LOAD or
     * EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio576854_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio576854_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio576854_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because every broadcast is sent from code that runs after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're saving, don't try to cancel the process.
        if (this.status != PlaylistStatus.SAVING) {
            // Cancel any load or save process that might be running.
            if (this.loader != null) {
                // Only a pending or running loader is marked, so a loader that has already
                // finished keeps its final state.
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Cancel any expander task that might be running.
        if (this.expander != null) {
            // Only a pending or running expander is cancelled, so the worker thread's isCancelled
            // check reports the cancellation.
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because this runs on the main thread, a CANCEL takes effect while a LOAD or EXPAND is
        // still running on the worker thread, instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio576854_PlaylistManager.getActionPrefix().
                    concat("action.CANCEL").equals(action)) {
                this.cancelled = true;

                // Cancel any load or save process that might be running.
                if (this.loader != null) {
                    // Unlike onDestroy, this marks the loader cancelled whatever its state,
                    // including while a save is in progress.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Cancel any expander task that might be running.
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation
                // checks.
                this.stopSelf();
            }
        }


        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where
        // CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio576854_PlaylistManager.getActionPrefix().
                    concat("action.LOAD").equals(action)) {
                // Set before the extras are read, so status queries made during the load see
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("FILENAME"));
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs =
                        intent.getLongExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("MAX_AGE_MILLISECS"), DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once, leaving the loader and the current
                // playlist untouched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist =
                            this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns; the expander test looks at whatever
                    // expander the most recent EXPAND created, and any of the three cancellations
                    // yields CANCELLED_LOADING instead of a result.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // A loaded playlist becomes current and its id is broadcast; otherwise the
                    // status loadPlaylist left behind, such as NOT_FOUND, STALE or ERROR_LOADING,
                    // goes out with PLAYLIST_NOT_LOADED.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio576854_PlaylistManager.
                                    getBroadcastActionPrefix().
                                    concat("PLAYLIST_LOADED"));
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio576854_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(Audio576854_PlaylistManager.
                                            getExtraPrefix().concat("FILENAME"),
                                    filename);
                            broadcast.putExtra(Audio576854_PlaylistManager.
                                            getExtraPrefix().concat("PLAYLIST_ID"),
                                    loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio576854_PlaylistManager.
                                getBroadcastActionPrefix().
                                concat("PLAYLIST_NOT_LOADED"));
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio576854_PlaylistManager.
                                        getExtraPrefix().concat("STATUS"),
                                status.name());
                        broadcast.putExtra(Audio576854_PlaylistManager.
                                        getExtraPrefix().concat("FILENAME"),
                                filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (Audio576854_PlaylistManager.getActionPrefix().
                    concat("action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist there is nothing to expand, so the request fails with
                // ERROR_EXPANDING and a broadcast carrying neither filename nor playlist id.
                Playlist playlistToExpand =
                        Audio576854_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;

                // The caller has to supply all four array resource ids, because each one falls
                // back to 0 when its extra is missing.
                int filesArrayId =
                        intent.getIntExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("FILES_RES_ID"), 0);
                int titlesArrayId = intent.getIntExtra(Audio576854_PlaylistManager.
                        getExtraPrefix().concat("TITLES_RES_ID"), 0);
                int descriptionsArrayId =
                        intent.getIntExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("DESCRIPTIONS_RES_ID"), 0);
                int trackTypesArrayId =
                        intent.getIntExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("TRACK_TYPES_RES_ID"), 0);
                String filename =
                        intent.getStringExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("FILENAME"));
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save flag is still read; savePlaylist
                // then rejects the null name, giving a PLAYLIST_EXPANDED broadcast followed by an
                // ERROR broadcast with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.
                            getBooleanExtra(Audio576854_PlaylistManager.
                                    getExtraPrefix().
                                    concat("SAVE_AFTER_EXPANDING"), false);
                }

                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.title);
                        if (this.expander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = resources.
                                    getStringArray(filesArrayId);
                            final String[] titles = resources.
                                    getStringArray(titlesArrayId);
                            final String[] descriptions = resources.
                                    getStringArray(descriptionsArrayId);
                            final String[] types = resources.
                                    getStringArray(trackTypesArrayId);
                            // Modes and the owner class name are copied from the source playlist
                            // onto the expander before expanding.
                            this.expander.expandMode = playlistToExpand.expandMode;
                            this.expander.shuffleMode = playlistToExpand.shuffleMode;
                            this.expander.repeatMode = playlistToExpand.repeatMode;
                            this.expander.ownerClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = this.expander.
                                    expand(files, titles, descriptions, types).
                                    build();
                        }
                    }
                }


                // Cancellation takes priority: if the expander was cancelled, CANCELLED_EXPANDING
                // is reported even when a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // broadcast carries the expanded playlist's id and that playlist becomes
                    // current.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio576854_PlaylistManager.
                                getBroadcastActionPrefix().
                                concat("PLAYLIST_EXPANDED"));
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio576854_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(Audio576854_PlaylistManager.
                                        getExtraPrefix().
                                        concat("PLAYLIST_ID"),
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs only after the expanded broadcast has been sent, moving status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            } else if (Audio576854_PlaylistManager.getActionPrefix().
                    concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(Audio576854_PlaylistManager.
                                getExtraPrefix().concat("FILENAME"));
                // SAVE always writes the current static playlist; the intent only names the file.
                final Playlist playlist =
                        Audio576854_PlaylistManager.currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (Audio576854_PlaylistManager.getActionPrefix().
                    concat("action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand(Intent, int, int)
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so onStartCommand and onDestroy can cancel it
        // mid-load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from when reading finished.
                final long loadStartedAt = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAgeMillisecs at one day (86400000) and a loader timestamp
                    // 90000000 ms before the start, the age exceeds the limit and the result is
                    // STALE with nothing built; a timestamp later than the start gives a negative
                    // age and is also STALE; a limit of 0 or less skips the check.
                    final long age = loadStartedAt - this.loader.timestamp;
                    if (maxAgeMillisecs > 0L &&
                            (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // If there's a problem saving, broadcast general save error
        boolean saveError = false;

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // creating a loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the saving loader; a CANCEL intent will mark it cancelled, but
            // onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast are reached only when save returns
                    // without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio576854_PlaylistManager.
                            getBroadcastActionPrefix().
                            concat("PLAYLIST_SAVED"));
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio576854_PlaylistManager.
                                    getExtraPrefix().concat("FILENAME"),
                            filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    saveError = true;
                }
            }
        } else {
            saveError = true;
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then commit writes synchronously on the calling thread, so
     * getStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(
                        "com.cymelin.Hussain.Audio576854.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works from any context whether or not the service is
     * running, and gives UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.cymelin.Hussain.Audio576854.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Both helpers below read the persisted status once and test it against two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * A maximum age of 0 disables the staleness check, so the file is loaded however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylist =
                new Intent(Audio576854_PlaylistManager.getActionPrefix().
                        concat("action.LOAD"), null, context,
                        Audio576854_PlaylistManager.class);
        loadPlaylist.putExtra(Audio576854_PlaylistManager.
                getExtraPrefix().concat("FILENAME"), filename);
        loadPlaylist.putExtra(Audio576854_PlaylistManager.
                        getExtraPrefix().concat("MAX_AGE_MILLISECS"),
                0L);
        return loadPlaylist;
    }

    /**
     * The ERROR broadcast carries the current status name so receivers can tell the kinds of
     * failure apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio576854_PlaylistManager.
                getBroadcastActionPrefix().concat("ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio576854_PlaylistManager.
                getExtraPrefix().concat("STATUS"), this.status.
                name());
        if (filename != null) {
            broadcast.putExtra(Audio576854_PlaylistManager.
                    getExtraPrefix().concat("FILENAME"), filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio576854_PlaylistManager.
                    getExtraPrefix().concat("PLAYLIST_ID"), playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Public so callers can build the request actions; broadcast actions insert "broadcast." after
     * this prefix, producing for example the prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.cymelin.Hussain.Audio576854.PlaylistManager.";
    }

    private static String getBroadcastActionPrefix() {
        return getActionPrefix().concat("broadcast.");
    }

    /**
     * Differs from the action prefix, so extra names must always be built through this method
     * rather than from getActionPrefix.
     */
    private static String getExtraPrefix() {
        return "com.cymelin.Hussain.PlaylistManager.extra.";
    }

}
