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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Audio player activity that shows a playlist together with playback controls
 * and can show track information for each item.
 */
public class Audio576856 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    // Need handler for callbacks to the UI thread
    private final Handler handler = new Handler();

    // Colors of the playback controls
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start with the same value and are replaced in applyThemeColors; the active color
     * tints the main controls and any enabled shuffle or repeat mode, the inactive one tints modes
     * that are off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;

    /**
     * Root view of track info dialog 2, created in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfoDialog fills them,
     * onSaveInstanceState stores them and onCreate reads them back, so a recreated screen can
     * rebuild the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved under
     * "GettingTrackInfo" while non-null, and cleared when the result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started by dialog 3; it is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    InfoTask pendingTask;
    /**
     * Stream URI whose last metadata lookup reported no info; isNewHtml then skips a fresh lookup
     * for the same URI. Volatile so a write made on one thread is seen by readers on another.
     */
    volatile String lastBadHtml;
    /**
     * Sound kind of the request in progress: 1 ringtone, 2 notification, 3 alarm, the same numbers
     * as the context menu groups and the permission request codes. -1 means no request is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that goes with pendingPermissionRequest; it must outlive the permission
     * dialog and the trip to the system settings page, and is -1 when nothing is waiting.
     */
    private int pendingPermissionValue = -1;
    /**
     * True when the track resource arrays must go through the playlist manager; this decides the
     * load in onCreate, the save in onStop and the status check in onRestart, and it is kept in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present; onCreate
     * sets it false, and each consumer clears it after use.
     */
    private boolean pendingPlayFirst;
    /**
     * Set while the framework retains state across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // The player plays from a playlist
    private Playlist playlist;
    /**
     * Filled by the connection callback from the binder; it stays set after a disconnect and is
     * dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService returns so onStart and playTrack do not bind twice
     * while a connection is pending; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The cache connection and its flag and observer are cleared when the connection drops;
     * cacheService is also cleared in onStop after unbinding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PendingLoad cacheObserver;
    /**
     * Each receiver is non-null only while registered with the local broadcast manager; onStart
     * registers only when null and onStop unregisters and nulls it, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheUpdateTask cacheTask;

    // Context menu track actions
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag lets its own entry be added to the track context menu and acted on when picked;
     * the ringtone entry also needs a phone radio.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the Share action in the options menu, apart from the per-track share entry that
     * shareMenuEnabled controls.
     */
    private boolean shareMenuVisible = true;

    // Playlist UI
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaylistState for the first fully visible row, which refreshPlaylistView
     * scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    // Time management for the player
    private SeekBar seekBar;
    /**
     * The views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so they
     * are found again, and a null trackTitleView tells refreshPlayerState to rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Buttons that control playback
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Menu button that is shown while refreshing the playlist
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the options menu created refreshItem;
     * onCreateOptionsMenu starts it then, and the flag is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Reused toast for short messages
    private Toast toast = null;
    // Swatch color of the toolbar
    private int swatchColor;
    /**
     * True while dialog 2 is up or should come back after recreation; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation at creation time, or -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track to start from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is cleared
     * once used so a later reconnect does not start it again.
     */
    private int autoPlayTrackIndex = -1;
    // Current blink state of the current time text
    private boolean blinkOn = false;

    /**
     * Audio service connection. Once connected it shows the service state, and then either adopts
     * the service's playlist or hands this screen's playlist to the service before any automatic
     * play starts.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder is expected to be a ServiceBinder; the service comes from its
                    // serviceRef, and the checks below guard against a null result.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Refreshes the controls before the playlists are reconciled, so the seek bar
                    // and buttons match whatever the service is already doing.
                    refreshPlayerState();

                    // A track paused on this screen's playlist resumes the blinking time display.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    // Without a playlist (still loading) nothing is reconciled here;
                    // PlaylistManagerReceiver hands the playlist over when it arrives.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A non-empty playlist held by the service is adopted only if it is the
                        // same list, so the screen and the service then share one object and the
                        // service's current index and state show in the list. A different playlist
                        // is left alone.
                        if (servicePlaylist != null
                                && servicePlaylist.size() != 0) {
                            // Adopt the service's playlist
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // startIndex is reset and resume turned off each time a playlist
                                // is handed over or adopted, here and in the other places that do
                                // so.
                                audioService.startIndex = 0;
                                audioService.setResumePlayback(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // The service has no playlist or an empty one, so it gets this
                            // screen's playlist.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                        }
                        // A track index from the launch intent wins over pendingPlayFirst, and
                        // both flags are cleared after use so a later reconnect does not restart
                        // playback.
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            pendingPlayFirst = false;
                        } else if (pendingPlayFirst) {
                            playTrack(0);
                            pendingPlayFirst = false;
                        }
                    }

                    // The icons read the stored modes, which may differ from those on the adopted
                    // playlist object.
                    updateModeIcons();
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    // Only the bound flag drops; audioService keeps its reference until onDestroy,
                    // and serviceBinding is left as it was.
                    serviceBound = false;
                }
            };

    /**
     * Cache service connection; once connected it sets the current cache file and passes this
     * screen's own cache file to loadForMerge.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    // The two calls run in this order: the shared cache file is made current
                    // before this screen's file is handed to loadForMerge.
                    cacheService.setCurrentCache("audio_cache.dat");
                    cacheService.loadForMerge("Audio576856_cache.dat");
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    cacheBound = false;
                    // The observer belongs to the connection, so it is dropped with it.
                    cacheObserver = null;
                }
            };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. blinkOn starts false, so the first tick hides the text
            // and the next shows it; resetBlinker forces it visible but does not reset blinkOn.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn; // toggle blink state
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through seekBar.postDelayed and posts itself again every 1000
            // ms only while the service reports playing, so the loop ends by itself on pause or
            // stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known; the seek bar receives -1, which
                    // ProgressBar clamps to its minimum of 0, and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Passes the shared static checker this activity and the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens that can act as this one's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio576856_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps in order: controls are inflated and wired, the list is set up, saved state is
        // restored, then the playlist is either built at once or requested from the playlist
        // manager. Service binding waits until onStart.
        super.onCreate(savedInstanceState);

        // Kept for the whole life of the activity; the receivers registered in onStart use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio576856_activity_title);

        // Set up playback controls, inflated from a ViewStub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once; later lookups find the controls by their own ids.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                // Music controls not shown, hide the ViewStub to keep it from taking up any space.
                musicControls.setVisibility(View.GONE);
            }
        }
        // The fields are still null here; the null checks share the lazy lookup used by
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout is expected to contain the RecyclerView; later code calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only when still -1, so a value already set is not looked up again.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // Restores the dialog and status state saved in onSaveInstanceState. A saved pendingItem
        // means a lookup was running, so track info counts as pending even if the dialog was not
        // yet shown.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // When restored, this item is picked up by dialog 3's prepare step, which starts its
            // lookup again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last status text at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags come back with the playlist, so a screen recreated while the
            // manager is busy keeps its refresh item and pending animation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not replay the
        // auto-play request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // onCreate does not request a first-track start, so only a launch index starts playback on
        // its own.
        pendingPlayFirst = false;
        // When the playlist manager is idle, this screen decides how to get the playlist; when it
        // is busy, the result comes later by broadcast.
        if (!Audio576856_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio576856_track_types, R.array.Audio576856_track_files);
            // For example, with no track info pending the manager may reuse a saved playlist up to
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old; with track info showing or pending, 0
            // is passed.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cached playlist may be up to one day old; while track
                // info is shown or pending a max age of 0 is passed.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks are built at once from the resource arrays under a fixed
                // playlist id, so the list is filled right away with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio576856/playlist_1017529_841869_576856";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Audio576856_track_files, R.array.Audio576856_track_titles,
                        R.array.Audio576856_track_descriptions, R.array.Audio576856_track_types);
                // The stored shuffle and repeat modes are applied before build so the new playlist
                // starts in the user's chosen order.
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // refreshPlaylistView also starts any auto-play track if the audio service is
                // already connected.
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A playlist manager service is loading or expanding a playlist
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here; after recreation the
                // restored value is kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio576856_track_types, R.array.Audio576856_track_files);
            }
            // Only an expansion shows the refresh animation; a plain load in progress does not.
            if (Audio576856_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 selects the theme's text color; the toolbar swatch callback may call this again later
        // with a real color.
        applyThemeColors(-1);
    }

    /**
     * Applies the theme colors to the playback controls and the now-playing text.
     *
     * @param textColor the color to use, or -1 for the theme's color
     */
    private void applyThemeColors(int textColor) {
        // -1 means "use the theme". Because 0xFFFFFFFF is also -1 as an int, opaque white passed
        // in is treated as a request for the theme color. If the theme attribute has no resource,
        // activeColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive color starts as the active one and is derived from it when the toolbar
        // theme is found.
        inactiveColor = activeColor;
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeResId), activeColor);
        }

        // The local variables shadow the button fields; the views are fetched again here because
        // this also runs from the swatch callback, after onCreate.
        ImageView playButton = ((ImageView) findViewById(R.id.play));
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = ((ImageView) findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = ((TextView) findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView trackTime = ((TextView) findViewById(R.id.time_current));
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }
        ImageView prevButton = ((ImageView) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = ((ImageView) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint for modes that are on.
        ImageView shuffleButton = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = ((TextView) findViewById(R.id.time_total));
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch; the controls keep their background, but the text colors
        // are still reapplied from textColor.
        if (color != -1) {
            this.swatchColor = color;
            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Gets the analytics event prefix, "audio_event".
     *
     * @return The analytics event prefix
     */
    private static String getEventPrefix() {
        // Returns the lower-cased word followed by "_event", that is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere
        // takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service early, so it's ready when needed
        if (!serviceBound && !serviceBinding) {
            // The flag is set before binding so a second onStart, or playTrack, does not bind
            // again while the connection is pending.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent bindIntent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard; onStop always unbinds it, so
        // the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Local broadcasts stay inside the app process; the filter takes the five audio service
        // actions in the default category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Ringtone results from SetRingtoneService come back on this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Load, expand, save and error results from the playlist manager come back on this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connection callback, so the controls may show a stopped state
        // until onServiceConnected refreshes them.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again after the screen returns from being stopped.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED starts a fresh expansion; SAVED reloads the saved playlist, allowing it to
            // be up to a day old.
            PlaylistStatus status = Audio576856_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshPlaylistView can
        // return to the same row.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding;
        // requestPlaylistSave hands the current playlist to the manager first.
        if (playlistExpandable && !Audio576856_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        // Cancelled with interruption so its background loop stops checking cache entries.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding while a bind is still pending also cancels that pending connection, so both
        // flags are cleared together.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next refreshPlayerState and setTrackTitle look them
        // up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not start the animation
        // again when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so its callback does not post a dialog after the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping state across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is running; onCreate takes its presence as
        // pending track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All text fields are saved even when empty or null, so the restored dialog matches what
        // was shown.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelin.Hussain.Audio576856.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio576856_PlaylistManager.class);
        // An empty playlist with the fixed id and the stored modes is registered as the manager's
        // current playlist before the service starts, for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio576856/playlist_1017529_841869_576856";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio576856_PlaylistManager.setCurrentPlaylist(expander.build());
        // The intent carries only resource ids and a file name; the manager reads the arrays
        // itself.
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576856_track_files);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576856_track_titles);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576856_track_descriptions);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576856_track_types);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576856_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not request a save of its own.
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Uses the application context for the component so the service request does not point at
        // this activity.
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Without a list view there is nowhere to show the playlist, so the method returns at
        // once.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as item and context menu listener; later
        // calls swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio576856));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first fully visible row saved by savePlaylistState; 0 if none
            // was saved.
            int lastIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        // Auto play needs both the playlist and the service; if the service connects later,
        // onServiceConnected applies the same request.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Auto play starts only if the service is stopped or paused on another playlist,
                // so a track paused on this playlist is not restarted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // Play the selected item
                    playTrack(autoPlayTrackIndex);
                }
                // The launch index is cleared whether or not it started, so a second call does not
                // replay it.
                autoPlayTrackIndex = -1;
            } else {
                // Without an auto play index or pendingPlayFirst, nothing is started.
                if (!this.pendingPlayFirst) {
                    return;
                }
                // Track 0 is started under the same conditions as an auto-play index.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // Play the first item
                    playTrack(0);
                }
            }
            // Reached after either branch, so the first-track request is used at most once.
            this.pendingPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // The analytics getters that follow are called for each play from a tap.
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The current index is set first so the list can show the chosen track even when the
        // service is not connected and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; without an adapter or a service, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }
        // The service gets this playlist each time so it plays the same list object the screen
        // shows.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            // The play action is sent with startService, so playback runs as a started service and
            // not only while bound.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // A null title view makes refreshPlayerState write the new now-playing text instead of
            // keeping the old title.
            trackTitleView = null;
            // When the connection has been lost, the same intent is used to bind again; the
            // connection callback then refreshes the controls, so this path returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file read by getRepeatMode and getShuffleMode, unlike
        // getPreferences, which is used for the list position.
        return getSharedPreferences("com.cymelin.Hussain.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the screen's playlist, the icon and the preferences, in that
     * order; commit writes the preferences before returning.
     */
    private void saveRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only button toggles show a toast; an empty message is also
        // skipped.
        if (message != null) {
            if (message.length() > 0) {
                showMessage(message);
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, to the service's playlist, to the icon and
     * to the preferences. Switching to sequential only changes the mode; it does not reorder
     * either list here.
     */
    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The screen's playlist is reshuffled when shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled only if its order differs from the screen's list; when
        // both are one object, which happens after a playlist is adopted, it has just been
        // shuffled and is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even without a playlist or service.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showMessage(message);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A stored name goes through valueOf, which either returns a constant or throws for an
        // unknown name; OFF is the default when nothing is stored.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Because valueOf does not return null, the fallbacks below apply only when
        // getAudioPreferences returned null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode the same way getRepeatMode reads the repeat mode, with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when no preferences object was returned; the order is the screen's
        // playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        // Without a layout manager nothing is saved, not even the player state.
        if (layoutManager != null) {
            // Only a fully visible row counts; NO_POSITION (for an empty or scrolled-away list) is
            // stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // no items are visible (or there are no items at all)
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Player state and current track are written only when a playlist exists, and
                    // the list index is written either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with an icon when visible; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is needed, so startRefreshAnimation can
        // expand it; an animation asked for earlier starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus from the stored modes each
        // time the menu opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        if (shuffle != null) {
            sub = shuffle.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // An unknown mode falls through the default label to the OFF item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the "no current track" message; nothing is scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, because the expanded playlist replaces the adapter's
            // data and refreshPlaylistView scrolls back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The assignment inside the condition marks the item handled only when a playlist
                // exists; otherwise the superclass gets the item.
                if (handled = (playlist != null)) {
                    saveRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (handled = (playlist != null)) {
                    saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (handled = (playlist != null)) {
                    saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The shuffle cases leave handled false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                saveShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                saveShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Builds share text from the service's now-playing text, unless it is the "no track"
            // placeholder, and adds the URI of a remote item; without a service track it uses the
            // screen's current item.
            case R.id.share:
                String status = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // Comparing with the localized "no track" text keeps the placeholder out of
                    // shared messages.
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps the text in the "listening to" string.
                    status = getNowPlayingText(playlist.getCurrentItem());
                }
                // For example, with no service track and no current index the text is "listening
                // to" followed by the app's name.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            // The stop action is sent only when the service is known; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is known, the screen has a playlist, and the service holds
        // the same playlist as judged by isSamePlaylist; most service-driven UI updates depend on
        // this.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Fills the context menu for an item in the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist give no menu entries.
        if ((playlist == null) ||
                !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Each entry's item id is the playlist position and its group id names the action (6
            // track info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected
            // reads both back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Devices without a phone radio get no ringtone entry.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set when the menu was built.
        int playlistItemIndex = item.getItemId();
        if (playlistItemIndex == -1) {
            // Use default behavior if the context menu doesn't
            // have the chosen item's row number
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; its prepare step starts the info
        // lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1, 2 and 3 first need the write-settings permission, then storage; the group
            // number is kept as the sound kind through both steps.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, playlistItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, playlistItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, playlistItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistItemIndex);
                    }
                }
                break;
            // Shares the text for the chosen item, falling back to the app name when that text is
            // empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistItemIndex);
                        if (audioItem != null) {
                            String status = getNowPlayingText(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(Audio576856.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio576856.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it when done. Groups 12 and
            // 13 queue or cancel a download, 14 and 15 play, 16 and 17 pause or stop the current
            // track, 18 restarts it, and 19 deletes the cached file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // The PendingIntent plays the track when the download finishes
                        int pendingIntentRequestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries enough for the service to rebuild the playlist:
                        // index, player type, playlist id, manager prefix, optional title, and a
                        // PendingIntent that reloads the saved playlist file.
                        Intent pendingPlayIntent =
                                new Intent("com.cymelin.Hussain.audio.action.PLAY",
                                        null, this, AudioService.class);
                        pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", playlistItemIndex);
                        pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio576856_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.TITLE", title);
                        }
                        // PendingIntent for loading the playlist
                        Intent loadPlaylistIntent =
                                Audio576856_PlaylistManager.createLoadIntent(this, "Audio576856_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code; with flags 0,
                        // a matching earlier PendingIntent would be reused with its old extras.
                        pendingPlayIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, pendingIntentRequestCode, pendingPlayIntent, 0);

                        if (intent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // request with the auto-play intent is sent to the cache service by
                            // startService.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, intent);
                            } else {
                                Intent download = new Intent(
                                        "com.cymelin.Hussain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                download.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", intent);
                                startService(download);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without auto play, through the bound service or by a DOWNLOAD
            // request with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track and call the analytics getters.
            case 14:
                playTrack(playlistItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playlistItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is playing from this screen's
            // playlist.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio576856.this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio576856.this, audioService.getClass()));
                }
                break;
            // For the current track, playback seeks to 0 and the cache entry size is reset; for
            // any other track only the entry size is reset. The list is redrawn when something
            // changed.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getUri(playlistItemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntrySize(playlist.getUri(playlistItemIndex), 0);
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
            // Deletes the cached file through the bound service, or sends a DELETE request when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets a track as a system sound once storage permission is granted, asking first if needed;
     * the sound kind doubles as the permission request code.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int playlistIndex) {
        // WRITE_EXTERNAL_STORAGE must be requested at runtime if not granted
        pendingPermissionRequest = ringtoneType;
        // Kept so onRequestPermissionsResult can finish the same request after the system dialog.
        pendingPermissionValue = playlistIndex;
        // ContextCompat reports granted on older platforms where runtime permissions do not apply.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is needed, our dialog explains first; only its positive button goes
            // on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio576856.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system request is made at once; the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Already granted: kinds 1, 2 and 3 map to the ringtone, notification and alarm types; any
        // other value is ignored.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; tapping
        // outside or pressing back calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the sound kinds from requestStoragePermissionThenSet; other
        // codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a late result does not reuse an
        // old index.
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * WRITE_SETTINGS cannot be requested by a runtime dialog, so our dialog sends the user to the
     * system settings page for this package.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int playlistIndex) {
        // WRITE_SETTINGS is granted on the system settings page
        pendingPermissionRequest = ringtoneType;
        pendingPermissionValue = playlistIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelin.Hussain"));
                                // Request code 50 is what onActivityResult checks on return.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows track info from a lookup result. Lookup callbacks may not run on the UI thread, so the
     * dialog work is posted to the handler, which was created with the activity.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult loadResult) {
        // The lookup is over, so its references are dropped at once, before the posted work runs.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 ends the "getting track info" progress view.
                    removeDialog(3); // Loading Track Info
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result, or the object returned by LoadResult.empty() (compared by
                    // reference), gives just the item title and an empty stream section.
                    if (loadResult == null ||
                            loadResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For example, item title "Radio" and song title "Song" give "Radio", two
                        // line separators, then "Song".
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online; the listener counts and bitrate go
                        // into the format strings, each on its own line.
                        String trackInfoShoutcastStatus = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String trackInfoCurrentListeners = getString(R.string.metadata_current_listeners,
                                loadResult.currentListeners, loadResult.uniqueListeners);
                        String trackInfoPeak = getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
                        String trackInfoMaximum = getString(R.string.metadata_max_listeners, loadResult.maxListeners);
                        String trackInfoBitrate = getString(R.string.metadata_bitrate, loadResult.bitrate);
                        trackInfoShoutcast = trackInfoShoutcastStatus +
                                lineSeparator + trackInfoCurrentListeners +
                                lineSeparator + trackInfoPeak +
                                lineSeparator + trackInfoMaximum +
                                lineSeparator + trackInfoBitrate;
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields by onPrepareDialog.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // True for a non-null URI other than the last one that found no info; a null URI gives
        // false.
        return (uri != null &&
                !uri.equals(lastBadHtml));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info view, 3 is the lookup progress.
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so later prepare calls fill the same view
                // again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not show the dialog again.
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) runs its prepare step again with a new item.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The sections are filled only while the dialog is meant to show; each heading,
                // rule and text is shown when its string is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "track has no title" text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {
                // Dialog 3 starts the lookup for pendingItem: live streams fetch stream metadata,
                // assets are read with AssetInfoTask, and other items go through UriInfoTask.
                final AudioItem item = pendingItem;
                // Without an item there is nothing to look up and the progress dialog is removed.
                if (item != null) {
                    // For a live stream, only a URI that has not just failed is fetched; a
                    // known-failing URI goes straight to the basic info view.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            InfoCallback listener =
                                    new InfoCallback() {
                                        @Override
                                        public void onComplete(LoadResult loadResult) {
                                            showTrackInfoDialog(item, loadResult);
                                        }

                                        @Override
                                        public void infoNotFound(String uri) {
                                            // Recording the failing URI makes the next request for
                                            // it skip the fetch.
                                            lastBadHtml = uri;
                                        }
                                    };
                            // The task is kept in pendingTask so cancelling the dialog can stop
                            // it.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        // The empty result makes showTrackInfoDialog show only the title and
                        // description.
                        showTrackInfoDialog(item, LoadResult.empty());
                        return;
                    }
                    pendingItem = item;
                    InfoCallback listener =
                            new InfoCallback() {
                                @Override
                                public void onComplete(LoadResult loadResult) {
                                    showTrackInfoDialog(item, loadResult);
                                }
                            };
                    // Assets are opened as file descriptors; other items are looked up by URI.
                    if (item.isAsset()) {
                        // Tracks packaged as assets are read through a file descriptor
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            // Asset paths are relative to the playlist's folder when one is set.
                            // The screen is its list's asset folder while the list is still loading.
                            String audioSubfolder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // For example, folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder uses the URI alone.
                            String filename;
                            if (audioSubfolder != null &&
                                    !"".equals(audioSubfolder)) {
                                filename = audioSubfolder + "/" + item.uri;
                            } else {
                                filename = item.uri;
                            }
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a file descriptor, and the catch below handles that.
                            task.execute(getAssets().openFd(filename));
                            return;
                        } catch (IOException e) {
                            // On failure the lookup is dropped and the basic info view is shown
                            // instead, with the same fields showTrackInfoDialog sets for an empty
                            // result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3); // Loading Track Info
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Everything else, including remote files, is read from its URI.
                    UriInfoTask task = new UriInfoTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }
                // Removal is posted so it happens after the dialog finishes showing.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // Loading Track Info
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings page; the permission is checked again
        // because the result code does not say whether it was granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write-settings granted, the same sound kind and index move on to the
                // storage step.
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony manager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * a phone for ringtones; each failure shows a toast and stops.
     */
    private void setTrackAsSound(int position, int soundKind) {
        String sdCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            Toast.makeText(Audio576856.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundKind)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio576856.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(Audio576856.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio576856.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundKind)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && soundKind == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio576856.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work, receiving the item, the playlist folder and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", soundKind);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three sound types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Builds "listening to" text for an item, adding artist, album and year in brackets and the
     * URI for remote items. A null item still gives the "listening to" string around empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String current = audioItem.title;
            if (current != null &&
                    current.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example, title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)".
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    current += " (";
                    if (hasArtist) {
                        current += artist;
                        if (hasAlbum) {
                            current += ", " + album;
                        }
                        if (hasYear) {
                            current += ", " + year;
                        }
                    } else if (hasAlbum) {
                        current += album;
                        if (hasYear) {
                            current += ", " + year;
                        }
                    } else if (hasYear) {
                        current += year;
                    }
                    current += ")";
                }
                // Remote items get their URI appended after a space.
                if (audioItem.isRemote()) {
                    if (current.length() > 0) {
                        current += " ";
                    }
                    current += audioItem.uri;
                }
            } else {
                // Without a title, use the URI
                current = audioItem.uri;
                // A null or empty URI leaves the text empty.
                if (current == null ||
                        current.length() <= 0) {
                    current = "";
                }
            }

            status = current;
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this screen's playlist, previous and next go to the
                // service; otherwise only the screen's current index moves and the list is
                // redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle, with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    saveShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                saveShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                switch (getRepeatMode()) {
                    case OFF:
                        saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        saveRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Before the options menu exists, the request is stored and onCreateOptionsMenu starts it
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and clears any stored request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times and buttons from the state of the audio service.
     */
    private void refreshPlayerState() {
        // Looks the seek bar up on each call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service plays this screen's playlist; otherwise
            // everything is reset to the no-track state.
            if (audioService != null &&
                    isPlayingPlaylist()) {
                int currentPosition, duration;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions on the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was just looked up or the status
                    // is empty or the placeholder, so a newer title from a broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 means unknown and shows as 0:00.
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; user drags seek only when this playlist
                // is playing, and the time text follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // updatePlayPauseButtons checks the playlist again, so pause shows only for this
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: disable and reset the controls, stop blinking, and
                // redraw the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cymelin.Hussain.Audio576856.PlaylistManager.action.LOAD",
                null, this, Audio576856_PlaylistManager.class);
        loadIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576856_playlist.json");
        loadIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name, so the playlist to save is handed to the manager
     * first.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.cymelin.Hussain.Audio576856.PlaylistManager.action.SAVE",
                null, this, Audio576856_PlaylistManager.class);
        saveIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576856_playlist.json");
        Audio576856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying &&
                isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential resets the drawable with the inactive tint; shuffle keeps the current drawable
     * and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so quick toggles replace its text instead of queuing more toasts; null
     * or empty messages are skipped.
     */
    private void showMessage(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                // The toast is created on first use with empty text and then given the real
                // message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The time views are looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String status) {
        // The text is stored before the view check so it can still be saved and restored when the
        // view is missing.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void resetBlinker() {
        if (blinker != null) {
            // Blinking is stopped only once the time view is known; the view is then forced
            // visible so a pause does not leave it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for it.
     */
    private boolean hasCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    /**
     * Resets the seek bar to 0 and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink timer, which toggles the time text on each tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when the playlists match.
     */
    private void adoptServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list from both the screen's playlist and the new one,
        // the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.equals(playlist)) {
                    // Only a matching playlist is handed over, so playback from another list is
                    // not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the item is searched for in the new playlist by identity,
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so the list shows the right play
                // or pause marks.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both icons come from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.cymelin.Hussain.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles playlist manager results: loaded and expanded playlists replace the screen's
     * playlist, a failed load starts an expansion, and errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // adoptPlaylist is decided against the old playlist, before it is replaced, and is
            // false with no service or when the service plays another playlist.
            boolean adoptPlaylist = true;
            if ("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is passed through the manager's static current playlist, not
                // the broadcast.
                Playlist loadedPlaylist = Audio576856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptServicePlaylist keeps the service's current track; the view, icons and
                    // save follow.
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    requestPlaylistSave();
                    // adoptPlaylist is false whenever audioService is null, so this call is never
                    // reached without a service.
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be used, so it is rebuilt from the resource arrays.
            if ("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }
            // Same as a load except that no save is requested, since the expand request already
            // asked the manager to save.
            if ("com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio576856_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even if no playlist came back.
                stopRefreshAnimation();
                return;
            }
            // The status extra holds a PlaylistStatus name; valueOf throws for an unknown name,
            // and only an expansion error stops the refresh animation.
            if (!"com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.cymelin.Hussain.Audio576856.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into control updates for state, position, title and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String errorMessage;
            // Broadcasts about other playlists are ignored, so another screen's playback does not
            // change these controls.
            if (!isPlayingPlaylist()) {
                // State changes of another playlist are ignored
                return;
            }
            if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateText = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
                intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                // The state name goes through valueOf; a missing or unknown name throws.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    // Preparing shows the title and the pause button at once and resets progress
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and clears a real title, leaving the placeholder
                    // as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing needs a full refresh to set the duration and start the progress
                    // loop.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar and time jump to the position the service sends.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                errorMessage = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; real text is blanked while the service is
                // stopped and a real title is showing, so a stopped screen stays blank.
                if (errorMessage == null || errorMessage.length() == 0) {
                    errorMessage = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        errorMessage = "";
                    }
                }
                setTrackTitle(errorMessage);
            } else if (!"com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.cymelin.Hussain.broadcast.ERROR".equals(intentAction)) {
                // Errors replace the title with the service's message.
                errorMessage = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and redraws the list on the UI
     * thread when any entry changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before the task runs; the background work reads the activity's playlist and
         * services through it.
         */
        Audio576856 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task or one that found no change leaves the list alone.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service, the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once for the whole loop.
                boolean cachingAllowed = CacheSettings.isAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Play status is updated only when the service plays this screen's playlist;
                    // otherwise a placeholder item is used for matching.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    // The loop checks for cancellation on each item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.matches(serviceItem);
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned downloaded entry is pinned if the file exists,
                                // or reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Queued entries are sent for download when auto download is on; a
                                // PLAYING or STREAMING mark on any track the service is not
                                // playing becomes STOPPED.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!playlistActive || !isServiceItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED;
                            // in other states it is left alone.
                            if (playlistActive && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the pinned and downloaded entries are reconciled,
                    // as above.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
