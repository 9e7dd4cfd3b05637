/*
 * Runs a music player screen for a single playlist built from resource arrays, bound to a playback
 * service and an audio cache service, with its controls mirroring the playback service's state. On
 * create it either builds the playlist directly or asks the playlist manager service to load or
 * expand it; the manager answers with local broadcasts whose receiver replaces the playlist,
 * attaches it to the playback service and refreshes the list adapter. Playback broadcasts update
 * the seek bar, title and play/pause buttons only while the service is playing this screen's own
 * playlist. Bindings and receivers are set up in onStart and torn down in onStop, so most service
 * calls first check for a null service. Shuffle and repeat modes persist in shared preferences,
 * and each track's context menu can set it as a sound, share it, manage its cached copy or show
 * its details in a dialog.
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

public class Audio576857 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Reachability is decided by the static checker shared by every instance of this screen, keyed
	 * by the "material" string.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio576857_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	/**
	 * Named preference file that holds only the shuffle and repeat modes; the list scroll position
	 * and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.cymelin.Hussain.AudioActivity";
	/**
	 * Despite its key name, this entry stores a ShuffleMode name, written by setShuffleMode and
	 * read by getShuffleMode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The playlist manager loads from and saves to this file; it is passed on load, save and
	 * expand, and inside the load intent handed to the cache service when a download should start
	 * playback.
	 */
	private static final String PLAYLIST_FILENAME = "Audio576857_playlist.json";
	/**
	 * Identifier given to every playlist this screen builds, both the one built directly in
	 * onCreate and the template passed on for expansion.
	 */
	private static final String PLAYLIST_ID = "Audio576857/playlist_1017529_841869_576857";
	/**
	 * STATE_KEY, POS_KEY and INDEX_KEY are written together by savePlaylistPosition into
	 * getPreferences(0); only INDEX_KEY is read back here, by refreshAdapter, to restore the
	 * list's scroll position.
	 */
	private static final String STATE_KEY = "playerState";
	private static final String POS_KEY = "currentTrack";
	private static final String INDEX_KEY = "listIndex";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	/**
	 * When the cache service connects, the shared cache file becomes its current cache and this
	 * screen's own cache file is loaded into it for merging.
	 */
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	private static final String SCREEN_CACHE_FILENAME = "Audio576857_cache.dat";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int RC_WRITESETTINGS = 50;

	/**
	 * Background colour of the music controls, set from the palette swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, even when the title view could not be found. It is saved
	 * in the instance state, and comparing it with the no_track string tells whether a real title
	 * is showing.
	 */
	private String statusText;
	/**
	 * Null until the service connection reports in, and set to null again in onDestroy; nearly
	 * every use checks it first.
	 */
	private AudioService audioService;
	private Audio576857.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Audio576857.SetRingtoneReceiver setRingtoneReceiver;
	private Audio576857.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop; CacheUpdateTask checks isCancelled between items and before
	 * refreshing the list.
	 */
	private Audio576857.CacheUpdateTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below are the track info dialog's content. Callbacks and setTrackInfo
	 * fill them, and they round-trip through the saved instance state so the dialog shows the same
	 * text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up. A non-null value restored
	 * from the bundle marks onCreate's restore as a track info restore.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
	 * set to null once its result has been handled.
	 */
	InfoTask pendingTask;
	/**
	 * URL recorded by TrackLoadListener.infoNotFound; isNewUrl returns false for it, so the next
	 * request for that stream skips the remote fetch. Being volatile, a write on one thread is
	 * visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding by the playlist manager. It selects the load path
	 * in onCreate, keeps the refresh action in the menu, and makes onRestart and onStop talk to
	 * the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, a service connection or adapter refresh starts track 0, and the flag is cleared
	 * once playback has been considered.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared on every pause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, kept only while needRefreshAction holds and the options menu exists;
	 * null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshMenu ran before the menu existed, so onCreateOptionsMenu expands the
	 * refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open or being prepared; saved so a recreated activity
	 * knows the dialog was showing.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingLoad cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name used in share text; -1 means it has not been looked up yet.
	 */
	int appNameId = -1;
	/**
	 * The pending sound request survives the permission dialogs and the write-settings screen.
	 * Type 1 is ringtone, 2 notification and 3 alarm; the index is the track's playlist position,
	 * and -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Read from the podcast preferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so rapid taps on the shuffle or repeat button replace its text instead
	 * of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint of the main controls; applyToolbarColors overwrites it with the toolbar theme's text
	 * colour or a palette colour when one is available.
	 */
	private int toolbarColor = -536870913;
	/**
	 * Dimmer tint used by the shuffle and repeat indicators when their mode is off.
	 */
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound once the connection
	 * arrives. Together they stop onStart from binding twice and tell onStop whether there is a
	 * binding to undo.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each of these flags hides its entry in the track context menu and blocks the matching action
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink tick will apply next; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, so runnables posted from the info
	 * fetch callbacks run there and can touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is used once, by the
	 * service connection or by refreshAdapter, and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through its serviceRef, which may return null; later
			// steps check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, using whatever
			// playlist the service held on connection.
			updatePlayerUi();
			// A service that is paused on this screen's playlist makes the current time label
			// blink, as the Paused broadcast would.
			if (audioService != null && isPlayingOwnPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment both fields refer to the same Playlist object, so
						// index and mode changes made here are seen by the service.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// startIndex is reset and resumed playback turned off on every handover of
						// a playlist to the service, here and in playTrack and attachPlaylist.
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				}
				// A pending auto-play request from the launch intent wins over starting the first track, and
				// both flags are cleared so a later reconnect does not start playback again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are updated last, after the playlist may have been replaced, so they match the
			// stored modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is used directly by the context menu and CacheUpdateTask once this
			// reference is set; until then those paths start the cache service with intents
			// instead.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache(SHARED_CACHE_FILENAME);
			audioCacheService.loadForMerge(SCREEN_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache listener is dropped together with the binding.
			cacheListener = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens while currentTimeView is still null, and blinkVisible then keeps its
			// value, so the first tick after the label is found makes it visible.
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
	 * Moves the seek bar and time label to the service's position once a second. It reposts itself
	 * only while the service is playing and seekBar is set, so a pause, a stop or onStop nulling
	 * seekBar ends the loop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; it is passed to the seek bar as
					// it stands and the label reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio576857.this.progressTicker, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio576857_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id set in their own layout rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Only play and pause are kept in fields, because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need this activity as their click listener.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that changes to the list's items never change the view's
		// own size, so it can skip a relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks an unset app name; it is read from AppInfo only once.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// A restored bundle counts as a track info restore when the dialog was showing or when a
		// fetch was still under way, as shown by a saved pending item.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// The restored status text goes straight back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch; after a recreate the bundle is
		// non-null and the track is not started again.
		if (intent != null && bundle == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}

		autoPlayPending = false;
		// When the manager is idle, expandable tracks are loaded from its saved file and plain
		// tracks are built here and shown at once. When it is still loading or expanding, only the
		// flags are set on a fresh launch and the refresh progress is shown if it is expanding;
		// the result comes later through PlaylistManagerReceiver.
		if (!Audio576857_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio576857_track_types,
					R.array.Audio576857_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is the largest age of the saved playlist file that is
				// accepted; a restore of the track info screen passes 0 instead.
				loadPlaylistWithAge(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// addTracks fills the builder from the four parallel resource arrays, and the
				// modes come from preferences so a new playlist starts in the user's last shuffle
				// and repeat setting.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio576857_track_files,
						R.array.Audio576857_track_titles, R.array.Audio576857_track_descriptions,
						R.array.Audio576857_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The owner class name records which screen built this playlist.
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio576857_track_types,
						R.array.Audio576857_track_files);
			}

			if (Audio576857_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// The hardware volume keys adjust the music stream, so they set the
		// playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Display rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes the controls take the toolbar theme's text colour until a palette
		// colour arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Colours the music controls. A colour of -1 means "take the toolbar theme's text colour", and
	 * if the theme attribute is missing the previous colour stays. The accent is the theme's
	 * inactive variant of that colour and tints only the shuffle and repeat indicators; every
	 * other control uses toolbarColor.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarColor = color;
		}

		toolbarAccentColor = toolbarColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), toolbarColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Builds "audio_event" from the lowercased type name plus the "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0, the same extra the play
			// button and cache downloads send.
			Intent intent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
			// With BIND_AUTO_CREATE, binding also creates the service if it is not
			// running.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so the two calls
		// stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.ERROR");
			// The DEFAULT category is added to each filter along with the actions it accepts.
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio576857.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Audio576857.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Audio576857.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before either service connects, so with no service yet the controls show the idle
		// state; onServiceConnected refreshes them again.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// The ad manager is reset before the playlist is requested again.
			AdManager.reset();
			PlaylistStatus status = Audio576857_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithAge(DateUtils.DAY_IN_MILLIS);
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
		// The list position and player state are written on every pause, so they survive the
		// screen being killed in the background.
		super.onPause();
		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio576857_PlaylistManager.isSavingOrExpanding(this)) {
			// savePlaylist hands the current playlist to the manager before starting the save.
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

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

		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback cannot post dialog work after the
		// activity is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained before the superclass returns its retained object;
		// onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is stored only while a fetch is under way, and its presence on restore
		// marks the state as a track info restore.
		if (pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to expand the tracks in the background and save the result to
	 * PLAYLIST_FILENAME. The template playlist handed over through setLastPlaylist carries the id,
	 * modes and owner but no tracks; the tracks come from the four resource array ids in the
	 * extras. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576857.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio576857_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio576857_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576857_track_files);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576857_track_titles);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio576857_track_descriptions);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio576857_track_types);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress on the refresh item shows until the expanded or error broadcast calls
		// hideRefreshMenu.
		showRefreshMenu();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved first visible row. A pending auto-play starts only when the service is stopped, or
	 * paused on another playlist, so a paused track of this playlist is not replaced. For example,
	 * with autoPlayIndex 3 and the service paused on this playlist, nothing plays and
	 * autoPlayIndex still returns to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio576857));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			// The stored row defaults to 0, the top of the list, when nothing was saved.
			int index = preferences.getInt(INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on a different
				// playlist".
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without an auto-play index or a pending auto-play there is nothing to start, and
				// autoPlayPending stays as it was.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only after a play decision was made, so a request is never considered twice.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index at once, but sends the play request only when the adapter
	 * has an item at that index and the service is connected. If the service is not bound yet, the
	 * same play intent is also used to bind it and the UI refresh is left to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * Applies a repeat mode to the service and the screen's playlist, updates the icon, stores the
	 * mode's name and shows the message when it is non-empty. commit writes the preference
	 * synchronously, before the toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to both playlists. Turning shuffle on reorders the screen's playlist,
	 * and the service's playlist is reordered only when hasSameOrder reports a difference or there
	 * is no screen playlist. Switching to SEQUENTIAL changes only the mode fields; no reordering
	 * happens here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins and defaults to OFF; Enum.valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode constant. The playlist, then the service, then OFF are
	 * used only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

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
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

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
	 * Stores the first fully visible row plus, when there is a playlist, its player state name and
	 * current index. The layout manager returns -1 when no row is fully visible, for example in an
	 * empty list, and that is stored as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(INDEX_KEY, position);
					if (playlist != null) {
						editor.putString(STATE_KEY, playlist.playerState.name());
						editor.putInt(POS_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is set to always show as an action with its icon.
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass variant takes the inflater and a flag along with the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This screen answers "go to current track" with a toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is stored before expansion replaces the playlist, so
				// refreshAdapter can scroll back to it.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// With a loaded track, the share text is "listening to" plus the service's
				// now-playing text unless that is the no_track string, followed by the URI for a
				// remote item. Without a service track, the playlist's current item is described
				// instead, and describeTrack already wraps its text in the "listening to" string.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				// With no track text, the share falls back to the "listening to" string built from
				// the app name.
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as an intent carrying its stop action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected, the screen has a playlist, and isSamePlaylist
	 * matches the service's playlist. Receivers, seeking and the previous/next buttons act on the
	 * service only when this holds.
	 */
	private boolean isPlayingOwnPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && canSetRingtone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				switch (groupId) {
					case 1:
						// When settings can already be written, the request goes straight to the
						// storage permission step; otherwise the user is first sent to the
						// write-settings screen.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestPermissionForType(1, itemId);
								break;
							}
							requestWriteSettings(1, itemId);
						}
						break;
					case 2:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								requestPermissionForType(2, itemId);
								break;
							}
							requestWriteSettings(2, itemId);
						}
						break;
					case 3:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								requestPermissionForType(3, itemId);
								break;
							}
							requestWriteSettings(3, itemId);
						}
						break;
					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									String text = describeTrack(audioItem);
									// describeTrack returns text wrapped in "listening to"; the
									// app name fallback is used only when that text is empty.
									String shareText = text.length() == 0
											? getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					default:
						// Groups 11-19 come from the cache and playback entries of the track menu.
						switch (groupId) {
							// Downloads the track and plays it when the download finishes. The
							// play request is wrapped in a PendingIntent that also names the
							// playlist and carries a second PendingIntent for reloading
							// PLAYLIST_FILENAME through the manager. Each PendingIntent gets its
							// own request code from IdGenerator, so the two are not treated as the
							// same PendingIntent. Live streams and items that are not cacheable
							// are skipped.
							case 11:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null,
												this, AudioService.class);
										playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX",
												Audio576857_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.cymelin.Hussain.extra.TITLE", title);
										}
										Intent loadIntent = Audio576857_PlaylistManager.createLoadIntent(this,
												PLAYLIST_FILENAME);
										playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// A bound cache service is called directly; otherwise
											// the cache service is started with a DOWNLOAD intent
											// that carries the same autoplay PendingIntent.
											if (audioCacheService != null) {
												audioCacheService.downloadFile(audioItem.uri, false, true, service);
											} else {
												Intent downloadIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
												downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", service);
												startService(downloadIntent);
											}
											getAnalyticsEventName();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										}
									}
								}
								break;
							// Queues a download without autoplay, under the same cacheable and
							// not-live-stream rules as group 11.
							case 12:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(audioItem.uri);
										} else {
											Intent downloadIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
											startService(downloadIntent);
										}
									}
								}
								break;
							case 13:
								// Cancelling needs the bound cache service; with no binding the
								// choice does nothing.
								if (playlist != null && audioCacheService != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
									}
								}
								break;
							case 14:
								// Groups 14 and 15 both start the chosen track.
								playTrack(itemId);
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								break;
							case 15:
								playTrack(itemId);
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								break;
							case 16:
								// Pause and stop act only when the service is playing this
								// screen's playlist and the chosen track is its current one.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setResumePlayback(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
								break;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setResumePlayback(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
								break;
							case 18:
								// For the current track of the service's playlist, playback
								// returns to 0 and the cache entry size is reset; for any other
								// track only the cache entry size is reset, and only when the
								// cache service is bound. The list is redrawn only when something
								// changed.
								if (audioService != null && playlist != null) {
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.startIndex = 0;
										audioService.setResumePlayback(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setEntrySize(playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setEntrySize(playlist.getUri(itemId), 0);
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
							case 19:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										// A bound cache service deletes the file directly;
										// otherwise the cache service is started with a DELETE
										// intent for the same URI.
										if (audioCacheService != null) {
											audioCacheService.deleteFromCache(audioItem.uri);
										} else {
											Intent deleteIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE",
													null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
											startService(deleteIntent);
										}
									}
								}
								break;
							default:
								// Group ids outside those handled here go to the superclass.
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item is stored first because onPrepareDialog for dialog 3 reads it to
					// start the fetch.
					pendingAudioItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Second step of setting a sound: records the request, then asks for the storage permission if
	 * it is missing, either after an explanation dialog or directly. With the permission granted
	 * the sound is set at once and the request is cleared. Type 3 is passed to setAsSound as 4, so
	 * an alarm chosen from group 3 becomes setAsSound(index, 4); types 1 and 2 pass through
	 * unchanged.
	 */
	private void requestPermissionForType(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		// The sound type doubles as the permission request code, so
		// onRequestPermissionsResult finds the track in pendingPermissionIndex.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Only the positive button asks for the permission; anything
							// else clears the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is used as the request code, so
								// onRequestPermissionsResult gets 1, 2 or 3 back.
								ActivityCompat.requestPermissions(Audio576857.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								return;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
				return;
			}
			// When a request goes out, the pending fields are left set for
			// onRequestPermissionsResult to use and clear.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type) {
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the "which" value; the back
	 * key goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * First step of setting a sound when system settings cannot be written yet. The positive
	 * button opens the system screen that manages this package's write-settings permission and
	 * keeps the request pending for onActivityResult; any other way out clears it.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.cymelin.Hussain"));
						Audio576857.this.startActivityForResult(intent, RC_WRITESETTINGS);
						return;
					}
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android M the permission to write system settings is granted at install time, so
		// no check is needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Completes a live stream info request: clears the pending fetch, then on the handler's thread
	 * replaces the progress dialog with the info dialog filled by setTrackInfo, scrolled to the
	 * top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL and for the one URL recorded as failed. For example, after infoNotFound
	 * recorded a stream URL, a new request for it skips the remote fetch and shows empty metadata.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							// removeDialog discards the dialog, so the next showDialog(3) builds
							// it again.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is reapplied only when there is a description; scrollTo
						// is posted so it runs after the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				// Live streams use the stream metadata fetch unless their URL is the recorded
				// failure, in which case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingAudioItem = audioItem;
						MetadataFetchTask remoteTask = new MetadataFetchTask(new InfoCallback() {
							@Override
							public final void onComplete(LoadResult metadata) {
								showTrackInfo(audioItem, metadata);
							}
						});
						pendingTask = remoteTask;
						remoteTask.execute(audioItem.uri);
						return;
					}
					showTrackInfo(audioItem, LoadResult.empty());
					return;
				}

				pendingAudioItem = audioItem;
				// Tag info from local or remote files arrives here; the dialog work is posted to
				// the handler's thread.
				InfoCallback listener = new InfoCallback() {
					@Override
					public final void onTrackInfo(final TrackInfo info) {
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// An info title that is missing or empty falls back to the
									// item's title; with no info at all the artist, album and year
									// become empty strings.
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0
											? info.title : audioItem.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									// Stream statistics apply only to live streams, so that
									// section is emptied.
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset tracks are read through a file descriptor from the app's assets; any other
				// item goes to UriInfoTask by its URI.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String url = audioItem.uri;
						// The screen is its list's asset folder while the list is still loading.
						String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
						// The asset path joins the folder and the track's URI, for example folder
						// "music" and URI "track.mp3" give "music/track.mp3"; a null or empty
						// folder leaves the URI as it stands.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showingTrackInfo = false;
								}
							});
						}
						return;
					}
				}
				UriInfoTask uriTask = new UriInfoTask(listener);
				pendingTask = uriTask;
				uriTask.execute(audioItem.uri);
				return;
			}
			// With no pending item there is nothing to fetch, so only the progress dialog is
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITESETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestPermissionForType(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ringtones are offered only on devices with telephony.
	 */
	private boolean canSetRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device of PHONE_TYPE_NONE has no telephony and cannot take a
		// ringtone; a missing manager is allowed.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sends a track to SetRingtoneService as ringtone (1), notification sound (2) or alarm sound
	 * (4). It needs mounted external storage, a playlist, a valid index and a track that is not a
	 * live stream, and a ringtone additionally needs telephony; each failed check shows its own
	 * toast and sends nothing.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!canSetRingtone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Maps a sound type to its display name: 4 alarm, 1 ringtone, 2 notification. Any other value
	 * throws IllegalArgumentException, including 3, which callers convert to 4 before getting
	 * here.
	 */
	private String getRingtoneTypeName(int type) {
		if (type != 4) {
			switch (type) {
				case 1:
					return getString(R.string.ringtone);
				case 2:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Builds share text from a track. Any album, artist and year present follow the title in
	 * parentheses, joined by commas: title "Song", album "A", artist "B", year "1999" give "Song
	 * (A, B, 1999)", and album "A" with year "1999" alone give "Song (A, 1999)". Remote tracks add
	 * a space and the URI, a track without a title falls back to its URI, and the result is
	 * wrapped in the "listening to" string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						String withAlbum = details + album;
						details = hasArtist ? withAlbum + ", " + artist : withAlbum;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this screen's playlist before the play intent, so the
					// index sent refers to it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlayingOwnPlaylist()) {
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
					return;
				}
				if (id == R.id.next) {
					if (isPlayingOwnPlaylist()) {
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
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							return;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Shows progress by expanding the refresh action view. When the menu does not exist yet, the
	 * request is stored in startProgressWhenReady and carried out in onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * The stored request is cleared as well, so a menu created later does not start the progress
	 * again.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the controls with the service. The seek bar is looked up again each time because
	 * onStop nulls it. While the service plays this playlist, the bar is enabled with the track
	 * duration as its maximum, the position and times are shown, the ticker starts if playing, and
	 * user drags seek the service. Otherwise every control returns to the idle state, blinking
	 * stops and the rows are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOwnPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text was set, or
					// the text is the no_track string, so a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressTicker, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek; progress set by the ticker or broadcasts
						// also calls this listener with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingOwnPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if the file is no older than maxAge
	 * milliseconds. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, to which the
	 * receiver responds by expanding the tracks afresh.
	 */
	private void loadPlaylistWithAge(long maxAge) {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576857.PlaylistManager.action.LOAD", null, this,
				Audio576857_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.cymelin.Hussain.Audio576857.PlaylistManager.action.SAVE", null, this,
				Audio576857_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is put in the manager's static slot before the save is started, so it is
		// there when the manager handles the intent.
		Audio576857_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button only when playback is on and the service is playing this playlist,
	 * and the play button in every other case, so exactly one of the two is visible whenever both
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingOwnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE tints the icon with the full toolbar colour and keeps the current drawable;
	 * SEQUENTIAL and any other mode reset the drawable and dim it with the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon at full colour, and
	 * ALL_TRACKS the repeat icon at full colour. Of the two tint calls for ALL_TRACKS, the later
	 * toolbarColor filter is the one that stays.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing; otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time and title views are looked up on first use and cached in fields; a missing view
	 * silently ignores the text.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so it is still saved and compared
		// later.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The label is left visible after blinking stops; nothing happens before currentTimeView has
	 * been looked up.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * A cached file counts as available only when the cache service is bound, the file name is
	 * non-empty, and the path the service derives from it exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * Fills the info fields for a live stream. With real metadata, the title becomes the item
	 * title, a blank line and the current song title when there is one, and the stream section
	 * lists status, current and unique listeners, peak listeners, maximum listeners and bitrate on
	 * separate lines; a non-zero status shows as online. The empty result is recognised by
	 * identity and gives only the item title. Artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, LoadResult metadata) {
		if (metadata != null && metadata != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Unlike updatePlayerUi, the seek bar is looked up only when the field is null.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service holds
	 * a playlist that is not equal to the screen's but is the same playlist as the loaded one, the
	 * loaded copy gets the current index: the service's own index if it still points at the
	 * service's current item, otherwise the current item's position found by item and then by URI.
	 * For example, if the current track sits at index 4 in the service but the check fails and the
	 * track is at index 6 in the loaded copy, index 6 is used. A service playing an entirely
	 * different playlist keeps it.
	 */
	private void attachPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the loaded playlist's index
					// unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever it holds a playlist, including
				// when that playlist equals the screen's.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Both icons follow the stored modes, not the playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cymelin.Hussain.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
		 * screen's playlist and apply the stored modes; NOT_LOADED starts an expansion; SAVED
		 * needs nothing; an expansion error only stops the refresh progress, and save or load
		 * errors are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is given the new playlist
				// only if it is connected and holds either no playlist or the same playlist as the
				// old one here, so a service playing another screen's list is not switched.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio576857_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Modes stored in preferences override any saved in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// A loaded playlist is written back to the file at once, through the manager.
					savePlaylist();
					if (updateService) {
						// Reached only when updateService is true, which requires a connected
						// service, so audioService is not null here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingOwnPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio576857_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// No save follows an expansion, because the expand request already asked the
					// manager to save afterwards.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenu();
				return;
			}
			if (!"com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cymelin.Hussain.Audio576857.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name that is not one of its
					// constants.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshMenu();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors playback broadcasts while the service is playing this screen's playlist; all
		 * others are dropped. STATE_CHANGED updates the controls for the new state and redraws the
		 * rows, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
		 * ERROR shows the error message as the title. TRACK_CHANGED needs no handling here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOwnPlaylist()) {
				return;
			}
			if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
				intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State constant; valueOf throws for a
				// missing or unknown name.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button appears already while the track is being prepared.
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopping blanks a real title but leaves the no_track text alone.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without a position extra moves the bar to 0.
					int position = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. While the service is stopped
				// and a real title is showing, the new text is blanked instead, for example "Song"
				// arriving after a stop leaves an empty title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cymelin.Hussain.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Syncs the cache entries of the playlist's tracks with the cached files and the playback state.
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute read the playlist,
		 * services and list through it.
		 */
		Audio576857 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = CacheSettings.isAllowed();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setEntryFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									updated = true;
								}
								// The status used below is the one read into cacheItem at the
								// start of this item.
								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!ownPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							if (ownPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped current track keeps its status and does not
										// count as an update.
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setEntryFlag(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			// The result is boxed as a Boolean, which onPostExecute casts back.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}
	}

static final class TrackInfoFallback implements Runnable {
	final Audio576857 outer;
	final AudioItem item;

	TrackInfoFallback(Audio576857 audio576857, AudioItem audioitem) {
		outer = audio576857;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		// Unlike TrackInfoLoaded, the pending item is cleared before the fields are set and before
		// showingTrackInfo becomes true.
		outer.pendingAudioItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

/**
 * Passes loaded metadata on to Audio576857; on error it records the URL.
 */
static final class TrackLoadListener implements InfoCallback {
	final Audio576857 outer;
	final AudioItem item;

	TrackLoadListener(Audio576857 audio576857, AudioItem audioitem) {
		outer = audio576857;
		item = audioitem;
	}

	@Override
	final public void onComplete(LoadResult data) {
		outer.showTrackInfo(item, data);
	}

	@Override
	final public void infoNotFound(String urlString) {
			outer.lastBadHtml = urlString;
	}
}
}
