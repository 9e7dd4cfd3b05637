/*
 * Drives an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and
 * shuffle and repeat toggles, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose local broadcasts replace the shared
 * playlist field. onStart binds both services and registers three receivers, and onStop undoes
 * each step. AudioService broadcasts keep the seek bar, title and play or pause button in step.
 * Context menu choices set sounds through a write-settings then storage permission chain, or fetch
 * track details shown in two managed dialogs.
 */
package com.cymelin.Hussain;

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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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
 * The activity is its own click listener for the transport and mode buttons. It is also the
 * item-click and context-menu listener of PlaylistAdapter, which is why refreshPlaylistView passes
 * this three times. Context menu entries carry the action in their group id and the track index in
 * their item id, and onContextItemSelected decodes both.
 */
public class Audio576861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Kept static so every instance shares one helper; isParentReachable delegates its answer to
     * it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and both
     * share paths use it for the fallback text when no track text is available.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action is kept in the menu, and null otherwise. While it is
     * null, showRefreshIndicator just records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh indicator was asked for before the menu existed.
     * onCreateOptionsMenu replays the request, and the flag is saved in the instance state so a
     * recreated screen shows the indicator again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever the
     * playlist is expandable and is carried through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects the load, save and re-expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list the adapter shows. It may be swapped for the service's instance when both describe
     * the same playlist, or for the manager's result when a load or expansion finishes, so code
     * must read the field fresh rather than keep copies of it.
     */
    private Playlist playlist;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets it back to null, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Carries a sound request across permission dialogs and the settings screen. The type is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and the track is its playlist
     * index; -1 in either means nothing is pending.
     */
    private int pendingRequestType; private int pendingRequestTrack;
    /**
     * Refreshed from PodcastPreferences on every start.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    /**
     * View references found lazily by the setters. titleView is cleared in onStop and in
     * playTrack, so the next updatePlayerUi looks it up again and takes the title from the
     * service.
     */
    private TextView currentTimeView; private TextView totalTimeView; private TextView titleView;
    /**
     * One Toast reused by showToast, so quick taps on the mode buttons replace the message instead
     * of queuing several toasts.
     */
    private Toast toast;
    /**
     * toolbarColor is the music controls background taken from the toolbar swatch. accentTint
     * colors the active controls and neutralTint the inactive mode icons; applyColorTheme
     * recomputes both.
     */
    private ImageButton playButton; private ImageButton pauseButton; private int toolbarColor; private int accentTint; private int neutralTint;
    /**
     * bindPending is set as soon as bindService is requested and serviceBound once the connection
     * reports. onStart skips a second bind while either is true, and onStop unbinds in both cases.
     * autoPlayPending asks for track 0 to start once both the playlist and the service are
     * present.
     */
    private AudioService audioService; private boolean serviceBound; private boolean bindPending; private boolean autoPlayPending;
    /**
     * Switches for the context menu entries; each one gates both adding its entry and handling the
     * selection. The constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled; private boolean notificationMenuEnabled; private boolean alarmMenuEnabled; private boolean shareMenuEnabled; private boolean shareActionEnabled;

    /**
     * blinker repeatedly runs the constructor's runnable while playback is paused, and
     * blinkVisible is the state that runnable flips on each tick.
     */
    private BlinkTimer blinker; private boolean blinkVisible;
    /**
     * The Handler is created with the activity, so it posts to the thread that constructed it, the
     * main thread, letting task callbacks reach dialogs and views. cacheService stays null until
     * cacheConnection reports and is cleared in onStop, where cacheTask is also cancelled.
     */
    private final Handler handler; private AudioCacheService cacheService; private boolean cacheBound; private PendingLoad cacheController; private CacheStateTask cacheTask;
    /**
     * showingTrackInfo is true while the info dialog is up, is cleared by its OK button or by
     * cancel, and is saved so the dialog reappears after recreation. retainingInstance is set
     * while the activity is being recreated for a configuration change, and the info callbacks
     * return early while it is true.
     */
    boolean showingTrackInfo; private boolean retainingInstance;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved, restored and compared with the no-track text.
     */
    private String statusText;
    /**
     * lastBadHtml holds the value last reported through an info task's infoNotFound callback;
     * volatile makes a write from another thread visible to the UI thread. The trackInfo fields
     * feed the info dialog, currentTask is the running info task, and pendingItem is the item
     * whose info is being fetched. rotation is the display rotation read in onCreate.
     */
    volatile String lastBadHtml; int trackInfoScrollY; String trackInfoTitle; String trackInfoAlbum; String trackInfoArtist; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription; private View trackInfoView; InfoTask currentTask; AudioItem pendingItem; private int rotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by refreshPlaylistView or by the player connection, whichever first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack;

    public Audio576861() {
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints begin with the same value, so the controls have a color before
        // applyColorTheme replaces them in onCreate.
        this.accentTint = -536870913;
        this.neutralTint = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        // Toggles the current time label to make it blink while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio576861.this.currentTimeView != null) {
                    // Shows the label when the flag is set and hides it otherwise, then flips the
                    // flag. Starting from false, the ticks go hidden, visible, hidden and so on,
                    // until stopBlinking stops the timer and forces the label visible.
                    if (Audio576861.this.blinkVisible) {
                        Audio576861.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio576861.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio576861.this.blinkVisible = !Audio576861.this.blinkVisible;
                }
            }
        });
        this.blinkVisible = false;
        this.handler = new Handler();
        // Both stay -1 until onCreate reads the display rotation and the launching intent.
        this.rotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Fixed answers to the base activity's hooks: no custom window color, a list screen rather
     * than a detail screen, a toolbar, and the title and type strings used for analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static helper, which is asked with this activity and
        // the literal shown.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio576861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in a fixed order. The control stub is inflated before listeners are attached, and
     * the recycler and its layout manager exist before any playlist is shown. Saved state is
     * restored before the playlist source is chosen, because that choice reads the restored flags.
     * Services are not bound here, so audioService is still null and any auto-play waits for the
     * player connection made in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio576861_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // When the layout has the stub, it is replaced by the music controls layout. NO_ID lets
        // the inflated root keep the id from its own layout instead of taking one from the stub;
        // if inflation yields nothing, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not already cached, the same lazy rule
        // updatePlayButtons uses, and missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // The local flag is true when the info dialog was showing or a track info fetch was still
        // pending, while the field keeps only the dialog state. Either one makes the playlist load
        // below ignore cached copies.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState; a missing key yields null,
            // false or the given default.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is shown at once, before the services reconnect.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreating the screen after a rotation
        // does not trigger auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A new playlist is prepared here only when the playlist manager is idle. While it is
        // loading, the result reaches this screen through the receiver registered in onStart.
        if (!Audio576861_PlaylistManager.isLoading(this)) {
            // Whether the tracks need expansion is decided from the type and file resource arrays
            // together.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio576861_track_types, R.array.Audio576861_track_files);
            long maxAgeMillisecs;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start accepts a cached playlist up to a day old. When
                // a track info dialog is being restored, a max age of 0 forces a fresh load.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillisecs = 0L;
                }
                this.schedulePlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays. It is
                // tagged with the same id the manager path uses and given the saved shuffle and
                // repeat modes before the adapter shows it.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio576861/playlist_1017529_841869_576861";
                final Playlist.PlaylistExpander configuredExpander = playlistExpander.addTracks(this, R.array.Audio576861_track_files, R.array.Audio576861_track_titles, R.array.Audio576861_track_descriptions, R.array.Audio576861_track_types);
                configuredExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configuredExpander.shuffleMode = this.getShuffleMode();
                configuredExpander.repeatMode = this.getRepeatMode();
                configuredExpander.ownerClassName = this.getClass().getName();
                this.playlist = configuredExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start both flags are computed here; a restored bundle has already
                // supplied them.
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio576861_track_types, R.array.Audio576861_track_files));
            }
            // The options menu does not exist yet, so this only records the request, and
            // onCreateOptionsMenu expands the indicator later.
            if (Audio576861_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        // The volume keys change the music stream, so they set playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme derive the accent from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a color.
        this.applyColorTheme(-1);
    }

    /**
     * baseColor -1 means no explicit color: the accent then comes from the toolbar theme's text
     * color, and stays unchanged if the theme attribute is missing. The neutral tint starts equal
     * to the accent and, when the theme exists, becomes the theme's inactive variant of it.
     * Transport buttons, title and time labels get the accent and the shuffle and repeat icons the
     * neutral tint, though updateShuffleIcon and updateRepeatIcon later retint those two by mode.
     */
    private void applyColorTheme(int baseColor) {
        if (baseColor != -1) {
            this.accentTint = baseColor;
        } else {
            final int resolveThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme attribute.
            if (resolveThemeRes != 0) {
                this.accentTint = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, resolveThemeRes));
            }
        }
        this.neutralTint = this.accentTint;
        final int resolveThemeRes2 = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeRes2 != 0) {
            this.neutralTint = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, resolveThemeRes2), this.accentTint);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentTint);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentTint);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentTint);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int n) {
        // -1 means the swatch produced no toolbar color, so the controls background is left as it
        // is. The second value is passed on, and -1 there again falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(n);
    }

    private static String getEventName() {
        // Builds the event name by lowercasing the type and appending a suffix, so "Audio" becomes
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // The player is bound only when no bind is active or requested, while the cache service is
        // bound on every start because onStop always unbinds it. Receivers are registered through
        // LocalBroadcastManager, so they hear only broadcasts sent inside this process. When no
        // service reference is held yet, the final update shows the idle state until
        // onServiceConnected refreshes it.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and the START action and
            // player type 0 travel in the bind intent.
            this.bindService(new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class).putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0), this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelin.Hussain.broadcast.ERROR");
            // Broadcasts carrying the DEFAULT category, or no category at all, still match, since
            // a filter has to list every category an intent carries.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when coming back from the stopped state. For expandable playlists, a manager
        // status of EXPANDED starts a fresh expansion and SAVED reloads the saved file with a
        // one-day max age; any other status leaves the current list alone.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio576861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Scroll position and player state are stored on every pause. retainingInstance is reset
        // here and set again only if the system then asks to retain the instance for a
        // configuration change, which comes after the pause.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart. An expandable playlist is saved unless a save is already
        // running, the player is unbound if a bind was requested even if it never connected, and
        // the cache service is unbound unconditionally to match its unconditional bind. Receivers
        // are unregistered and nulled, and the cached title and seek bar views are dropped so the
        // next update finds them again; a null seekBar also ends the progress updater's chain.
        super.onStop();
        if (this.playlistExpandable && !Audio576861_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops the pending item and the service reference before
        // the base teardown.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being handed over for a configuration change, so the info
        // callbacks skip showing their results.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Saves everything onCreate reads back, under the same keys. The info dialog's scroll
        // offset is read from its view only while the dialog is marked showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void startPlaylistExpansion() {
        // Starts a fresh expansion. A skeleton playlist with this screen's id, expand mode and
        // saved modes is published to the manager first, then the EXPAND request names the four
        // resource arrays and the save file and asks for a save once expanded. The result arrives
        // as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh indicator shows meanwhile.
        final Intent intent = new Intent("com.cymelin.Hussain.Audio576861.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio576861_PlaylistManager.class);
        final Playlist.PlaylistExpander loadPlaylist = new Playlist.PlaylistExpander(this);
        loadPlaylist.id = "Audio576861/playlist_1017529_841869_576861";
        loadPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadPlaylist.shuffleMode = this.getShuffleMode();
        loadPlaylist.repeatMode = this.getRepeatMode();
        loadPlaylist.ownerClassName = this.getClass().getName();
        Audio576861_PlaylistManager.setCurrentPlaylist(loadPlaylist.build());
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576861_track_files);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576861_track_titles);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576861_track_descriptions);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576861_track_types);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576861_playlist.json");
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    private void refreshPlaylistView() {
        // Attaches an adapter on first use and otherwise swaps the playlist into the existing one,
        // then scrolls to the row savePlaylistState stored, or 0 when none was stored.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio576861));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service; until then the request stays
        // stored, and the player connection handles it.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist playlist = this.audioService.getPlaylist();
                final boolean matches = this.playlist.isSamePlaylist(playlist);
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. A matching paused session is left as it is. The request is
                // consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an explicit track, the pending flag asks for track 0 under the same
                // stopped or paused-elsewhere rule.
                if (!this.autoPlayPending) {
                    return;
                }
                final Playlist playlist2 = this.audioService.getPlaylist();
                final boolean matches2 = this.playlist.isSamePlaylist(playlist2);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
            }
            // Cleared after either branch so a later refresh does not start playback again.
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }
        this.playTrack(track);
        Audio576861.getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(final int currentIndex) {
        // Moves the local playlist to the index first, even when playback cannot start. Playback
        // starts only when the adapter has an item there and a service reference exists: the
        // service gets this playlist with startIndex 0 and resume off, then a play action with the
        // index. If the service is not bound, the same intent is used to bind, so the UI refresh
        // happens in onServiceConnected; otherwise it happens at once.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setResumePlayback(false);
        final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", currentIndex);
        this.startService(playIntent);
        // Clearing the cached title view makes updatePlayerUi take the title from the service.
        this.titleView = null;
        if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updatePlayerUi();
    }

    private SharedPreferences getSettingsPrefs() {
        // A named preferences file for the repeat and shuffle modes, separate from getPreferences,
        // which holds the list position and player state.
        return this.getSharedPreferences("com.cymelin.Hussain.AudioActivity", 0);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        // Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and
        // the settings file, written synchronously with commit. The toast appears only for
        // non-empty text, so menu choices that pass null change the mode silently while the button
        // shows a message.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode orderMode, final String s) {
        // Sets the mode on the local playlist and shuffles it when switching to SHUFFLE. The
        // service's playlist gets the same mode but is shuffled only when hasSameOrder reports a
        // different order from the local list, or when there is no local list.
        if (this.playlist != null) {
            if ((this.playlist.shuffleMode = orderMode) == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = orderMode;
            if (orderMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(orderMode);
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", orderMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null and throws on an unknown stored name, so the fallback
        // chain below runs only when the preferences object itself is null. A missing key yields
        // OFF.
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        Playlist.RepeatMode repeatMode;
        if (settingsPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        Playlist.RepeatMode repeatMode2 = repeatMode;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode2 = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode2 = this.audioService.getRepeatMode();
            }
            else {
                repeatMode2 = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode2;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rules as getRepeatMode, with the PLAYLIST_MODE key and a SEQUENTIAL default.
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        Playlist.ShuffleMode orderMode;
        if (settingsPrefs != null) {
            orderMode = Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            orderMode = null;
        }
        if (orderMode == null) {
            if (this.playlist != null) {
                orderMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                orderMode = this.audioService.getShuffleMode();
            }
            else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus
        // the playlist's player state name and current index when a playlist exists. Nothing is
        // stored without a layout manager.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the item is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and an indicator request recorded
        // before the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow the
        // saved modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu2.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // b marks the item as consumed; when it stays false the base class still gets the item.
        // Shuffle choices change the mode and then return false, and repeat choices return false
        // without any change when there is no playlist.
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so the list returns to it when
                // the new playlist is shown.
                this.savePlaylistState();
                this.startPlaylistExpansion();
                Audio576861.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's track: the now-playing text wrapped in
                // listening_to unless it equals the no-track text, then a space and the uri for a
                // remote item. For text "Song" and remote uri U this gives listening_to(Song)
                // followed by " U"; with the no-track text only U remains, without a leading
                // space. Failing that the local current item is described, and an empty result
                // falls back to the app name.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    String string = s;
                    if (currentItem != null) {
                        string = s;
                        if (currentItem.isRemote()) {
                            String string2 = s;
                            if (s.length() > 0) {
                                string2 = s + " ";
                            }
                            string = string2 + currentItem.uri;
                        }
                    }
                    s = string;
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    private boolean isCurrentPlaylist() {
        // True only when a service reference and a playlist both exist and the service holds the
        // same playlist as this screen.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        // Builds the menu for one row; every entry carries the row index as its item id and the
        // action as its group id. An invalid index gets no entries at all.
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio.
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 goes to the base class; any other item id is a track index.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is kept in pendingItem and the progress dialog is shown, and
        // onPrepareDialog for that dialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item5 = this.playlist.getItem(itemId);
                if (item5 != null) {
                    item5.type.isLiveStream();
                    this.pendingItem = item5;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean cacheChanged = false;
        switch (groupId) {
            // Groups 1 to 3 set a sound. When system settings are already writable the storage
            // permission step comes next; otherwise the write-settings screen is offered first,
            // and onActivityResult resumes the chain.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    // Shares the row's described text, or the app-name fallback when that text is
                    // empty; a missing playlist or item gives an error toast instead.
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            final String nowPlayingText = this.getNowPlayingText(item6);
                            String nowPlayingText2;
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText2 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            else {
                                nowPlayingText2 = nowPlayingText;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText2);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download then play, for remote items that are not live streams. A play intent
                // naming the track, player type 0, playlist id, manager prefix, title and a reload
                // intent is wrapped as a PendingIntent and handed to the cache download.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since getService
                        // returns an existing PendingIntent when the intent and request code match
                        // and extras are not compared.
                        final int requestId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX", Audio576861_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cymelin.Hussain.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio576861_PlaylistManager.createLoadIntent(this, "Audio576861_playlist.json");
                        // The load intent gets its own fresh request code and rides inside the
                        // play intent as an extra.
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.uri, false, true, service);
                            }
                            else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with autoplay on and the play PendingIntent
                                // attached.
                                final Intent downloadIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Audio576861.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queues a download without playing, for remote non-stream items, through the
                // bound service or a DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(item2.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        this.cacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            }
            // Plays the row, just as a tap on it does.
            case 14: {
                this.playTrack(itemId);
                Audio576861.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(itemId);
                Audio576861.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // For the current track, playback restarts from 0 and the cache entry size resets;
                // for other rows only the size resets, which needs the cache service. Any change
                // redraws the list.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                        }
                        cacheChanged = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when the service is not bound.
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(item4.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", item4.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    private void requestStoragePermission(final int pendingRequestType, final int pendingRequestTrack) {
        // Records the request, then either asks for storage permission or, when it is already
        // granted, sets the sound at once and clears the request. The permission request code is
        // the menu group, which onRequestPermissionsResult maps back. The sound type maps group 3
        // to 4, matching the types getTypeLabel accepts: 1, 2 and 4.
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // permission is requested only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button asks for the permission. Any other outcome
                        // abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio576861.this.pendingRequestType = -1;
                                Audio576861.this.pendingRequestTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio576861.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio576861.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio576861.this.pendingRequestType = -1;
                                Audio576861.this.pendingRequestTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio576861.this.pendingRequestType = -1;
                        Audio576861.this.pendingRequestTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
            }
        }
        else {
            switch (pendingRequestType) {
                case 1: {
                    this.setRingtone(pendingRequestTrack, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingRequestTrack, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingRequestTrack, 4);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button value;
        // dismissing with back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the menu groups used in requestStoragePermission. Whatever the
        // code, the pending request is cleared at the end.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // The sound is set only when the permission was granted. An empty result array
                // means the request was interrupted, and nothing is done.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestTrack, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestTrack, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    private void requestWriteSettings(final int pendingRequestType, final int pendingRequestTrack) {
        // Records the request and explains why writing system settings is needed. OK opens the
        // system screen for this package with request code 50, while Cancel or dismissal drops the
        // pending request.
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio576861.this.pendingRequestType = -1;
                        Audio576861.this.pendingRequestTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.cymelin.Hussain"));
                        Audio576861.this.startActivityForResult(settingsIntent, 50);
                        return;
                    }
                    default: {
                        Audio576861.this.pendingRequestType = -1;
                        Audio576861.this.pendingRequestTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio576861.this.pendingRequestType = -1;
                Audio576861.this.pendingRequestTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean b = true;
        // Settings.System.canWrite exists from Build.VERSION_CODES.M on; on older versions this
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The settings screen's result code is not used; the permission is checked directly. If it
        // is now granted and a request is still pending, the chain continues to the storage step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingRequestTrack);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    void loadTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        // Called from the info task callbacks. It clears the task and pending item at once, then
        // posts the dialog work to the handler: the progress dialog is removed, the info fields
        // are filled and the info dialog is shown. Artist, album and year are always emptied, so
        // onPrepareDialog hides those sections.
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio576861.this.removeDialog(3);
                    // A null result or the empty result instance shows only the item title, with
                    // no status section. Otherwise a song title is placed under the item title
                    // after a blank line: item "Radio" and song "Tune" give "Radio", an empty
                    // line, then "Tune". The status section lists online or offline (status 0 is
                    // offline), current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        Audio576861.this.trackInfoTitle = audioItem.title;
                        Audio576861.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            Audio576861.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        }
                        else {
                            Audio576861.this.trackInfoTitle = audioItem.title;
                        }
                        Audio576861.this.trackInfoShoutcast = Audio576861.this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio576861.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + Audio576861.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + Audio576861.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + Audio576861.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    Audio576861.this.trackInfoArtist = "";
                    Audio576861.this.trackInfoAlbum = "";
                    Audio576861.this.trackInfoYear = "";
                    Audio576861.this.trackInfoDescription = audioItem.description;
                    Audio576861.this.trackInfoScrollY = 0;
                    Audio576861.this.showingTrackInfo = true;
                    Audio576861.this.showDialog(2);
                    Audio576861.this.isNewTrack(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewTrack(final String uri) {
        // True only for a non-null uri that differs from the value last passed to infoNotFound.
        // When it is false, onPrepareDialog shows an empty result for a stream instead of fetching
        // again.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Uses the managed dialog API: each id's dialog is created once and reused, with
        // onPrepareDialog run before every showing, and removeDialog discards it so the next
        // showDialog creates it anew. Id 2 is the info dialog, whose inflated view is kept for
        // onPrepareDialog and for saving the scroll offset; id 3 is an indeterminate progress
        // dialog whose cancel stops the running task.
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio576861.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio576861.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio576861.this.currentTask != null) {
                            Audio576861.this.currentTask.cancel(true);
                            Audio576861.this.currentTask = null;
                            Audio576861.this.pendingItem = null;
                            Audio576861.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 the stored fields fill the dialog, but only while it is marked showing. Each
        // optional section has a heading, a divider and a text view, shown together when its value
        // is non-empty and hidden together otherwise.
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it applies after
                        // the new text is laid out; it is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio576861.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // For id 3 this starts the fetch. With no pending item, the dialog is removed in a
            // posted runnable that runs after showDialog finishes, and an error toast appears.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio576861.this.removeDialog(3);
                            Toast.makeText(Audio576861.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams use MetadataFetchTask, unless the uri matches the last not-found value,
            // in which case an empty result is shown at once. The stream callback does nothing in
            // infoNotFound.
            if (pendingItem.type.isLiveStream()) {
                if (!this.isNewTrack(pendingItem.uri)) {
                    this.loadTrackInfo(pendingItem, LoadResult.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final MetadataFetchTask currentTask = new MetadataFetchTask(new InfoCallback() {
                    @Override
                    public final void onComplete(final LoadResult loadResult) {
                        // A result arriving while the instance is being retained for recreation is
                        // dropped.
                        if (Audio576861.this.retainingInstance) {
                            return;
                        }
                        Audio576861.this.loadTrackInfo(pendingItem, loadResult);
                    }

                    @Override
                    public final void infoNotFound(final String lastBadHtml) {
                    }
                });
                this.currentTask = currentTask;
                currentTask.execute(pendingItem.uri);
            }
            else {
                // Other items share one callback. On not-found it records the reported value,
                // clears the task and item, and posts the dialog removal with a toast.
                this.pendingItem = pendingItem;
                final InfoCallback callback = new InfoCallback() {
                    @Override
                    public final void onComplete(final LoadResult loadResult) {
                        if (Audio576861.this.retainingInstance) {
                            return;
                        }
                        Audio576861.this.loadTrackInfo(pendingItem, loadResult);
                    }

                    @Override
                    public final void infoNotFound(final String lastBadHtml) {
                        Audio576861.this.lastBadHtml = lastBadHtml;
                        Audio576861.this.currentTask = null;
                        Audio576861.this.pendingItem = null;
                        if (Audio576861.this.handler != null) {
                            Audio576861.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio576861.this.removeDialog(3);
                                    Toast.makeText(Audio576861.this, R.string.error_track_information_not_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors; a missing asset, or one stored
                // compressed, makes openFd throw, which ends in the file-not-found toast.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask currentTask2 = new AssetInfoTask(callback);
                    this.currentTask = currentTask2;
                    try {
                        String s = pendingItem.uri;
                        // The screen is its list's asset folder while the list is still loading.
                        final String folder = this.playlist != null ? this.playlist.folder : this.getClass().getSimpleName();
                        if (folder != null && !"".equals(folder)) {
                            // With folder "Tracks" and uri "a.mp3" the asset path becomes
                            // "Tracks/a.mp3"; a null or empty folder leaves the uri unchanged.
                            s = folder + "/" + s;
                        }
                        currentTask2.execute(this.getAssets().openFd(s));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio576861.this.removeDialog(3);
                                    Toast.makeText(Audio576861.this, R.string.error_track_file_not_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read through UriInfoTask using their
                // uri.
                final UriInfoTask uriTask = new UriInfoTask(callback);
                this.currentTask = uriTask;
                uriTask.execute(pendingItem.uri);
            }
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony. PHONE_TYPE_NONE means the device
        // has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(final int index, final int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones (type 1). Each failure shows its own toast;
        // otherwise the item, playlist folder and type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem;
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            else {
                audioItem = null;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(final int type) {
        // Only 1, 2 and 4 have labels and any other type throws, so callers pass the mapped sound
        // type rather than menu group 3.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private String getNowPlayingText(final AudioItem audioItem) {
        // Describes an item inside listening_to text. An untitled item uses its uri, or nothing. A
        // titled item gets its non-empty artist, album and year in parentheses, comma separated:
        // title "T" with artist "A" and year "Y" becomes "T (A, Y)", and no details leave just
        // "T". A titled remote item then gets a space and its uri appended.
        String uri = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    uri = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                uri = title;
                if (b || b2 || b3) {
                    String s = title + " (";
                    if (b) {
                        s += artist;
                        if (b2) {
                            s = s + ", " + album;
                            if (b3) {
                                s = s + ", " + year;
                            }
                        }
                        else if (b3) {
                            s = s + ", " + year;
                        }
                    }
                    else if (b2) {
                        s += album;
                        if (b3) {
                            s = s + ", " + year;
                        }
                    }
                    else if (b3) {
                        s += year;
                    }
                    uri = s + ")";
                }
                if (audioItem.isRemote()) {
                    String s2 = uri;
                    if (uri.length() > 0) {
                        s2 = uri + " ";
                    }
                    uri = s2 + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, uri);
    }

    @Override
    public void onClick(final View view) {
        // Clicks from the transport and mode buttons are routed by view id.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts from its current index, or 0
            // when there is no playlist. Without a service reference the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                else {
                    index = 0;
                }
                playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                Audio576861.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, it moves the track itself. Otherwise only the
            // local index moves and the list redraws to show it, with a toast when there is no
            // playlist.
            if (this.isCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each change with its toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    private void showRefreshIndicator() {
        // Expands the refresh item's action view as the busy indicator when the menu exists;
        // otherwise records the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshIndicator() {
        // Collapses the indicator when the item exists and clears any deferred request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Refreshes the controls from the service. With no service, or a service on another
        // playlist, everything resets to the idle state with the no-track title. Otherwise the
        // seek bar's maximum is the duration, a -1 position or duration shows 0:00, and while
        // playing the progress updater is scheduled a second later.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or no
                    // real status is shown, so a status such as an error message stays in place.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only when it plays this
                // playlist; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio576861.this.audioService != null) {
                            if (Audio576861.this.isCurrentPlaylist()) {
                                Audio576861.this.audioService.seekTo(progress);
                            }
                            Audio576861.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    private void schedulePlaylistLoad(final long millisecs) {
        // Asks the manager to load the saved playlist file within the given age. The receiver
        // shows a PLAYLIST_LOADED result and starts an expansion on PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.cymelin.Hussain.Audio576861.PlaylistManager.action.LOAD", null, this, Audio576861_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576861_playlist.json");
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The playlist is published to the manager before the save request starts, since the
        // request itself carries only the file name.
        final Intent intent = new Intent("com.cymelin.Hussain.Audio576861.PlaylistManager.action.SAVE", null, this, Audio576861_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576861_playlist.json");
        Audio576861_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayButtons(boolean b) {
        // Exactly one of the two buttons ends up visible: pause only while playing this screen's
        // playlist, play otherwise.
        if (b && this.isCurrentPlaylist()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode orderMode) {
        // SEQUENTIAL, or any other mode, restores the plain shuffle icon with the neutral tint;
        // SHUFFLE keeps the current drawable and gives it the accent tint.
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (orderMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS the second setColorFilter
        // replaces the first, so the icon ends up in the accent tint; OFF and other modes use the
        // neutral tint.
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.neutralTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String text) {
        // Reuses one Toast by replacing its text; null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(final String text) {
        // Time labels are found lazily and skipped when absent.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void stopBlinking() {
        // The label is forced visible because the timer may stop during a hidden tick. Nothing
        // happens until the label has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cache service knows a local file for this path and it exists on disk.
    private boolean hasCachedFile(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position when possible.
    private void syncServicePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist equals the loaded one, no index work is needed, and
                // a different playlist id leaves the service untouched. Otherwise the service's
                // current track is located in the loaded list: the service's own index if it still
                // points at the playing item, else the item's position, else its uri. A track
                // playing at index 4 that the new list holds at 2 becomes index 2.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's state before it is handed over with
                // startIndex 0.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio576861.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio576861.this.serviceBound = true;
            Audio576861.this.updatePlayerUi();
            if (Audio576861.this.audioService != null && Audio576861.this.isCurrentPlaylist() && Audio576861.this.audioService.getState() == AudioService.State.Paused && Audio576861.this.blinker != null) {
                Audio576861.this.blinker.start();
            }
            // Reconciles playlists. An empty service gets this screen's list; a service holding
            // the same playlist lends its instance to this screen and the adapter, so both share
            // one object; a different playlist is left alone.
            if (Audio576861.this.playlist != null && Audio576861.this.audioService != null) {
                final Playlist playlist = Audio576861.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio576861.this.audioService.setPlaylist(Audio576861.this.playlist);
                    Audio576861.this.audioService.startIndex = 0;
                    Audio576861.this.audioService.setResumePlayback(false);
                } else if (Audio576861.this.playlist.isSamePlaylist(playlist)) {
                    Audio576861.this.playlist = playlist;
                    Audio576861.this.audioService.startIndex = 0;
                    Audio576861.this.audioService.setResumePlayback(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio576861.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // serviceBound is already true here, so playTrack does not bind again. An explicit
                // track wins over the pending track-0 request, and both requests are cleared.
                if (Audio576861.this.autoPlayTrack >= 0) {
                    Audio576861.this.playTrack(Audio576861.this.autoPlayTrack);
                    Audio576861.this.autoPlayTrack = -1;
                    Audio576861.this.autoPlayPending = false;
                } else if (Audio576861.this.autoPlayPending) {
                    Audio576861.this.playTrack(0);
                    Audio576861.this.autoPlayPending = false;
                }
            }
            Audio576861.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio576861.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio576861.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio576861.this.cacheBound = true;
            Audio576861.this.cacheService.setCurrentCache("audio_cache.dat");
            Audio576861.this.cacheService.loadForMerge("Audio576861_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio576861.this.cacheBound = false;
            Audio576861.this.cacheController = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio576861.this.audioService != null) {
                if (Audio576861.this.seekBar != null) {
                    final int position = Audio576861.this.audioService.getPosition();
                    if (position != -1) {
                        Audio576861.this.seekBar.setProgress(position);
                        Audio576861.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio576861.this.seekBar.setProgress(position);
                        Audio576861.this.setCurrentTime("0:00");
                    }
                    if (Audio576861.this.audioService.isPlaying()) {
                        Audio576861.this.seekBar.postDelayed(Audio576861.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio576861.this.isCurrentPlaylist()) {
                return;
            }
            // The state name must be a valid AudioService.State, since valueOf throws on an
            // unknown name. Stopped resets progress and the play button and blanks the title
            // unless it already shows the no-track text. Preparing shows the new title with
            // progress at 0, Playing runs a full refresh that restarts the progress updater, and
            // Paused shows play and starts blinking. Every state then redraws the list.
            if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
                intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stringExtra)) {
                    case Stopped: {
                        if (Audio576861.this.seekBar == null) {
                            Audio576861.this.seekBar = (SeekBar) Audio576861.this.findViewById(R.id.seekbar);
                        }
                        if (Audio576861.this.seekBar != null) {
                            Audio576861.this.seekBar.setProgress(0);
                        }
                        Audio576861.this.setCurrentTime("0:00");
                        Audio576861.this.updatePlayButtons(false);
                        Audio576861.this.stopBlinking();
                        if (Audio576861.this.statusText != null && !Audio576861.this.statusText.equals(Audio576861.this.getString(R.string.no_track))) {
                            Audio576861.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio576861.this.audioService != null) {
                            Audio576861.this.setTrackTitle(Audio576861.this.audioService.getNowPlayingText());
                        }
                        Audio576861.this.updatePlayButtons(true);
                        Audio576861.this.stopBlinking();
                        if (Audio576861.this.seekBar != null) {
                            Audio576861.this.seekBar.setProgress(0);
                        }
                        Audio576861.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        Audio576861.this.updatePlayerUi();
                        Audio576861.this.updatePlayButtons(true);
                        Audio576861.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio576861.this.updatePlayButtons(false);
                        if (Audio576861.this.blinker != null) {
                            Audio576861.this.blinker.start();
                            break;
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio576861.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only when the seek bar is known; a
                // missing extra counts as 0.
                if (Audio576861.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                    Audio576861.this.seekBar.setProgress(intExtra);
                    Audio576861.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no-track title. Non-empty text is blanked while
                // the service is stopped, unless the title already shows the no-track text, which
                // matches the Stopped handling above.
                String s = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (Audio576861.this.audioService != null && Audio576861.this.audioService.getState() == AudioService.State.Stopped && Audio576861.this.statusText != null && !Audio576861.this.statusText.equals(Audio576861.this.getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = Audio576861.this.getString(R.string.no_track);
                }
                Audio576861.this.setTrackTitle(s);
            }
            else if (!"com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action) && "com.cymelin.Hussain.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio576861.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelin.Hussain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Before the field is replaced, b records whether the service should take the
                // loaded list: true when the service exists and holds no playlist or the one this
                // screen had. The saved modes override whatever the file stored, then the list is
                // synced, shown and saved again, and when b holds it goes to the service before
                // the UI refresh and the paused-blink check.
                boolean b = true;
                if (Audio576861.this.audioService == null || (Audio576861.this.audioService.getPlaylist() != null && !Audio576861.this.audioService.getPlaylist().isSamePlaylist(Audio576861.this.playlist))) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio576861.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio576861.this.getShuffleMode();
                final Playlist currentPlaylist = Audio576861_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio576861.this.playlist = currentPlaylist;
                    Audio576861.this.playlist.repeatMode = repeatMode;
                    Audio576861.this.playlist.shuffleMode = shuffleMode;
                    Audio576861.this.syncServicePlaylist(Audio576861.this.playlist);
                    Audio576861.this.refreshPlaylistView();
                    Audio576861.this.updateModeIcons();
                    Audio576861.this.savePlaylist();
                    if (b) {
                        Audio576861.this.audioService.setPlaylist(Audio576861.this.playlist);
                        Audio576861.this.audioService.startIndex = 0;
                    }
                    Audio576861.this.updatePlayerUi();
                    if (Audio576861.this.audioService != null && Audio576861.this.isCurrentPlaylist() && Audio576861.this.audioService.getState() == AudioService.State.Paused && Audio576861.this.blinker != null) {
                        Audio576861.this.blinker.start();
                    }
                }
            }
            else if ("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh expansion starts.
                Audio576861.this.startPlaylistExpansion();
            }
            else if ("com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion follows the same steps as a load but without the save and the UI
                // refresh, and the refresh indicator is hidden even when no playlist arrived.
                boolean b2 = true;
                if (Audio576861.this.audioService == null || (Audio576861.this.audioService.getPlaylist() != null && !Audio576861.this.audioService.getPlaylist().isSamePlaylist(Audio576861.this.playlist))) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio576861.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio576861.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio576861_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio576861.this.playlist = currentPlaylist2;
                    Audio576861.this.playlist.repeatMode = repeatMode2;
                    Audio576861.this.playlist.shuffleMode = shuffleMode2;
                    Audio576861.this.syncServicePlaylist(Audio576861.this.playlist);
                    Audio576861.this.refreshPlaylistView();
                    Audio576861.this.updateModeIcons();
                    if (b2) {
                        Audio576861.this.audioService.setPlaylist(Audio576861.this.playlist);
                        Audio576861.this.audioService.startIndex = 0;
                    }
                }
                Audio576861.this.hideRefreshIndicator();
            }
            else if (!"com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cymelin.Hussain.Audio576861.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio576861.this.hideRefreshIndicator();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist with the files on disk and the player state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio576861 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // Returns whether any cache entry changed. With a player service it also compares each
            // row with the service's current item; without one it only checks pinned and
            // downloaded entries against the settings and the disk.
            boolean b = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // The settings are read once, so a change during the run applies only to the next
                // run.
                final boolean cachingAllowed = CacheSettings.isAllowed();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (matches) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, rows are compared with an empty
                        // item, so no row counts as current.
                        audioItem = AudioItem.empty();
                    }
                    for (int size = this.activity.playlist.size(), i = 0; i < size; ++i) {
                        // Cancellation is checked on each row, so the cancel in onStop ends the
                        // loop early with the changes made so far.
                        if (this.isCancelled()) {
                            return new Boolean(b);
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean same = item.matches(audioItem);
                            if (this.activity.cacheService.containsEntry(uri)) {
                                final CacheItem item2 = this.activity.cacheService.getItem(uri);
                                // A pinned entry loses its flag when caching is off or its file is
                                // gone. An unpinned downloaded entry regains the flag when caching
                                // is allowed and its file is present, and otherwise drops to NONE;
                                // both count as changes.
                                if (item2.pinned) {
                                    if (!cachingAllowed || !this.activity.hasCachedFile(item2.fileName)) {
                                        this.activity.cacheService.setEntryFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else if (item2.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingAllowed && this.activity.hasCachedFile(item2.fileName)) {
                                        this.activity.cacheService.setEntryFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.Status status = item2.status;
                                // With auto-download on, a queued remote non-stream item is
                                // enqueued again. Entries still marked PLAYING or STREAMING that
                                // are not the service's current item become STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!matches || !same)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (matches && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    b = true;
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int size2 = this.activity.playlist.size(), j = 0; j < size2; ++j) {
                        if (this.isCancelled()) {
                            return new Boolean(b);
                        }
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.cacheService.containsEntry(uri2)) {
                                final CacheItem item4 = this.activity.cacheService.getItem(uri2);
                                // The same pinned and downloaded checks as above; entries that
                                // need no change skip to the next row without setting the change
                                // flag.
                                if (item4.pinned) {
                                    if (cachingAllowed && this.activity.hasCachedFile(item4.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setEntryFlag(uri2, false);
                                }
                                else {
                                    if (item4.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && this.activity.hasCachedFile(item4.fileName)) {
                                        this.activity.cacheService.setEntryFlag(uri2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri2, CacheItem.Status.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Runs on the UI thread; the list redraws only when the task was not cancelled and
            // something changed.
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
