/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and mirrors the playback service's state
 * in the play/pause buttons, seek bar, time labels and title line. An expandable playlist is
 * loaded, expanded and saved by sending intents to Audio576853_PlaylistManager; the results come
 * back as local broadcasts, and PlaylistManagerReceiver then installs the new playlist, syncs it
 * into the service and rebinds the adapter. onStart sets up both bindings and the three receivers,
 * and onStop tears them down, so the service fields may be null or stale whenever a handler runs.
 * Track-info dialogs, ringtone setting behind two permission steps, sharing, and shuffle/repeat
 * modes kept in shared preferences make up the rest.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the transport buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so taps on a row and long-presses both come back here with
 * a row position.
 */
public class Audio576853
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once from
     * AppInfo, and the share texts use it when they have nothing better to say.
     */
    private int appNameId = -1;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1; that value becomes the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and updatePlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so the activity and the service can end up sharing one object and its current index.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoad pendingLoad;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the cache binding it
     * reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * URI that the metadata fetch last reported as having no info. isNotLastBadUrl checks it to
     * skip a repeat fetch. It is volatile because the fetch callback writes it, and it is saved in
     * the instance state under "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what the info dialog shows so it can be rebuilt after recreation:
     * onSaveInstanceState writes them and onCreate reads them back before the managed dialog is
     * prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it through startRefresh and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set true while the activity hands out a non-configuration instance and reset to false on
     * every onPause.
     */
    private boolean retainingConfig;
    /**
     * Null when the refresh item was removed or the menu has not been created yet; startRefresh
     * and stopRefresh test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, so a rotation restores the dialog only if it was still open.
     */
    boolean showingTrackInfo;
    /**
     * True when the track list has types that need expansion by the playlist manager; it selects
     * the manager-based load path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The running info fetch. It is cancelled by onDestroy and by cancelling the progress dialog,
     * and cleared when a result arrives.
     */
    InfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row position carried across the
     * write-settings screen, the rationale dialog and the runtime permission result; -1 in either
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * The starting value is replaced by applyTheme in onCreate before any view is tinted;
     * primaryColor marks active controls and accentColor marks inactive indicators.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound and bindInProgress together stop onStart from binding twice and tell onStop
     * whether there is a binding to release.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean bindInProgress = false;
    /**
     * These flags gate the context-menu entries and the share action; they start true and are only
     * read in this class.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * A one-shot request to start track 0 once both the playlist and the service are available;
     * bindPlaylist or onServiceConnected consumes it, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the paused-time blink: the next tick shows the label when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused so that quick repeated mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so posted runnables run on the main thread; background info
     * callbacks go through it before touching views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start automatically, read from the launch intent's "AutoPlayTrack" extra on a fresh
     * start only; -1 means none. It is consumed once, after the service is bound.
     */
    private int autoPlayTrackIndex  = -1;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity knows a fetch was running, and onPrepareDialog(3) reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio576853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: toolbar and controls, then the list, then restoring state,
     * then choosing how the playlist arrives, then ads, volume stream and theme. Playback state is
     * not shown here; it waits for onStart and the service connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered with the local broadcast manager, so they only get broadcasts
        // sent inside this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio576853_activity_title);

        // The controls are inflated from a stub so the same audio_main layout can hold them; if
        // the stub is missing, the findViewById calls below just return null and the null checks
        // skip listener setup.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id, which applyTheme later
            // looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need click listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain the recycler view, since it is dereferenced without a check.
        // Fixed size lets RecyclerView skip relayout of the container when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // true when the track info dialog was showing or being loaded before a restart
        boolean restoringTrackInfo;
        // The saved state restores the dialog texts, the status line and the refresh flags. A
        // parcelled pending item counts as restoring too, since the info fetch was still running
        // when the activity went away.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status text is pushed into the title view at once so the old message reappears
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after a
        // rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is either loaded from its file (expandable) or
        // built directly from the resource arrays. When the manager is already busy, nothing new
        // is started; its broadcast will deliver the playlist, and refresh progress is shown if it
        // is expanding.
        if (!Audio576853_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio576853_track_types, R.array.Audio576853_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day age limit applies only on a clean start. When the info
                // dialog was showing or loading, the limit is 0, so the restored dialog is not
                // raced by a full reload.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, using the saved shuffle and repeat modes, and bound at once
                // without a round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio576853/playlist_1017529_841869_576853";
                expander = expander.addTracks(this, R.array.Audio576853_track_files, R.array.Audio576853_track_titles, R.array.Audio576853_track_descriptions, R.array.Audio576853_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                bindPlaylist();
            }
        } else {
            // On recreation these flags come from the saved state instead, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio576853_track_types, R.array.Audio576853_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio576853_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // STREAM_MUSIC makes the hardware volume keys control playback volume on
        // this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads into the same container
        // again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colour from the toolbar theme, since no palette swatch
        // exists yet.
        applyTheme(-1);
    }

    /**
     * Works out primaryColor and accentColor, then tints the controls. With swatch -1 the primary
     * colour is the toolbar theme's text colour; otherwise it is the swatch itself. The accent is
     * the theme's inactive variant of the primary colour, or equals the primary colour when the
     * theme has no toolbar_theme. Buttons and time/title text get the primary colour; the shuffle
     * and repeat indicators get the accent.
     */
    private void applyTheme(int swatch) {
        int toolbarTheme;
        if (swatch == -1) {
            toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatch;
        }
        // The accent starts as the primary colour so it still has a value when the theme lookup
        // below returns 0.
        accentColor = primaryColor;
        toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int accent = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), primaryColor);
            accentColor = accent;
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Paints the controls bar with the palette swatch when there is one, then re-tints the
     * controls with the toolbar text colour. A -1 text colour makes applyTheme fall back to the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(toolbarTextColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service unless it is already bound or binding, binds the cache service,
     * and registers the three receivers. updatePlaybackUi runs at the end; on a first start
     * audioService is still null, so it shows the idle state until onServiceConnected refreshes
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read at every start so a player-type change made on another screen is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            final Intent serviceIntent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            serviceIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not yet
            // running.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it every time,
        // so the two calls pair up.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so a later start registers fresh ones.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
        	filter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
        	filter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Coming back from the background with an expandable playlist: EXPANDED status means the
     * expansion is run again, SAVED means the file is reloaded if it is at most one day old, and
     * any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus plistStatus = Audio576853_PlaylistManager.getStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (plistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Storing the scroll position and player state on every pause means bindPlaylist can scroll
     * back to the same row after any recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs the teardown that mirrors onStart. It saves the expandable playlist, stops the cache
     * sync task, releases both service bindings and the three receivers, and drops cached views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is queued while the manager is already saving or expanding.
            if (!Audio576853_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindInProgress is cleared together with serviceBound, so the next onStart binds again. A
        // bind still waiting for its connection is released too.
        if (this.serviceBound || this.bindInProgress) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindInProgress = false;
        }
        // The cache fields are cleared here because unbinding does not call onServiceDisconnected.
        unbindService(cacheServiceConnection);
        audioCacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView makes the next updatePlaybackUi take the service's now-playing
        // text, and nulling seekBar ends the progressUpdater loop.
        this.trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * Cancelling the info task keeps a late result from posting a dialog to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the configuration-change path; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when a fetch is
     * running, because onCreate treats the key's presence as "restore the info dialog".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is open; otherwise the key
        // is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    /**
     * Asks the playlist manager to expand the track list into a full playlist. A track-less
     * Playlist with this screen's id, modes and owner class is stored through setLastPlaylist
     * before the EXPAND intent goes out, and the intent carries the resource ids of the four
     * arrays and the JSON file name, with a save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and both of those stop the refresh progress started here.
     */
    private void startPlaylistExpand() {
        boolean saveAfterExpand = true;

        Intent plIntent = new Intent("com.cymelin.Hussain.Audio576853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio576853_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio576853/playlist_1017529_841869_576853";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio576853_PlaylistManager.setLastPlaylist(playlist);

        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576853_track_files);
        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576853_track_titles);
        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576853_track_descriptions);
        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576853_track_types);
        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576853_playlist.json");
        plIntent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpand);
        startService(plIntent);

        startRefresh();
    }

    /**
     * Puts the current playlist into the list. The adapter is created on first use and swapped on
     * later calls, then the list scrolls back to the "listIndex" row that savePlaybackState
     * stored. Finally a pending auto-play is started if the service is bound.
     */
    private void bindPlaylist() {
        int listIndex;

        // The list view is missing only if the layout lacks it; without it there is nothing to
        // bind.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio576853));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play must not interrupt the user. It starts only when the service is stopped,
            // or paused on another playlist. Example: paused on this same playlist, so nothing
            // plays and the index is still cleared, making the request one-shot.
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to index, then starts that track through the service with the PLAY
     * action and a TRACK_INDEX extra. The item is looked up through the adapter, so nothing is
     * sent unless the adapter has a row at index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent, so the index in the
            // intent refers to this list; startIndex 0 and resume off stop the service from
            // resuming an older position.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // If the connection was lost, the play intent doubles as a new bind intent.
            if (!this.serviceBound) {
                bindInProgress = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reads the repeat mode from the audio preferences. A missing key yields the default name
     * "OFF", and valueOf throws IllegalArgumentException for an unknown name rather than returning
     * null, so the fallback chain below runs only when the preferences object itself is null. In
     * that case it uses the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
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
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the
     * same fallback chain when the preferences object is null.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's own preferences; commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION: no item is fully visible, for example on an empty list. It is stored as 0 so
        // scrollToPosition gets a valid index.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    // Player state and current track are written only when a playlist exists; the
                    // scroll row is written regardless.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu. Share is forced into the action bar when enabled and removed
     * otherwise. The refresh item is kept only for expandable playlists, and a progress request
     * made before the menu existed is replayed now that the item can show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow the stored modes even after
     * the modes were changed from the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subShuffleMode;

        subShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (subShuffleMode != null) {
            SubMenu subMenu = subShuffleMode.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem item = subMenu.findItem(getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subShuffleMode = menu.findItem(R.id.repeat_mode);
        if (subShuffleMode != null) {
            SubMenu subMenu = subShuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                // ONE_TRACK and ALL_TRACKS map to their own entries; any other value checks "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu. The repeat entries need a playlist. The shuffle entries do not
     * set isHandled, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        String toastMessage;
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The scroll position is saved first, so the list can return to the same row when the
            // expanded playlist is bound.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                isHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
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
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as an intent to the service's own class, and counts as handled even
            // when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                isHandled = true;
                break;
            // The share text comes from the service's now-playing text, unless it is empty or the
            // no_track placeholder, plus the URI for a remote item. Without a service track it
            // comes from the playlist's current item. Example: now playing "Song" on a remote item
            // with URI u gives listening_to("Song") followed by " u".
            case R.id.share:
                toastMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        toastMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toastMessage.length() > 0) {
                            toastMessage = toastMessage + " ";
                        }
                        toastMessage = toastMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toastMessage = getNowListeningText(this.playlist.getCurrentItem());
                }
                // Empty text, such as a local track with only the placeholder title, falls back to
                // listening_to with the app name.
                String shareText = toastMessage.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : toastMessage;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both sides exist and the service holds the same playlist. Most service-driven
     * UI updates are gated on it, so another screen's playback does not move this screen's
     * controls.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isServicePlayingPlaylist = false;

        if (this.audioService != null && this.playlist != null) {
            isServicePlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return isServicePlayingPlaylist;
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; setAsRingtone repeats that check.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }


    /**
     * Handles context-menu picks. The item id is the row position and the group id is the action;
     * -1 goes to super. Groups 1 to 3 first pass through the write-settings step and then the
     * storage permission, keeping the action code throughout.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int index = item.getItemId();
        Intent contextIntent = null;

        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // With write access already granted, the flow goes straight to the storage permission
            // check.
            case 1:
                if (canSetRingtone) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, index);
                    } else {
                        requestStoragePermission(1, index);
                    }
                }
                return true;
            case 2:
                if (canSetNotificationSound) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, index);
                    } else {
                        requestStoragePermission(2, index);
                    }
                }
                return true;
            case 3:
                if (canSetAlarmSound) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, index);
                    } else {
                        requestStoragePermission(3, index);
                    }
                }
                return true;
            // Shares the picked row's text; getNowListeningText returns at least the wrapped empty
            // text, so the length check only matters for an empty listening_to string.
            case 4:
                if (canShare) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = getNowListeningText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            contextIntent = new Intent(Intent.ACTION_SEND);
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (contextIntent != null) {
                        startActivity(contextIntent);
                    }
                }
                return true;
            // Info: the item is parked in pendingTrackItem and the progress dialog is shown. Its
            // onPrepareDialog is what actually starts the fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                break;
        }
        switch (groupId) {
            // Groups 11 to 19 cover cache and transport actions: download and play, queue, cancel,
            // play, pause, stop, restart and delete. Pause, stop and restart act only when the row
            // is the service's current track in this playlist.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean needsDownload = !audioItem.type.isLiveStream();
                        if (needsDownload) {
                            Intent intent;

                            // Builds a PLAY intent for AudioService with the track index, playlist
                            // id, manager prefix, optional title, and a pending playlist LOAD,
                            // wrapped as a PendingIntent. Each PendingIntent gets a fresh request
                            // code from IdGenerator, because Android treats PendingIntents that
                            // differ only in extras as the same one.
                            int intentId = IdGenerator.next();
                            contextIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null, this, AudioService.class);
                            contextIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", index);
                            contextIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                contextIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            contextIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX", Audio576853_PlaylistManager.getActionPrefix());
                            String itemTitle = audioItem.title;
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                contextIntent.putExtra("com.cymelin.Hussain.extra.TITLE", itemTitle);
                            }
                            intent = Audio576853_PlaylistManager.createLoadIntent(this, "Audio576853_playlist.json");
                            contextIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, contextIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent carries the same URI and
                                // autoplay PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Queues a download without autoplay; live streams and non-cacheable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback here.
            case 13:
                if (playlist != null
                        && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // The pause and stop actions reach the service only when the row is the service's
            // current track in this playlist, so a long-press on another row cannot pause the
            // playing one.
            case 16:
                if (this.audioService != null) {
                    boolean playingPlaylist = false;
                    if (this.playlist != null) {
                        playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    }
                    if (playingPlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (this.audioService != null) {
                    boolean playingPlaylist = false;
                    if (this.playlist != null) {
                        playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    }
                    if (playingPlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            // Restart seeks the current track to 0 and resets the cache entry size.
            // playingPlaylist is reused as a redraw flag and is forced true when the cache service
            // is bound.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (playingPlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setEntrySize(this.playlist.getUri(index), 0);
                        playingPlaylist = true;
                    }
                    if (playingPlaylist) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes directly to a bound cache service, or else as a DELETE intent with the
            // URI.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Final step before setting a sound. It records action and index, then either explains and
     * requests the storage permission, requests it at once, or, when already granted, acts
     * immediately. Example: action 2 with permission granted calls setAsRingtone(index,
     * TYPE_NOTIFICATION) and clears the pending fields.
     */
    private void requestStoragePermission(int action, int index) {
        DialogInterface.OnCancelListener cancelStoragePermission;
        DialogInterface.OnClickListener okStoragePermission;
        String message;
        this.pendingPermissionRequest = action;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is shown, the request is made only after the user confirms;
            // declining or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                okStoragePermission = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON_POSITIVE asks for the permission, and it
                            // reuses the stored action as the request code.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio576853.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                cancelStoragePermission = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okStoragePermission, cancelStoragePermission);
                return;
            }
            // The action code doubles as the permission request code, so
            // onRequestPermissionsResult maps it back to the sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        switch (action) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the sound type, while the
     * row comes from pendingPermissionIndex. The pending fields are cleared after every result,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Index 0 is the single requested permission. An
                // empty result array means the request was interrupted, and it is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the system Manage Write
     * Settings screen for this package with request code 50, which onActivityResult handles; the
     * pending action and index stay set until then.
     */
    private void requestWriteSettings(int action, int index) {
        DialogInterface.OnCancelListener cancelWriteSettings;
        DialogInterface.OnClickListener okWriteSettings;
        String message;
        this.pendingPermissionRequest = action;
        this.pendingPermissionIndex = index;
        okWriteSettings = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cymelin.Hussain"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        cancelWriteSettings = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okWriteSettings, cancelWriteSettings);
    }

    /**
     * WRITE_SETTINGS became a special per-app grant in API 23; below that it is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows basic track info, enriched with stream statistics when a result is given. It can be
     * called from a fetch callback, so the task and pending fields are cleared at once and the
     * view work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result, or the value LoadResult.empty() returns compared with ==,
                    // means no stream data: only the item's title is shown and the statistics
                    // section stays hidden.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        StringBuilder title;
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: title "A", song "B" gives "A", eol, eol, "B".
                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            title = new StringBuilder();
                            title.append(item.title).append(eol).append(eol).append(description);
                            trackInfoTitle = title.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics block has one line each for online/offline status,
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // system line separator.
                        title = new StringBuilder();
                        title.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol).append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(eol).append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(eol).append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = title.toString();
                    }
                    // Streams carry no artist, album or year here, so those are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog was removed first; showDialog(2) then runs
                    // onPrepareDialog, which fills the view from the fields just set.
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URI the metadata fetch last reported as not found.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, which is created once and
     * refilled by onPrepareDialog on every show. Id 3 is the progress dialog shown while info
     * loads. OK and cancel on dialog 2 clear showingTrackInfo so a rotation does not bring it
     * back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                AlertDialog trackInfoDialog = trackInfoDialogBuilder.create();
                dialog = trackInfoDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // creates it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Fills the dialog before it appears. For id 2, each section (title, artist, album, year,
     * stream data, description) is shown only when its field is non-empty. For id 3, the fetch for
     * pendingTrackItem starts here, so each time the progress dialog is shown, including when
     * Android restores it after recreation, a new fetch is launched.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View view;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section is a heading, a divider line and a text view, shown or
                // hidden together.
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                View aView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView bTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.VISIBLE);
                    }
                    if (bTextView != null) {
                        bTextView.setText(trackInfoArtist);
                        bTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                    if (bTextView != null) {
                        bTextView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                aView = this.trackInfoView.findViewById(R.id.album_line);
                bTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.VISIBLE);
                    }
                    if (bTextView != null) {
                        bTextView.setText(trackInfoAlbum);
                        bTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                    if (bTextView != null) {
                        bTextView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                aView = this.trackInfoView.findViewById(R.id.year_line);
                bTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.VISIBLE);
                    }
                    if (bTextView != null) {
                        bTextView.setText(trackInfoYear);
                        bTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                    if (bTextView != null) {
                        bTextView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                aView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                bTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.VISIBLE);
                    }
                    if (bTextView != null) {
                        bTextView.setText(trackInfoShoutcast);
                        bTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                    if (bTextView != null) {
                        bTextView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                aView = this.trackInfoView.findViewById(R.id.description_line);
                bTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.VISIBLE);
                    }
                    if (bTextView != null) {
                        bTextView.setText(trackInfoDescription);
                        bTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after a post so the scroll view has
                        // laid out the new text; scrolling earlier would be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (aView != null) {
                    aView.setVisibility(View.GONE);
                }
                if (bTextView != null) {
                    bTextView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                InfoCallback onResultListener;
                // Live streams use MetadataFetchTask. A URI already reported as not found skips
                // the fetch and shows basic info at once.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        onResultListener = new InfoCallback() {
                            @Override
                            public final void onComplete(final LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void infoNotFound(final String uri) {
                                lastBad7Html = uri;
                            }
                        };
                        MetadataFetchTask infoTask = new MetadataFetchTask(onResultListener);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Files and URIs use tag data. Artist, album and year are filled when a TrackInfo
                // arrives, and a null result falls back to basic info.
                this.pendingTrackItem = item;
                onResultListener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo infoItem) {
                        pendingTrackItem = null;
                        trackInfoTask = null;
                        if (infoItem == null) {
                            showTrackInfo(item, null);
                            return;
                        }
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = infoItem.title;
                                    trackInfoArtist = infoItem.artist;
                                    trackInfoAlbum = infoItem.album;
                                    trackInfoYear = infoItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors from the APK's assets; other items
                // are read by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onResultListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = item.uri;
                        // Assets in a playlist folder are opened as "folder/file". An empty or
                        // null folder leaves the bare path. The screen is its list's asset folder
                        // while the list is still loading.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        if (!(folder == null || "".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException ioe) {
                        // A missing asset still shows the dialog with basic info instead of
                        // leaving the progress dialog open.
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UriInfoTask uriTask = new UriInfoTask(onResultListener);
                this.trackInfoTask = uriTask;
                uriTask.execute(item.uri);
                return;
            }
            // With no pending item, such as a restore after the fetch finished, the progress
            // dialog is removed on the next main-loop pass.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If access is still
     * missing, the pending request is dropped; otherwise the flow continues to the storage
     * permission with the stored action and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!this.canWriteSettings()) {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            } else if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony when the target is the ringtone, with a toast for each failure. Example: a
     * device without a phone may set a notification sound but gets the Wi-Fi toast for a ringtone.
     * The work then goes to SetRingtoneService with the item, playlist folder and type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Callers pass only the three RingtoneManager types, so the throw is reached only for a bad
     * argument.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, plus the URI for remote
     * items. Example: title "A", artist "B" gives "A (B)". With no title, the text falls back to
     * the URI. The result is always wrapped in the listening_to string.
     */
    private String getNowListeningText(AudioItem item) {
        String nowListeningText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowListeningText = item.uri;
                }
            } else {
                nowListeningText = trackTitle;
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String yearTitle = item.year;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistTitle = artistTitle != null && artistTitle.length() > 0;
                boolean hasYearTitle = yearTitle != null && yearTitle.length() > 0;
                // Another example: title "T", album "L", year "Y" gives "T (L, Y)".
                if (hasAlbumTitle || hasArtistTitle || hasYearTitle) {
                    nowListeningText = nowListeningText + " (";
                    if (hasAlbumTitle) {
                        nowListeningText = nowListeningText + albumTitle;
                        if (hasArtistTitle) {
                            nowListeningText = nowListeningText + ", " + artistTitle;
                        }
                        if (hasYearTitle) {
                            nowListeningText = nowListeningText + ", " + yearTitle;
                        }
                    } else if (hasArtistTitle) {
                        nowListeningText = nowListeningText + artistTitle;
                        if (hasYearTitle) {
                            nowListeningText = nowListeningText + ", " + yearTitle;
                        }
                    } else if (hasYearTitle) {
                        nowListeningText = nowListeningText + yearTitle;
                    }
                    nowListeningText = nowListeningText + ")";
                }
                if (item.isRemote()) {
                    if (nowListeningText.length() > 0) {
                        nowListeningText = nowListeningText + " ";
                    }
                    nowListeningText = nowListeningText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowListeningText);
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service when it plays this playlist, or else only move the list cursor.
     * Shuffle toggles and repeat cycles, each saved through setPlayMode or setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int vId = v.getId();
        if (vId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current track, or 0 when there is no playlist.
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (vId == R.id.prev) {
            // When another playlist or nothing is playing, the local cursor moves and the list is
            // redrawn, so the highlight shifts without starting playback.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode currentShuffleMode = getPlayMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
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
        } else return;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view if it exists and drops any deferred request.
     */
    private void stopRefresh() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on each call because onStop drops it. With no service, or the service on another
     * playlist, everything shows the idle "0:00"/no_track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        int pos;
        int total;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was reset or shows nothing or the
                // placeholder, so an error message from the service stays visible.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                pos = this.audioService.getPosition();
                // -1 from the service means an unknown position or duration, shown as "0:00".
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                total = this.audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }
                // The once-a-second progressUpdater loop starts only while the service reports
                // playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener reacts only to user drags. It seeks the service only when it plays this
            // playlist, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sends LOAD for the playlist JSON file with a maximum age. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver handles NOT_LOADED by starting an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent load_intent = new Intent("com.cymelin.Hussain.Audio576853.PlaylistManager.action.LOAD", null, this, Audio576853_PlaylistManager.class);
        load_intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576853_playlist.json");
        load_intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(load_intent);
    }

    /**
     * The playlist reaches the manager through the static setLastPlaylist before the SAVE intent
     * is sent, so it is in place before the service handles the intent.
     */
    private void savePlaylistToFile() {
        Intent save_intent = new Intent("com.cymelin.Hussain.Audio576853.PlaylistManager.action.SAVE", null, this, Audio576853_PlaylistManager.class);
        save_intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576853_playlist.json");
        Audio576853_PlaylistManager.setLastPlaylist(this.playlist);
        startService(save_intent);
    }

    /**
     * Refreshes the seek bar and current time, then reschedules itself one second later while the
     * service reports playing. The loop ends when playback stops or when onStop has nulled the
     * seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null && seekBar != null) {
                pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Pause is visible only while playing this playlist; in every other case Play is shown and
     * Pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (!isPlaying || !isServicePlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary colour as active. SEQUENTIAL and anything else
     * reset the icon and use the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable icon13 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon13);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    Drawable icon12 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon12);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
     * colour; OFF and anything else use the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int filterColor = accentColor;
            switch (mode) {
                case OFF:
                    Drawable icon11 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorImage.setImageDrawable(icon11);
                    indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    Drawable icon10 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicatorImage.setImageDrawable(icon10);
                    indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    Drawable icon9 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorImage.setImageDrawable(icon9);
                    filterColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    indicatorImage.setColorFilter(filterColor);
                    indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    Drawable icon8 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorImage.setImageDrawable(icon8);
                    indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; lookups that find no view stay
     * null and the text is dropped.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view check, so the text still counts for saving and
        // for no_track comparisons when the view is missing.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // toggles the current time label while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time label between visible and invisible while paused;
            // if the label is not cached yet, the tick does nothing.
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

    /**
     * Stops the blink and leaves the label visible, so a stopped blink never leaves the time
     * hidden.
     */
    private void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the cache service for the file's path and checks the disk. An unbound service or an
     * empty name counts as missing.
     */
    private boolean isCachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the playing track. If the service holds a
     * different playlist, it is left alone. If it holds another instance of the same playlist, the
     * current track is carried over by index, or located in the new list by item and then by URI.
     * The player state is copied, then the service gets the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceplaylist = audioService.getPlaylist();
            if (serviceplaylist != null) {
                Playlist.validate();
                // Callers assign the playlist field first, so this is skipped when the service
                // already holds the very object being installed.
                if (!serviceplaylist.equals(playlist)) {
                    if (!serviceplaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceplaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the service's
                    // current item. Example: index 3 now holds X but Y is playing, so Y is looked
                    // up in the new list, say at index 5, and 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceplaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is gone, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes; the list scroll and player
     * state live in the activity's own preferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.cymelin.Hussain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, saves the
     * mode for getPlayMode, and optionally toasts. Turning shuffle on reshuffles the local list.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceplaylist = null;
        if (audioService != null) {
            serviceplaylist = audioService.getPlaylist();
        }
        if (serviceplaylist != null) {
            serviceplaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServiceList = true;
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the local
                    // list, so a shared or already-matching list is not shuffled a second time.
                    shuffleServiceList = !serviceplaylist.hasSameOrder(playlist);
                }
                if (shuffleServiceList) {
                    serviceplaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, saves
     * the mode under "REPEAT_MODE" for getRepeatMode, and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * On connection it refreshes the UI, restarts the blink if paused on this list, and reconciles
     * playlists. If the service holds the same playlist, the activity and adapter adopt its
     * instance so both share one current index. If the service holds none, it receives ours. A
     * pending auto-play then starts.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service whose get() may return null, hence the
            // null checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null
                    && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused
                    && blinkHelper != null) {
                blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceplaylist = audioService.getPlaylist();
                if (serviceplaylist != null && serviceplaylist.size() != 0) {
                    // A non-empty service playlist that is a different one is left untouched here.
                    if (playlist.isSamePlaylist(serviceplaylist)) {
                        playlist = serviceplaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getPlayMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given audio_cache.dat as its current cache and
     * Audio576853_cache.dat to load for merging.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio576853_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Reconciles cache entries with files on disk and with playback state, off the main thread. It
     * returns whether anything changed, and onPostExecute redraws the list unless cancelled.
     * isCancelled is checked every iteration so the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio576853 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refreshNeeded = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When storage use is not allowed, every cached file counts as missing, so flagged
                // entries get their flag cleared.
                boolean storageAvailable = CacheSettings.isAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean supposedToBePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for the playing item.
                    AudioItem audioItemPlaying = supposedToBePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    refreshNeeded = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String path = entry.uri;
                            boolean shouldBePlayingThisEntry = entry.matches(audioItemPlaying);
                            if (activity.audioCacheService.containsEntry(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);
                                // A flagged entry whose file is missing loses its flag. An
                                // unflagged DOWNLOADED entry gets flagged if its file exists, or
                                // else reset to NONE.
                                if (item.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setEntryFlag(path, false);
                                        refreshNeeded = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setEntryFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.Status status = item.status;
                                // With auto-download on, QUEUED entries are re-enqueued. A PLAYING
                                // or STREAMING entry that is not the current track of this
                                // playlist is set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (entry.isCacheable() && !entry.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(entry.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!supposedToBePlaying || !shouldBePlayingThisEntry)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.Status.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current entry gets STREAMING, PLAYING or PAUSED from the service
                            // state; when the service is neither playing nor paused, the entry is
                            // skipped.
                            if (supposedToBePlaying && shouldBePlayingThisEntry) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(path, CacheItem.Status.PAUSED);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the flag and file reconciliation
                    // runs, and playback statuses are left alone.
                    int playlistSize = activity.playlist.size();
                    refreshNeeded = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String path = entry.uri;
                            if (activity.audioCacheService.containsEntry(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);
                                if (item.pinned) {
                                    if (storageAvailable && activity.isCachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(path, false);
                                } else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setEntryFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The flag goes to onPostExecute, which redraws the list only when it is true.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.cymelin.Hussain.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but does nothing unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThisPlaylist = isServicePlayingPlaylist();
            if (playingThisPlaylist) {
                String action = intent.getAction();
                RecyclerView.Adapter adapter;
                if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
                    intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf, so a missing or unknown name throws.
                    switch (AudioService.State.valueOf(stateString)) {
                        // Preparing shows Pause early and resets the position. Playing runs a full
                        // refresh. Paused shows Play and starts the blink. Stopped resets position
                        // and buttons.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // On stop a real title is blanked, while the no_track placeholder
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                    }
                    // The list is redrawn after every state change so the rows can reflect the new
                    // state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the placeholder. When stopped with a real title showing,
                    // the title is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else {
                    // TRACK_CHANGED needs no action here; ERROR shows its message in the title
                    // line.
                    if (!"com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.cymelin.Hussain.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's last
     * playlist with the saved modes, sync it into the service and rebind the list. NOT_LOADED
     * starts an expansion, and an ERROR for expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // wasPlaying ends up true when the service exists and holds either no playlist or
                // the same one. Example: the service is on another screen's playlist, so it is
                // false and the service is not handed this list.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlayMode();
                Playlist newPlaylist = Audio576853_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getPlayMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is saved back to its file, and the playback UI and
                    // blink are refreshed because the service may already be on this list.
                    savePlaylistToFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                return;
            } else if ("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                startPlaylistExpand();
                return;
            } else if ("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Audio576853_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getPlayMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion has finished, so the refresh progress started by
                // startPlaylistExpand is stopped.
                stopRefresh();
            } else if ("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.cymelin.Hussain.Audio576853.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        // Only an expansion error has progress to stop; save and load errors
                        // return without any UI change.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
