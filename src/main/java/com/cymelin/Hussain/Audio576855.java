/*
 * Shows one audio playlist in a RecyclerView above a bar of player controls (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and status text), and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio576855_PlaylistManager; requests go out as started-service intents and the answers come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop releases every one of them, so the two methods must stay
 * paired. Playback changes reach the screen through AudioServiceReceiver and refreshPlaybackState.
 * Row context menus open track info dialogs, share text, manage cached downloads or set a track as
 * a ringtone, notification or alarm sound after the permission steps succeed.
 */
package com.cymelin.Hussain;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio streams.
 */

public class Audio576855 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //------------------------------------------------------------------------
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar swatch color once onToolbarSwatchReady gets one that is not white. That
     * method paints the music controls bar with it; until then the bar keeps its layout
     * background.
     */
    private int toolbarColor;

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the "material" key,
     * so every instance of the screen answers the same way.
     */
    @Override
    protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing the parents means
        // editing resources rather than this method.
        String classes[] = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate, so analytics events and the
        // visible title always match.
        String title = getString(R.string.Audio576855_activity_title);
        return title;
    }

    //------------------------------------------------------------------------
    private static boolean enabled = true;
    /**
     * Obtained in onCreate before onStart runs. All three receivers are registered and
     * unregistered through this same instance, so they only hear broadcasts that are sent through
     * LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * posts to the main thread's looper. Track info callbacks use it to reach dialogs from
     * whatever thread they finish on.
     */
    private final Handler handler = new Handler();

    //------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------
    private static final String SHOWING_TRACK_INFO_KEY              = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key renamed on one
     * side only makes the value silently come back as its default (false, null or 0).
     */
    private static final String LAST_BAD_7_HTML_KEY                 = "LastBad7Html";

    /**
     * Under this key the bundle holds trackItem, the track whose info was being fetched. onCreate
     * treats its presence as a fetch still in progress, and that choice lowers the playlist load
     * age to zero.
     */
    private static final String GETTING_TRACK_INFO_KEY              = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY                = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY                = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY               = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY                 = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY            = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY          = "TrackInfoDescription";
    /**
     * Saved only while the track info dialog is showing and has a scroll view. onCreate reads it
     * with a default of 0, so the dialog otherwise reopens at the top.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY             = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY                     = "StatusText";
    /**
     * Keeps a refresh request that was made before the options menu existed, so the spinner can
     * start again after the menu is created.
     */
    private static final String START_PROGRESS_KEY                  = "StartProgressWhenActionReady";
    /**
     * Restores whether the refresh menu item should be kept, which onCreateOptionsMenu decides
     * from needRefresh.
     */
    private static final String NEED_REFRESH_KEY                    = "NeedRefreshAction";
    /**
     * Lets a restored activity skip rechecking whether the playlist is expandable when the
     * playlist manager is already busy.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_KEY          = "PlaylistIsExpandable";

    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only null ones
     * and onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once; the
     * share actions use it to name the app when they have no track text.
     */
    int appNameId = -1;
    /**
     * pendingAction and pendingItemIndex carry a context-menu group id and a row index across the
     * permission dialog, the system permission prompt and the write-settings screen. -1 means
     * nothing is pending, and every refusal or cancel path resets both to -1.
     */
    private int pendingAction = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the previous one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor start equal and are overwritten by applyColors during
     * onCreate. Shuffle and repeat indicators use inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onTrackInfoLoaded resets it to 0 for
     * each new dialog, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    // track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is running or about to start.
     * It is cleared when results arrive, when the fetch fails and when the progress dialog is
     * cancelled.
     */
    AudioItem trackItem;

    /**
     * The running info fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    InfoTask infoTask;
    /**
     * Volatile because it can be read and written from threads other than the main one. isNewHtml
     * compares it with a track uri; when they are equal, a live stream's metadata is not fetched
     * again and an empty result is shown. It is kept across recreation in the bundle.
     */
    volatile String lastBad7Html;

    /**
     * Mirrors the text last passed to setStatusText, even when no title view was found.
     * refreshPlaybackState and the receivers compare it with the no_track string to decide whether
     * to replace it.
     */
    private String statusText;
    /**
     * Chooses between building the playlist directly and going through the playlist manager.
     * onRestart and onStop also use it to decide whether to reload or save.
     */
    private boolean playlistExpandable;

    //------------------------------------------------------------------------
    private static final String PLAYLIST_FILENAME           = "Audio576855_playlist.json";

    /**
     * Identifier given to every playlist built here. It is also put on the play intent for a
     * download-then-play request.
     */
    private static final String PLAYLIST_ID                 = "Audio576855/playlist_1017529_841869_576855";
    /**
     * AUDIO_CACHE_FILENAME becomes the cache service's current cache, and CACHE_FILENAME is handed
     * to it for merging when the cache connection is made.
     */
    private static final String AUDIO_CACHE_FILENAME        = "audio_cache.dat";
    private static final String CACHE_FILENAME              = "Audio576855_cache.dat";

    /**
     * Extras put on the expand, load and save intents sent to Audio576855_PlaylistManager. The
     * resource ids point at the parallel track arrays used by the direct build path in onCreate.
     */
    private static final String EXTRA_FILES_RES_ID          = "com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME              = "com.cymelin.Hussain.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.cymelin.Hussain.PlaylistManager.extra.STATUS";

    /**
     * Service actions this screen sends to the playlist manager: expand from resources, load a
     * saved file, and save the current playlist.
     */
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.cymelin.Hussain.Audio576855.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_LOAD_ACTION   = "com.cymelin.Hussain.Audio576855.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION   = "com.cymelin.Hussain.Audio576855.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions from the playlist manager. onStart registers for all five, and
     * PlaylistManagerReceiver handles each one.
     */
    private static final String PLAYLIST_LOADED_ACTION      = "com.cymelin.Hussain.Audio576855.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION  = "com.cymelin.Hussain.Audio576855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION       = "com.cymelin.Hussain.Audio576855.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION    = "com.cymelin.Hussain.Audio576855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLISTMANAGER_ERROR_ACTION= "com.cymelin.Hussain.Audio576855.PlaylistManager.broadcast.ERROR";

    /**
     * AUDIO_ACTION_START is used only on the intent that binds the audio service.
     * AUDIO_ACTION_PLAY is used on the play intent wrapped in a PendingIntent for
     * download-then-play.
     */
    private static final String AUDIO_ACTION_START          = "com.cymelin.Hussain.audio.action.START";
    private static final String AUDIO_ACTION_PLAY           = "com.cymelin.Hussain.audio.action.PLAY";
    private static final String AUDIO_EXTRA_PLAYER_TYPE     = "com.cymelin.Hussain.extra.PLAYER_TYPE";
    private static final String AUDIO_EXTRA_TRACK_INDEX     = "com.cymelin.Hussain.extra.TRACK_INDEX";
    private static final String AUDIO_EXTRA_PLAYLIST_ID     = "com.cymelin.Hussain.extra.PLAYLIST_ID";
    private static final String AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_EXTRA_TITLE           = "com.cymelin.Hussain.extra.TITLE";
    private static final String AUDIO_EXTRA_PLAYLIST_LOAD_INTENT = "com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_EXTRA_STATE           = "com.cymelin.Hussain.extra.STATE";
    private static final String AUDIO_EXTRA_SEEK_POSITION   = "com.cymelin.Hussain.extra.SEEK_POSITION";
    private static final String AUDIO_EXTRA_NOW_PLAYING_TEXT = "com.cymelin.Hussain.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_EXTRA_ERROR_MESSAGE   = "com.cymelin.Hussain.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions from the audio service. AudioServiceReceiver handles them only while the
     * service is playing this screen's playlist.
     */
    private static final String AUDIO_BROADCAST_STATE_CHANGED            = "com.cymelin.Hussain.broadcast.STATE_CHANGED";
    private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_BROADCAST_POSITION_CHANGED         = "com.cymelin.Hussain.broadcast.POSITION_CHANGED";
    private static final String AUDIO_BROADCAST_TRACK_CHANGED            = "com.cymelin.Hussain.broadcast.TRACK_CHANGED";
    private static final String AUDIO_BROADCAST_ERROR                    = "com.cymelin.Hussain.broadcast.ERROR";

    /**
     * Preferences file that stores the repeat and shuffle modes as enum names. getRepeatMode and
     * getShuffleMode parse them back with valueOf, so only names of the current enum constants may
     * be written here.
     */
    private static final String AUDIO_PREFS_NAME               = "com.cymelin.Hussain.AudioActivity";
    private static final String AUDIO_PREFERENCE_REPEAT        = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Created in onCreate and used throughout. Adapter lookups elsewhere use recyclerView without
     * a null check, so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * object, and the playlist manager broadcasts can replace it with a newly loaded one.
     */
    private Playlist playlist;
    private PendingLoad pendingLoad;

    /**
     * Taken from the launching intent's "AutoPlayTrack" extra on a fresh start only. Whichever of
     * updatePlaylistView or onServiceConnected first finds both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;                 // auto-play a track from the playlist
    /**
     * Request code for the write-settings screen. It differs from the group ids 1 to 3, which
     * double as permission request codes, so onActivityResult and onRequestPermissionsResult do
     * not confuse the two flows.
     */
    private static final int SETTINGS_CODE = 50;

    /**
     * Intents for the cache service, used only when it is not bound. They carry the uri and, for
     * downloads, whether to play when finished and the PendingIntent to fire.
     */
    private static final String DOWNLOAD_ACTION = "com.cymelin.Hussain.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION   = "com.cymelin.Hussain.AudioCache.action.DELETE";
    private static final String FILE_URI_EXTRA        = "com.cymelin.Hussain.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA        = "com.cymelin.Hussain.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.cymelin.Hussain.extra.AUTOPLAY_INTENT";

    //------------------------------------------------------------------------
    // Menu attributes
    private MenuItem refreshItem;
    /**
     * needRefresh keeps the refresh menu item; it is true when the playlist comes through the
     * playlist manager. startProgressWhenReady records a refresh that started before the menu
     * existed.
     */
    private boolean needRefresh;
    private boolean startProgressWhenReady;

    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * When true, the first track is played once both the playlist and the audio service are
     * available; onCreate starts it as false and both consumers reset it after acting.
     */
    private boolean pendingPlayFirst;
    /**
     * True while the track info dialog is up. It is cleared by the dialog's OK button or by
     * cancelling, and saved across recreation.
     */
    boolean showingTrackInfo;

    //------------------------------------------------------------------------
    // Media player controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily with findViewById and cached. onStop clears
     * trackTitleView and seekBar so they are looked up again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the service binder in onServiceConnected and null before the first connection.
     * Most callers check it for null, since button clicks and broadcasts can arrive before binding
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true in onServiceConnected; cacheBound does the same for the cache
     * connection. onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the bound services it reads.
     */
    private CacheUpdateTask cacheUpdateTask;


    //////////////////////////////////////////////////////////////////////////////
    //
    // Menu item preference
    //
    //////////////////////////////////////////////////////////////////////////////
    /** Controls whether the ringtone menu item is enabled in the context menu **/
    private boolean ringtoneMenuEnabled = true;
    /** Controls whether the notification sound menu item is enabled in the context menu **/
    private boolean notificationMenuEnabled = true;
    /** Controls whether the alarm sound menu item is enabled in the context menu **/
    private boolean alarmMenuEnabled = true;
    /** Controls whether the share menu item is enabled in the context menu **/
    private boolean shareMenuEnabled = true;
    /** Controls whether the share menu item is enabled in the main menu **/
    private boolean shareOptionEnabled = true;

    // Returns whether the cached file with the given name exists on the device
    private boolean cachedFileExists(String fileName) {
        // Returns false when the cache service is unbound or the name is null or empty; otherwise
        // it asks the service for the full path and checks the disk. For example, a cache item
        // with fileName "t1.dat" whose file was removed from storage reports false.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Updates the cache status of the playlist items in the background
    final class CacheUpdateTask extends AsyncTask {
        /**
         * doInBackground reads this without a null check, so it must be assigned before the task
         * is executed.
         */
        Audio576855 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            // Becomes true whenever a cache entry's flag or status is changed. onPostExecute only
            // refreshes the list when this is true.
            boolean changed = false;

            // Both the playlist and the bound cache service are needed; otherwise nothing is
            // touched and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // The two cache settings are read once per pass, so a change made during the pass
                // takes effect on the next one.
                boolean enableCaching = CacheSettings.isAllowed();
                boolean enablePrecaching = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also makes the cache statuses agree with
                // what is playing; without it only the stored files are checked.
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is used in place of the
                    // service's current item, so the per-item currentTrack checks compare against
                    // that empty item.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before every item, so cancel(true) in onStop stops
                    // the loop between items rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            // Only items that already have a cache entry are checked; items never
                            // cached are left without one.
                            if (activity.cacheService.containsEntry(key)) {
                                // Verify that the files for any pinned entries still exist
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A pinned entry loses its flag when caching is disabled or its
                                // file is gone. An unpinned DOWNLOADED entry gets the flag if its
                                // file exists, or is reset to NONE if it does not. Both DOWNLOADED
                                // outcomes count as a change.
                                if (cacheItem.pinned) {
                                    if (!enableCaching || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Update the pre-cached status
                                CacheItem.Status state = cacheItem.status;
                                // A QUEUED entry is enqueued for download again only when auto
                                // download is enabled and the item is cacheable and not a live
                                // stream.
                                if (enablePrecaching && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING status is left alone only for the
                                    // current track of the playlist being played; any other item
                                    // showing it is reset to STOPPED.
                                    if (!playingPlaylist || !currentTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Show status of the item that is currently playing
                            if (playingPlaylist && currentTrack) {
                                // The track being played gets STREAMING or PLAYING from the
                                // service, or PAUSED when paused. A stopped service leaves its
                                // status as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {    // playback service is not bound
                    // Without the audio service only the pinned and downloaded checks run, since
                    // no playback state is available to compare against.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.containsEntry(key)) {
                                // Verify that the files for any pinned entries still exist
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (!enableCaching || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // If the cache service is not bound, we don't change the status of any items
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled,
            // which avoids redrawing after onStop.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Activity life cycle callbacks
    //
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set from the saved bundle when a track info fetch was in progress; it then keeps the
        // playlist load age at zero below.
        boolean gettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize toolbar
        setToolbarTitle(R.string.Audio576855_activity_title);

        // initialize player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from the stub into the layout. setInflatedId(View.NO_ID) lets
        // the inflated root keep the id from the music_controls layout, which onToolbarSwatchReady
        // and applyColors look up later.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // initialize the user interface
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility.
        // The other buttons only need this activity as their click listener.
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so row updates skip a full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The restored values take effect before any playlist is loaded. setStatusText is called
        // right away because the title view exists once the controls are inflated.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = trackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the screen after rotation does
        // not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;
        // If the playlist manager is already loading or expanding, no new request is sent; its
        // result arrives later as a broadcast to PlaylistManagerReceiver.
        boolean managerLoaded = Audio576855_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerLoaded) { // manager is not loaded
            // Decided from the track types and files arrays; an expandable list must go through
            // the playlist manager rather than being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio576855_track_types, R.array.Audio576855_track_files);
            if (playlistExpandable) {
                // playlist will be loaded from the playlist manager, not directly
                needRefresh = true;
                // A saved playlist up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is requested
                // normally; 0 is passed instead while the track info dialog is shown or being
                // fetched.
                long maxAgeMillis = 0;
                // accept a saved playlist up to a day old unless track info is being shown or fetched
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                requestLoad(maxAgeMillis);
            } else {
                // load playlist directly without using the playlist manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The direct path builds the whole playlist in place from the four parallel
                // resource arrays, with the saved shuffle and repeat modes, and shows it at once.
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio576855_track_files,
                        R.array.Audio576855_track_titles, R.array.Audio576855_track_descriptions, R.array.Audio576855_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else { // manager is loaded
            // On a fresh start the expandable flag is worked out again; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio576855_track_types, R.array.Audio576855_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is started only while the manager is expanding, since only an expand
            // ends in the broadcast that stops it.
            if (Audio576855_PlaylistManager.isExpanding(this)) { // playlist manager is loading playlist
                startRefreshing();
            }
        }

        // Volume buttons control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyColors take the text color from the toolbar theme, until
        // a real toolbar swatch arrives in onToolbarSwatchReady.
        applyColors(Color.WHITE);
    }

    /**
     * White means "use the toolbar theme's text color"; any other value is used directly as the
     * active color. If the theme attribute is missing when white is passed, activeColor keeps its
     * previous value. The inactive color is then derived from the active color through the theme.
     * Play, pause, previous, next, the title and both times get the active color; shuffle and
     * repeat start inactive until their update methods recolor them.
     */
    private void applyColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == Color.WHITE) {
            int attrId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, attrId));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, attrId), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titlePaletteSwatchColor) {
        // A non-white toolbar swatch becomes the background of the controls bar. The title palette
        // swatch is passed on to applyColors, so a white one falls back to the theme colors.
        if (toolbarSwatchColor != Color.WHITE) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titlePaletteSwatchColor);
    }

    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Lowercases the literal, so it returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made on another screen applies
        // here when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Connect to media service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Connect to the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Connect to the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLISTMANAGER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update play/pause buttons and seekbar
        refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the manager path reacts on restart. EXPANDED asks for a fresh expand, SAVED reloads
        // the saved file with a one-day age limit, and any other status leaves the playlist as it
        // is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio576855_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onPause() {
        // Saves the list position and playback state to the activity preferences, which
        // updatePlaylistView reads back to restore the scroll position.
        super.onPause();

        // Remember the list position and playback state
        savePositionState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; an expand saves
        // by itself because the expand intent asks it to.
        if (playlistExpandable && !Audio576855_PlaylistManager.isSavingOrExpanding(this)) {
            requestSave();
        }

        // The cache pass is cancelled before the services it reads are unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // bindRequested is cleared with serviceBound so that onStart binds again. A bind that was
        // requested but never connected is released too.
        if (serviceBound || bindRequested) {
            // unbindService is paired with the bindService calls in onStart and playTrack. The
            // cache service is unbound every time because onStart binds it every time.
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        this.unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are cleared so the next start finds them again, and a cleared
        // trackTitleView lets refreshPlaybackState write the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callback does not show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Keep activity alive across changes in configuration
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change before delegating
        // to the base class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Save state of the activity
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // trackItem is written only when non-null, so onCreate can tell an in-progress fetch from
        // none by a null read. The scroll offset is captured only while the dialog is showing and
        // its scroll view exists.
        super.onSaveInstanceState(outState);
        if (trackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Playlist View
    //
    ///////////////////////////////////////////////////////////////////////////////

    // asks the playlist manager to expand the playlist
    private void expandPlaylist() {
        // The playlist handed to the manager is built without adding tracks; it carries the id,
        // the saved modes and this class's name. The intent then names the track resource arrays
        // and the file to save to, and the spinner runs until PLAYLIST_EXPANDED or an expand error
        // arrives.
        Intent expand = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(), Audio576855_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio576855_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audio576855_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio576855_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio576855_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio576855_track_types);
        expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
        startRefreshing();
    }

    // shows the playlist in the list and starts any pending playback
    private void updatePlaylistView() {
        // The first call creates the adapter; later calls swap the playlist into the existing one
        // so the RecyclerView keeps its adapter.
        if (null == recyclerView) { return; }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio576855));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences data = getPreferences(MODE_PRIVATE);
        // Scrolls to the "listIndex" saved by savePositionState, or to the top if none was saved.
        if (data != null) {
            int savedListIndex = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Pending playback needs both the playlist and the service. When either is missing,
        // autoPlayTrack and pendingPlayFirst stay set for onServiceConnected to handle.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play track starts only if the service is stopped, or is paused on a
                // different playlist. A service already paused on this playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play track, the first track is started only when pendingPlayFirst
                // asks for it, under the same stopped-or-paused-elsewhere rule.
                if (!pendingPlayFirst) {
                    return;
                }
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // PlaylistAdapter.ItemClickListener
    //
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        String eventPrefix = getEventPrefix();
        String title = getActivityTitleForAnalytics();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Play audio
    //
    ///////////////////////////////////////////////////////////////////////////////
    private void playTrack(int index) {

        // The playlist's current index is set before the item is checked, so the selection moves
        // even when the adapter has no such item or the service is unbound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the item on which the user clicked
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null);
        if (item == null) {
            return;
        }

        // The service is given this playlist, told to start from index 0 and not to resume the old
        // position; then a play intent carries the chosen index. Without a bound service nothing
        // is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // Tell the service which audio item on the list needs to be playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackState replace the status text
            // with the service's now-playing text.
            trackTitleView = null;
            // If the connection dropped, the same play intent is used to bind again, and
            // onServiceConnected refreshes the controls once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Repeat and Shuffle handlers
    //
    ///////////////////////////////////////////////////////////////////////////////
    private SharedPreferences getAudioPrefs() {
        // Repeat and shuffle are stored in their own named preferences file, separate from the
        // activity preferences that hold the list position.
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        return preferences;
    }

    /**
     * Applies the repeat mode to the service and to the shown playlist, updates the icon, stores
     * the enum name and shows the message when it is not empty. Menu choices pass null, so only
     * indicator taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat icon
        updateRepeatIcon(repeatMode);

        // Remember the repeat mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFERENCE_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The shown playlist is shuffled when shuffle is turned on. Below, the local variable named
     * playlist is the service's playlist and this.playlist is the field; the service's copy is
     * shuffled only when hasSameOrder does not report the same order as the field's list, or the
     * field is null.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(playlistMode);

        // Remember the shuffle mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFERENCE_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as the default. valueOf either returns a constant or throws,
     * so the fallback chain below runs only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Get the saved repeat mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String str = prefs.getString(AUDIO_PREFERENCE_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(str);
        }

        // Otherwise use the value from the playlist or audio service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; like getRepeatMode, the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get the saved shuffle mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String str = prefs.getString(AUDIO_PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be a ShuffleMode name; valueOf throws for any other string.
            mode = Playlist.ShuffleMode.valueOf(str);
        }

        // Otherwise use the value from the playlist or audio service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible,
     * along with the player state name and current index from the playlist when one exists.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex contains the item at the top of the visible part of the RecyclerView
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Set as Ringtone or Notification Sound
    //
    /////////////////////////////////////////////////////////////////////////////

    static final String ACTION_RINGTONE_SET = "com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET";
    /**
     * Broadcast actions from SetRingtoneService and the extras sent to it. onStart registers
     * SetRingtoneReceiver for both actions.
     */
    static final String ACTION_ERROR = "com.cymelin.Hussain.SetRingtoneService.ERROR";
    static final String AUDIO_ITEM_EXTRA = "com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER_EXTRA = "com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE_EXTRA = "com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Values passed as RINGTONE_TYPE_EXTRA. getSetTypeLabel accepts only these three and throws
     * for anything else, so each caller must pass one of them.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    // Asks the set ringtone service to set the item as a ringtone, notification or alarm sound
    private void setAsSound(int index, int type) {
        // check for external storage first
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; the toast names the chosen kind through
        // getSetTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index outside the playlist gives a null item and the "could not get selected
            // item" toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {

                // don't allow setting a sound from a live stream
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // don't allow setting a ringtone on a device without phone support
                if (!isVoiceCapable() && (type == RINGTONE_TYPE)) {
                    // A ringtone needs a device with phone support; notification and alarm sounds
                    // do not.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the whole item, the playlist's folder and the type, and reports
                // back through the broadcasts that SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(AUDIO_ITEM_EXTRA, item);
                intent.putExtra(AUDIO_FOLDER_EXTRA, playlist.folder);
                intent.putExtra(RINGTONE_TYPE_EXTRA, type);

                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Registered in onStart and unregistered in onStop to hear back from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results are received while the screen is started, and neither changes the
            // screen.
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
                // do nothing
            } else if (ACTION_ERROR.equals(action)) {
                // do nothing
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Playlist Manager receiver
    //
    //////////////////////////////////////////////////////////////////////////////

    // Hands a newly loaded playlist to the audio service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when either side is null. If the service has no
        // playlist, the new one is given to it directly. If the service holds a different playlist
        // (isSamePlaylist false), the service is left alone. Otherwise the current track is
        // carried over: for example, a service on "b.mp3" at index 3, with "b.mp3" at index 5 in
        // the new list, gives the new list current index 5. The service's state is copied before
        // the list is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When servicePlaylist.equals reports it matches the activity's list, the index
                // recovery is skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if its item there matches the
                    // service's current item; otherwise the item is searched for in the new list,
                    // first as an item and then by uri, and -1 means it was not found.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results while the screen is started. A loaded or expanded
     * playlist replaces the field, gets the stored modes and is synced into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist shown here; a service with no playlist counts as the same.
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // keep the repeat and shuffle modes for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio576855_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded branch below skips this because the expand intent already asks for
                    // a save.
                    requestSave();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    // If the service is paused on this playlist after the reload, the current time
                    // starts blinking, as it does on connection.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // The manager had no usable saved playlist, for example one older than the
                // requested age, so the list is expanded from resources instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // keep the repeat and shuffle modes for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio576855_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when no playlist came back, so it cannot keep
                // spinning after a finished expand.
                stopRefreshing();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // do nothing
            } else if (PLAYLISTMANAGER_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);
                if (statusString != null) {
                    // valueOf throws for a status name that PlaylistStatus does not have. Only an
                    // expand error needs handling here, because only an expand started the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Options Menu
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When sharing is enabled the share item is shown in the action bar with its icon;
        // otherwise it is removed. The refresh item exists only when needRefresh is set, and a
        // refresh requested earlier starts its spinner now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item in the action bar
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu with the inflater and this
        // menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set a check mark on the menu item corresponding to the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // set a check mark on the menu item corresponding to the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF keeps the default id; the switch only changes it for ALL_TRACKS and
                // ONE_TRACK.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        // The shuffle entries do not set isHandled, so after setting the mode the item is also
        // passed to the base class. The repeat entries act only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before the expand, so the rebuilt list can scroll
                // back to it in updatePlaylistView.
                savePositionState();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String title = getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share: {
                // With a current track, the text is listening_to filled with the now-playing title
                // (skipped when it equals no_track), then a space and the uri for remote items.
                // Without one, the playlist's current item is used. When the text stays empty the
                // app name is shared instead.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += (" ");
                        }
                        text += (currentItem.uri);
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // The audio service does not have a current track, so use the current item of the playlist
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String message = ((text.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                isHandled = true;
                break;
            }
        }

        return (isHandled || super.onOptionsItemSelected(item));
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Context Menu
    //
    //////////////////////////////////////////////////////////////////////////////

    // Audio context menu groups
    private static final int GETTING_INFO_CONTEXT_GROUP  = 6;

    /**
     * Context menu groups select the action; the menu item's id carries the row index. The SET_*
     * group ids also serve as permission request codes in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_GROUP  = 1;
    private static final int SET_NOTIFICATION_GROUP  = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_NEW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int ENDED_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Menus are built only for valid rows. A null item gets a generic header and no track info
        // entry, and the ringtone entry also needs a device with phone support.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Add menu item for track info
                contextMenu.add(GETTING_INFO_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option is only offered on devices that support phone calls
            if (ringtoneMenuEnabled  && isVoiceCapable()) {
                contextMenu.add(SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(SET_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(SET_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean isHandled = false;

        // An id of -1 or an unknown group is passed to the base class instead of being handled.
        int index = item.getItemId();
        if (index != -1) {
            isHandled = true;
            switch (item.getGroupId()) {
                case PLAY_GROUP: {
                    playTrack(index);
                    String eventPrefix = getEventPrefix();
                    String title = getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_NEW_GROUP: {
                    playTrack(index);
                    String eventPrefix = getEventPrefix();
                    String title = getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_GROUP: {
                    boolean samePlaylist = false;
                    if ((audioService != null) && (playlist != null)) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track; other rows are ignored.
                    if ((audioService != null) && samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case STOP_GROUP: {
                    boolean samePlaylist = false;
                    if ((audioService != null) && (playlist != null)) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if ((audioService != null) && samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case ENDED_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // For the current track the service is rewound to 0 so a resume starts at
                        // the beginning. For any row with a bound cache service, the cached
                        // entry's size is reset to 0, and the list is redrawn to show it.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Make sure that resume plays from the beginning of the file
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setEntrySize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded.
                        // Without a bound cache service the request is sent as an intent instead.
                        if ((item0 != null) && item0.isCacheable() && !item0.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item0.uri);
                            } else {
                                Intent intent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FILE_URI_EXTRA, item0.uri);
                                intent.putExtra(AUTOPLAY_EXTRA, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        // Download item to cache and then start playing it
                        if ((item0 != null) && item0.isCacheable() && !item0.type.isLiveStream()) {
                            // Each PendingIntent gets its own id from IdGenerator, so a second
                            // download-then-play request does not reuse and replace the first
                            // one's intent. The play intent names the track index, player type 0,
                            // the playlist id, the manager's action prefix and the title, and
                            // carries a second PendingIntent that reloads the saved playlist file.
                            int cacheRequestId = IdGenerator.next();
                            String uri = item0.uri;
                            Playlist currentPlaylist = playlist;
                            String title = item0.title;

                            String playAction = AUDIO_ACTION_PLAY;
                            Intent audioIntent = new Intent(playAction, null, this, AudioService.class);
                            audioIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
                            audioIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra(AUDIO_EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            audioIntent.putExtra(AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX, Audio576855_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                audioIntent.putExtra(AUDIO_EXTRA_TITLE, title);
                            }

                            Intent reloadIntent = Audio576855_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            int loadRequestId = IdGenerator.next();
                            audioIntent.putExtra(AUDIO_EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, loadRequestId, reloadIntent, 0));

                            int audioFlags = 0;
                            PendingIntent onFinish = PendingIntent.getService(this, cacheRequestId, audioIntent, audioFlags);
                            if (onFinish != null) {
                                // The PendingIntent fires the play request once the download
                                // finishes, whether the bound service or the DOWNLOAD intent with
                                // AUTOPLAY set carries it.
                                if (cacheService != null) {
                                    cacheService.downloadFile(uri, false, true, onFinish);
                                } else {
                                    // Ask the cache service to play the item once it has been downloaded
                                    Intent intent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FILE_URI_EXTRA, item0.uri);
                                    intent.putExtra(AUTOPLAY_EXTRA, true);
                                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, onFinish);
                                    startService(intent);
                                }

                                String eventPrefix = getEventPrefix();
                                String title2 = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling a download needs the bound service; there is no intent fallback
                    // for it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null) {
                            cacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;
                case DELETE_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete the item from the local device
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent(DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FILE_URI_EXTRA, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GETTING_INFO_CONTEXT_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads trackItem, so trackItem must be set before showDialog.
                            trackItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case SET_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is needed first. With it, the flow goes to the
                        // storage permission; without it, the settings screen is shown and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_GROUP, index);
                        } else {
                            requestWriteSettings(SET_RINGTONE_GROUP, index);
                        }
                    }
                    break;
                case SET_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_GROUP, index);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_GROUP, index);
                        }
                    }
                    break;
                case SET_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_GROUP, index);
                        } else {
                            requestWriteSettings(SET_ALARM_GROUP, index);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (shareMenuEnabled) {
                        // Builds the text for the chosen row rather than the current track, then
                        // shares it through ACTION_SEND as plain text.
                        String text = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item0 = playlist.getItem(index);
                            if (item0 != null) {
                                text = buildNowPlayingText(item0);
                                String message = ((text.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text);
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    isHandled = false;
                    break;
            }
        }

        return (isHandled ? true : super.onContextItemSelected(item));
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Runtime Permission for storage
    //
    //////////////////////////////////////////////////////////////////////////////

    private void requestStoragePermission(int id, int index) {
        // The action is remembered first so the asynchronous permission result can finish it. With
        // the permission already granted, the sound is set at once and nothing stays pending.
        pendingAction = id;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int ix) {
                        switch (ix) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingAction, the group id saved above,
                                // which onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio576855.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingAction = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            switch (id) {
                case SET_RINGTONE_GROUP:
                    setAsSound(index, RINGTONE_TYPE);
                    break;
                case SET_NOTIFICATION_GROUP:
                    setAsSound(index, NOTIFICATION_TYPE);
                    break;
                case SET_ALARM_GROUP:
                    setAsSound(index, ALARM_TYPE);
                    break;
                default:
                    // do nothing
                    break;
            }
            pendingAction = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; it tells them apart by the button constant
        // it receives. Dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Explains and then asks for the WRITE_SETTINGS permission in the system settings
    private void requestWriteSettings(int id, int index) {
        // Explains the need for write-settings access and, on OK, opens the system screen for this
        // package with SETTINGS_CODE. Cancel, any other button or dismissal clears the pending
        // action.
        pendingAction = id;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int ix) {
                switch (ix) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.cymelin.Hussain"));
                        startActivityForResult(intent, SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingAction = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingAction = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }


    private boolean canWriteSettings() {
        boolean result;
        // Before Android M there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Check the result of a runtime permission request for storage
    //
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each SET_* request code maps to its sound type and uses the saved row index. An empty
        // result array means the prompt was dismissed, and nothing is set.
        switch (requestCode) {
            case SET_RINGTONE_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE);
                }
                break;
            }
            case SET_NOTIFICATION_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, NOTIFICATION_TYPE);
                }
                break;
            }
            case SET_ALARM_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, ALARM_TYPE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset to indicate that we are not waiting for any runtime permission dialog
        pendingAction = -1;
        pendingItemIndex = -1;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Load and display metadata (track info)
    //
    //////////////////////////////////////////////////////////////////////////////

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; they are unrelated to the context
     * menu group ids.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * May be called from a worker thread, so the fields are cleared here and all dialog work is
     * posted to the main thread. With a result, the title gets the song title after two line
     * separators, for example "Morning Show", a blank line, then "Song A". The other section lists
     * online status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    void onTrackInfoLoaded(final AudioItem trackItem, final LoadResult result) {
        infoTask = null;
        this.trackItem = null;

        // Show the track info dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    if ((result != null) && (result != LoadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        String status = result.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // returns whether the given value differs from the last bad metadata page
    private boolean isNewHtml(String uri) {
        boolean result = (uri != null) && !uri.equals(lastBad7Html);
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Dialogs
    //
    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id and reused, so the track info view is inflated
        // once and later shows only rerun onPrepareDialog. Closing it by OK or by cancelling
        // clears showingTrackInfo.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the alert dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                // An indeterminate progress dialog; cancelling it stops the running fetch and
                // forgets the item, so no track info dialog follows.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop fetching track info when the progress dialog is cancelled
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every show. Each section's heading, rule and text are shown only when its string is
     * non-empty; an empty title becomes the "no title" string.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView tv;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would be lost.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // A missing trackItem, for example after the item was cleared, closes the progress
            // dialog with an error toast, posted so it runs after this prepare call and is skipped
            // if the activity is finishing or destroyed.
            AudioItem item = trackItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) { return; }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (isDestroyed()) { return; }
                            }
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio576855.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            } else {
                // Live streams fetch stream metadata unless isNewHtml rejects the uri, in which
                // case the empty result is shown straight away. Other items read their tags:
                // assets through a file descriptor, anything else through the uri.
                if (item.type.isLiveStream()) {
                    // stream metadata is only fetched for live streams
                    if (isNewHtml(item.uri)) {
                        trackItem = item;
                        MetadataListener callback = new MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, LoadResult.empty());
                    }
                } else {
                    trackItem = item;
                    TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String file = item.uri;
                            String assetPath;
                            // The screen is its list's asset folder while the list is still loading.
                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // With a folder such as "tracks" and a file "a.mp3" the asset path is
                            // "tracks/a.mp3"; a null or empty folder uses the file name alone.
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + file;
                            } else {
                                assetPath = file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the progress dialog is replaced by a toast naming the file.
                            e.printStackTrace();
                            infoTask = null;
                            this.trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) { return; }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                            if (isDestroyed()) { return; }
                                        }
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio576855.this,
                                                getString(R.string.error_loading_file_asset, item.uri), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        UriInfoTask task = new UriInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Handle activity results
    //
    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The settings screen's result code is ignored; the grant is checked again directly. With
        // it, the remembered action continues to the storage permission step; without it, nothing
        // stays pending.
        switch (requestCode) {
            case SETTINGS_CODE:
                // this section is for write settings
                boolean granted = canWriteSettings();
                if (granted) {
                    if ((pendingAction != -1) && (pendingItemIndex != -1)) {
                        requestStoragePermission(pendingAction, pendingItemIndex);
                    }
                } else {
                    pendingAction = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                // do nothing
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Call State Handler
    //
    //////////////////////////////////////////////////////////////////////////////

    private boolean isVoiceCapable() {
        // A missing telephony service counts as voice capable; only PHONE_TYPE_NONE rules it out.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Helper methods for context menu and track info dialog
    //
    //////////////////////////////////////////////////////////////////////////////

    private String getSetTypeLabel(int setType) {
        // Maps the three sound types to their display strings, used in the storage and live stream
        // error toasts.
        String setTypeLabel;
        switch (setType) {
            case RINGTONE_TYPE:
                setTypeLabel = getString(R.string.ringtone);
                break;
            case NOTIFICATION_TYPE:
                setTypeLabel = getString(R.string.notification_sound);
                break;
            case ALARM_TYPE:
                setTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return setTypeLabel;
    }

    /**
     * With a title, any non-empty artist, album and year follow it in parentheses, joined by
     * commas: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Remote items then get
     * a space and the uri. Without a title the uri alone is used. The result is always wrapped in
     * the listening_to string, even when the text inside is empty.
     */
    private String buildNowPlayingText(AudioItem item2) {

        // build the text from the title, artist, album, year and uri
        String text = "";
        if (item2 != null) {
            String title = item2.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item2.artist;
                String album = item2.album;
                String year = item2.year;
                boolean artistOK = (artist != null) && (artist.length() > 0);
                boolean albumOK = (album != null) && (album.length() > 0);
                boolean yearOK = (year != null) && (year.length() > 0);
                if (artistOK || albumOK || yearOK) {
                    title += " (";
                    if (artistOK) {
                        title += artist;
                        if (albumOK) {
                            title += ", " + album;
                        }
                        if (yearOK) {
                            title += ", " + year;
                        }
                    } else if (albumOK) {
                        title += album;
                        if (yearOK) {
                            title += ", " + year;
                        }
                    } else if (yearOK) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item2.isRemote()) {
                    if (text.length() > 0) {
                        text += (" ");
                    }
                    text += (item2.uri);
                }
            } else {
                String uri = item2.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item2.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, after handing the playlist
     * to the service. Previous and next go to the service only while it plays this playlist;
     * otherwise they just move the selection in the shown list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Tell the service which audio item on the list needs to be playing
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);

                    String eventPrefix = getEventPrefix();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Move the playlist selection to the previous track
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Move the playlist selection to the next track
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode in a toast.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step in a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Without the item yet, the
     * request is stored for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item does not exist yet; onCreateOptionsMenu() starts it
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any stored request, so a menu created later does not start the spinner.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Media Player Controls
    //
    //////////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and current time from the service, then reschedules itself every
        // 1000 ms while playing. It stops once the service is not playing, the service is gone or
        // the seek bar is cleared.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Whether the audio service is playing this activity's playlist
    private boolean isPlayingPlaylist() {
        // True only when the service and the playlist both exist and the service's playlist passes
        // isSamePlaylist; the controls and receivers use it to ignore other screens' playback.
        boolean samePlaylist = ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return samePlaylist;
    }

    /**
     * Looks the seek bar up again first; without it nothing is updated. While this playlist is
     * playing, the bar's maximum is the track duration, its progress and the times follow the
     * service, and a touch listener is attached. Otherwise the bar is disabled and reset, the
     * times show "0:00", the status shows no_track and the list is redrawn.
     */
    private void refreshPlaybackState() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = (audioService != null) && isPlayingPlaylist();
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the status only when the title view was cleared or
                    // the status is empty or says no_track, so an error message set by a broadcast
                    // is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // There is no current track
                    seekBar.setProgress(0);
                }

                // Listener for user changing the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count, and the service seeks only while it still
                        // plays this playlist; the time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // The audio service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Request Playlist Manager service to load a playlist
    //
    //////////////////////////////////////////////////////////////////////////////

    private void requestLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file
        // within maxAgeMillis exists, which then triggers an expand.
        Intent load = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, this, Audio576855_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(load);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Save the playlist through the Playlist Manager
    //
    //////////////////////////////////////////////////////////////////////////////

    private void requestSave() {
        // The manager's current playlist is set to this screen's playlist before the service
        // starts, so it saves this list.
        Intent save = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, this, Audio576855_PlaylistManager.class);
        save.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio576855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Update the controls of the Audio Player
    //
    //////////////////////////////////////////////////////////////////////////////

    private void updatePlayButtons(boolean playing) {

        // The pause button shows only when playing and the service is on this playlist; in every
        // other case the play button shows instead.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; the other modes reset the drawable and use the
     * inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; the other modes use the plain repeat drawable.
     * setColorFilter replaces any earlier filter, so in the ALL_TRACKS case the activeColor filter
     * set last is the one shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Services
    //
    //////////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef yields the service. Once connected, the
        // cache service is pointed at AUDIO_CACHE_FILENAME and asked to load CACHE_FILENAME for
        // merging.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache(AUDIO_CACHE_FILENAME);
            cacheService.loadForMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Class for interacting with the main interface of the service.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Refreshes the controls and blinks the time if paused on this playlist. A service with no
        // or an empty playlist gets this one; a service already on this playlist has its object
        // adopted here and shown in the adapter, so both share one list. Pending auto-play, or the
        // first track, starts only when a playlist exists, and the icons are then updated from the
        // stored modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Audio Service does not have a current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the playlist that is loaded into the audio service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    //
    // Handle intents sent from audio cache service
    //
    //////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Receiver
    //
    //////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is playing this screen's playlist.
         * Position updates move the seek bar, and errors replace the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about a playlist other than this one
            if (!isPlayingPlaylist()) {
                return;
            }

            if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(AUDIO_EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(AUDIO_EXTRA_NOW_PLAYING_TEXT);
                // Empty now-playing text becomes no_track. When the service is stopped and the
                // status shows something else, the text is blanked rather than shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Do not display the "now playing" text when we are not playing
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
                String statusString = intent.getStringExtra(AUDIO_EXTRA_STATE);
                intent.getIntExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);

                // The state extra must be an AudioService.State name; valueOf throws for any other string,
                // including null.
                AudioService.State playerState = AudioService.State.valueOf(statusString);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                }

                // Repaint all rows, as the state of any row may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_BROADCAST_ERROR.equals(action)) {

                String errorMessage = intent.getStringExtra(AUDIO_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Toast
    //
    //////////////////////////////////////////////////////////////////////////////

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the shared toast's text is replaced and
        // shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Media Player Controls
    //
    //////////////////////////////////////////////////////////////////////////////

    private void setTotalTime(String time) {
        // Each setter looks its view up once and caches it, and does nothing while the view is
        // missing.
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is kept in statusText even when no view is found, so later comparisons see it.
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between visible and invisible, starting with invisible
        // because blinkVisible starts false. Ticks do nothing while currentTimeView is null.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        // The screen type reported to analytics is the fixed string "Audio".
        String parentType = "Audio";
        return parentType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    private boolean blinkVisible = false;

    /**
     * Called when playback on this playlist is paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The time view is made visible again so a stop cannot leave it hidden mid-blink; with no
        // cached time view nothing is stopped.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


/**
 * Closes the progress dialog and shows the track info dialog using only the item's title and
 * description, with every other section empty. It touches dialogs, so it must run on the main
 * thread, for example through handler.
 */
static final class EmptyTrackInfoRunnable implements Runnable {
    
    final Audio576855 owner;
    final AudioItem item;
    
    EmptyTrackInfoRunnable(final Audio576855 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(GET_TRACK_INFO_DIALOG);
        this.owner.infoTask = null;
        this.owner.trackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(TRACK_INFO_DIALOG);
    }
    
}


/**
 * Replaces the progress dialog with a "could not get track info" toast; like the runnable above,
 * it must run on the main thread.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio576855 owner;
    
    TrackInfoErrorRunnable(final Audio576855 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
}
