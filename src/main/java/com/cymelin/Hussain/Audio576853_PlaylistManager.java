/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a status in private
 * SharedPreferences so other components can query it through the static helpers. Requests hand
 * results to each other through the static lastPlaylist: a load stores the built playlist, an
 * expand reads it and replaces it with the expanded one, and a save writes whatever it holds. An
 * expand therefore needs a prior successful load or a setLastPlaylist call. Cancel requests are
 * caught on the main thread in onStartCommand and set flags that the worker checks, which is why
 * the shared fields are volatile.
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

public class Audio576853_PlaylistManager extends IntentService
{
    public Audio576853_PlaylistManager()
    {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio576853_PlaylistManager");
    }

    private static final String NAME_PREFIX = "com.cymelin.Hussain.Audio576853.PlaylistManager.";
    private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
    private static final String BROADCAST_ACTION_PREFIX = NAME_PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Extra keys use a prefix without the Audio576853 segment, unlike actions and broadcasts, so
     * senders and receivers must use these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.cymelin.Hussain.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The status is stored in this preferences file under the key "STATUS", where setStatus writes
     * it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.cymelin.Hussain.Audio576853.PlaylistManager";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, so it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so a cancel from the main thread reaches whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; the load path checks it after loading, and the expand path checks
     * it before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives a single service instance and can pass from one request to
     * the next.
     */
    private static Playlist lastPlaylist;


    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }


    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A loader that is running while the status is SAVING is the one writing the file, so it
        // is left alone and the save can finish; a load or expansion still in progress is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // after another, so a cancel handled there would only run after the work it is meant to
        // stop; stopSelf then leads to onDestroy.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued for onHandleIntent, where
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent
                // passes 0, which disables the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name fails at once with ERROR_LOADING; when the name is
                // null, the error broadcast carries no file name.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancel that
                    // arrives at any point of the load reports CANCELLED_LOADING, and any playlist
                    // that was built is not stored.
                    if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers stale, missing, failed and cancelled-inside-loader
                    // loads, and the status extra tells receivers which one applied; for example,
                    // a file saved 36 hours ago with a one-day limit gives STALE.
                    if (playlist == null)
                    {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    } else if (playlist != null)
                    {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getLastPlaylist see the new one.
                        lastPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a later setLastPlaylist cannot change the input in the
                // middle of the expansion.
                final Playlist inputPlaylist = lastPlaylist;

                if (inputPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist outputPlaylist = null;
                // The input id is kept for the error broadcasts below, since outputPlaylist may be
                // null there.
                String playlistId = inputPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not the empty string; a null name
                // with the flag set still gets through, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean savePlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

                        if (expander != null)
                        {
                            // Four parallel string arrays are read from the resource ids passed in
                            // the intent.
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The input playlist's modes and owner are copied so the expanded
                            // playlist keeps them.
                            expander.expandMode = inputPlaylist.expandMode;
                            expander.shuffleMode = inputPlaylist.shuffleMode;
                            expander.repeatMode = inputPlaylist.repeatMode;
                            expander.ownerClassName = inputPlaylist.ownerClassName;

                            outputPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (outputPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // EXPANDED is set before any save; when saving follows, the status moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(inputPlaylist);

                if (outputPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced before the save below, so a later ACTION_SAVE also
                    // writes the expanded playlist.
                    lastPlaylist = outputPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (savePlaylist)
                {
                    savePlaylist(outputPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = lastPlaylist;

                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }


    /**
     * Returns a built playlist only when the file loads and is fresh enough, and sets a status for
     * each outcome. The age is the time taken before loading minus loader.timestamp, so the time
     * spent loading does not count. With a limit of 86,400,000 ms, a timestamp 90,000,000 ms old
     * gives STALE and null. A limit of zero or less skips the check, and a load cancelled inside
     * the loader returns null with the status left at LOADING.
     */
    private Playlist loadPlaylist(final String loadedPlaylistFileName, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long timeNow = System.currentTimeMillis();
                loader.load(this, loadedPlaylistFileName);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return null;
                }
                long playlistAge = timeNow - loader.timestamp;

                // A negative age, meaning the timestamp lies after the current time, is also
                // treated as stale.
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
                {
                    // Saved playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else
                {
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is passed to AudioService; stale ones are never built.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ignore)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Writes the playlist through a new loader that also replaces the loader field; the SAVING
     * status set first is what keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }


    /**
     * The broadcast carries the current status name, so callers set the status before calling;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes the preference before returning, so a getStatus call made after setStatus
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored name back
     * into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Passes a maximum age of 0, which turns off the staleness check, so any saved playlist that
     * loads is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio576853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns NAME_PREFIX, which also begins every action and broadcast name defined here.
     */
    public static String getActionPrefix()
    {
        return NAME_PREFIX;
    }
}
