/*
 * An Android screen that lists audio tracks and mirrors a bound playback service in a control bar
 * with a seek bar, play/pause, previous/next, shuffle and repeat buttons. The playlist is built
 * straight from resource arrays, or, when it is expandable, comes from a separate playlist manager
 * service that loads a saved JSON copy or expands the list and answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the playback and cache services and registers
 * three receivers, and onStop undoes all of it, so service references and receivers are live only
 * between those two calls. Shuffle and repeat choices are kept in shared preferences and pushed to
 * both the local playlist and the service's playlist. Context-menu actions lead to a track info
 * dialog filled by background fetch tasks, to sharing, to cache commands, or through a
 * write-settings-then-storage permission chain to setting a track as ringtone, notification or
 * alarm sound.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every row and button event comes back to the
 * methods below.
 */
public class Audio576850 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog runs on
	 * every show, which is why the info fetch is started there and not in onCreateDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PENDING_DIALOG = 3;

	/**
	 * Context-menu group ids name the action, while the menu item id carries the list position.
	 * The ringtone, notification and alarm ids are also used as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CACHE_DOWNLOAD_GROUP = 12;
	private static final int CACHE_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int CACHE_PLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int PLAY_FROM_BEGINNING_GROUP = 18;
	private static final int CACHE_REMOVE_DOWNLOAD_GROUP = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the ringtone permission chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable passes
	 * it this activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio576850_activity_title); }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Set true when the activity hands over a non-configuration instance during recreation, and
	 * reset to false on each pause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; it is null until onCreateOptionsMenu runs and
     * stays null when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu consumes it. It is saved and restored with the instance state so a
     * rotation mid-expand keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * item or removes it.
     */
    private boolean needRefreshAction;
	/**
	 * The list this screen shows. It can be replaced by the service's own instance when both
	 * describe the same playlist, or by the list the playlist manager publishes after a load or
	 * expand.
	 */
	private Playlist playlist;
    private PendingLoad serviceHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameId = -1;
	/**
	 * Remember which sound action (ringtone, notification or alarm group id) and which track are
	 * waiting on a permission answer. -1 means nothing is pending; every outcome of the permission
	 * chain resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Tint for play/pause/prev/next, the title and time texts, and for active shuffle/repeat
     * icons. updateControlColors overwrites this starting value when the theme or the toolbar
     * swatch supplies a color.
     */
    private int primaryColor = -536870913;
	/**
	 * Tint for shuffle and repeat icons when their mode is off; updateControlColors derives it
	 * from primaryColor.
	 */
	private int accentColor = -536870913;
	private int toolbarSwatch;
	private boolean cacheBound = false;
	/**
	 * True from the moment bindService is called for the playback service until onStop, so onStart
	 * does not bind a second time while a connection is still on its way.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
	/**
	 * Flipped by blinkTimer on each tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once by whichever of onServiceConnected and refreshPlaylistView first sees both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	private PlaylistCacheTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog. They are saved and restored with the instance state so
     * the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When true, track 0 starts once both the playlist and the service are available; it is
     * cleared wherever that check runs.
     */
    private boolean playbackPending;
    /**
     * The item whose info is being fetched while PENDING_DIALOG is up. It is saved as a parcelable
     * so that after recreation onCreate treats the info as pending and onPrepareDialog restarts
     * the fetch.
     */
    AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled on destroy or when the progress dialog is cancelled,
	 * and cleared by the callbacks.
	 */
	InfoTask pendingTask;
    private boolean playlistExpandable;
	int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Volatile because callbacks of the background fetch tasks write it. It holds the uri of the
     * last live stream whose metadata came back empty, so isNewHtml can skip fetching that stream
     * again.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and updatePlayerUi uses it
     * to decide whether the service's now-playing text may replace the title.
     */
    private String statusText;

	/**
	 * Connection to the playback service; the service object comes out of the binder's serviceRef
	 * rather than from a method call on the binder.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            // serviceRef.get() can hand back null, which is why every use below checks
            // audioService first.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

            // The controls are refreshed first so they show whatever the service was already doing
            // before this screen attached.
            updatePlayerUi();
            // If the service is paused on this screen's playlist, the current time starts blinking
            // just as it does on a Paused broadcast.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if(blinkTimer != null) blinkTimer.start();
            }

			if(playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list simply takes this one. If it already holds the same
				// playlist, the screen adopts the service's instance so both share one object
				// (current index and shuffle order); a different playlist is left alone so
				// whatever else is playing keeps playing.
				if(serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				}
				else
				{
					if(playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(serviceList);
					}
				}

				// The launch extra takes priority over playbackPending. Both are cleared so the
				// automatic start happens only once even if the service reconnects.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playbackPending = false;
				}
				else if(playbackPending)
				{
					playTrack(0);
					playbackPending = false;
				}
			}
            // The icons are drawn from the stored preferences, not from the service, so the
            // controls match what the menu will show as checked.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; besides storing the reference, it points the service at its
	 * cache files as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			// Selects "audio_cache.dat" as the current cache and calls loadForMerge with this
			// screen's own cache file name; the order of the two calls is kept as written.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.loadForMerge("Audio576850_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs first because it installs the content view through the
		// setContentView override, and every findViewById below depends on that layout.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio576850_activity_title);

		// The control bar is a ViewStub swapped for the music_controls layout. Setting the
		// inflated id to NO_ID makes the inflated view keep the id from its layout instead of
		// taking one from the stub; if inflation gives nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayButtons toggles them often. The
		// other buttons only need their click listener, which routes to onClick.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so the layout can skip re-measuring
		// itself when the adapter's data changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1) appNameId = AppInfo.getAppNameId(this);

		// True when the saved state shows the info dialog was open or an info fetch was in
		// progress. It then forces the playlist load below to take no cached copy older than zero
		// milliseconds.
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The "LastBad7Html" key must match the one used in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored straight away, before the service binds, so the bar does not
			// flash the default text.
			if(statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// automatic track start.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playbackPending = false;

		// When the playlist manager is not already busy, the list is either requested from it
		// (expandable case) or built here from resources. Otherwise a load is under way and its
		// PLAYLIST_LOADED broadcast will deliver the list.
		if(!Audio576850_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio576850_track_types, R.array.Audio576850_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// cached playlist may be up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The non-expandable list is built synchronously from the four parallel resource
				// arrays, using the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio576850/playlist_1017529_841869_576850";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio576850_track_files,
						R.array.Audio576850_track_titles, R.array.Audio576850_track_descriptions,
						R.array.Audio576850_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation it already
			// came back from the saved bundle.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio576850_track_types,
						R.array.Audio576850_track_files);
			}
			// An expansion that is already running shows the refresh progress, or defers it until
			// the menu exists.
			if(Audio576850_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) displayRotation = defaultDisplay.getRotation();
		// -1 asks updateControlColors to take the text color from the toolbar theme.
		updateControlColors(-1);
	}

	private void updateControlColors(int color)
	{
		// A color of -1 means: read the text color of the toolbar theme if one is set, and
		// otherwise keep the current primaryColor. Any other value is used as given.
		if(color == -1)
		{
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}
		// Without a toolbar theme the accent equals the primary color, so shuffle and repeat look
		// the same whether on or off. With one, the theme's inactive variant of the primary color
		// is used.
		accentColor = primaryColor;
		int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			accentColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		// Each control is looked up and tinted on its own, and a missing view is skipped, so
		// layouts without some controls still work.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) titleView.setTextColor(primaryColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(currentView != null) currentView.setTextColor(primaryColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null) prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null) nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null) totalView.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch was found; the bar's background then stays as it was, but the text
		// color is still applied.
		if(swatchColor != -1)
		{
			toolbarSwatch = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) controls.setBackgroundColor(toolbarSwatch);
		}
		updateControlColors(textColor);
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound only once per start. The START action carries player type
		// 0, and the connection callback finishes the setup.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, matching the unconditional
		// unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are created only when absent; onStop unregisters them and sets them to null,
		// so each start registers a fresh set on the local broadcast manager.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelin.Hussain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Run before any service connects, this shows the idle state (no track, 0:00) until the
		// connection replaces it.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Receivers are unregistered while stopped, so a playlist manager broadcast sent meanwhile
		// was missed. The manager's last status is polled instead: EXPANDED starts a new
		// expansion, and SAVED reloads a saved copy up to a day old.
		if(playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio576850_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list scroll position, player state and current track are stored on every pause, so
		// refreshPlaylistView can scroll back.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding, so that work is not
		// overlapped by a second request.
		if(playlistExpandable && !Audio576850_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if(cacheTask != null)
		{
			// The cache reconciliation task reads this activity's fields from a background thread,
			// so it is cancelled before the services are unbound below.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds before the receivers are removed, a bind still waiting for its connection too;
		// serviceBinding is reset as well so onStart can bind again.
		if(serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds the cache service, so it is always unbound here; the reference is
		// cleared so later code sees the service as gone.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start. A null
		// trackTitleView also lets updatePlayerUi take the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// A fetch still running would call back into this activity after it is destroyed, so it is
		// cancelled here.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is going through a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only while a fetch is running, because onCreate takes its
		// presence to mean the info is still pending.
		if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, since only the view knows how far
		// the user has scrolled.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Starts an expansion of the playlist in the manager service. A new list with only id,
		// modes and owner is placed in the manager's static slot, and the intent names the four
		// resource arrays and the JSON file. SAVE_AFTER_EXPANDING asks the manager to also write
		// the result; the finished list comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.cymelin.Hussain.Audio576850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio576850_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio576850/playlist_1017529_841869_576850";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist plist = expander.build();
		// The placeholder is set before the service starts, so it is already in place when the
		// EXPAND intent is handled.
		Audio576850_PlaylistManager.setCurrentPlaylist(plist);

		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576850_track_files);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576850_track_titles);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576850_track_descriptions);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576850_track_types);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576850_playlist.json");
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress; hideRefreshAction ends it when PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

    private void refreshPlaylistView()
	{
		// Called from onCreate before layout and from receivers after onStop, so a missing list
		// view is tolerated.
		if(recyclerView == null) return;

		// The adapter is created once with this activity as both its click and context-menu
		// listener; later calls only swap the playlist in it.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio576850));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Scrolls back to the first fully visible row stored by savePlaylistPosition, or to 0
			// when nothing is stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The automatic start happens only when the service is stopped, or paused on
				// another playlist, so a track of this list that is already playing or paused is
				// not restarted. The request is cleared either way.
				if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playbackPending = false;
			}
			else if(playbackPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
				{
					playTrack(0);
				}
				playbackPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if(position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    private void playTrack(int position)
    {
        // The index is set on the local list even when the adapter or the service is missing; the
        // service is only told when both an item and a service exist.
        if(playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            // The service receives the whole playlist and then a play command naming the track
            // index; startService keeps it running on its own while this screen is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view lets updatePlayerUi take the new now-playing text from the
            // service.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if(! serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
	{
		// A fixed preferences file name, unlike getPreferences, which is private to this activity
		// class.
		return getSharedPreferences("com.cymelin.Hussain.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
	{
		// The mode is applied to the service, the local list and the icon, then stored with
		// commit, which writes synchronously.
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Button toggles pass a message for the toast; menu selections pass null and stay silent.
		if(feedback != null && feedback.length() > 0) showToast(feedback);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
	{
		Playlist svcPlaylist = null;
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the local list each time it is selected, even if it was
			// already shuffled.
			if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if(audioService != null) svcPlaylist = audioService.getPlaylist();
		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder reports an order
				// different from the local list, so when both hold the same shuffled order it is
				// not shuffled a second time. Without a local list it is always reshuffled.
				if((playlist != null) ? ! svcPlaylist.hasSameOrder(playlist) : true) svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if(feedback != null && feedback.length() > 0) showToast(feedback);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			// Falls back to OFF when nothing is stored; valueOf throws on an unknown stored name
			// and never returns null, so the fallbacks below run only when no preferences object
			// is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null) mode = playlist.repeatMode;
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as
			// the key.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null) mode = playlist.shuffleMode;
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			// NO_POSITION, for example on an empty list or before layout, is stored as 0 so a
			// later scrollToPosition stays in range.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						// The player state and current index are stored next to the scroll
						// position under this activity's private preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its own icon, or removed entirely when
		// sharing is turned off.
		if(shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item survives only for expandable playlists. A progress request that came
		// before the menu existed is honoured now through showRefreshAction.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass variant takes the inflater and a flag; its return value decides whether
		// the menu is shown.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				// Runs before each display of the menu, so the checked shuffle and repeat items
				// always follow the stored preferences, including changes made with the bar
				// buttons.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// OFF and any other value check the "off" item; only ONE_TRACK and ALL_TRACKS pick
				// other items.
				switch(repeatMode)
				{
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
				if(checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first because the expanded list will replace the
				// adapter's data.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Without a playlist these items are reported unhandled and go on to the
				// superclass.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String msg = "";
				// The text prefers the service's now-playing text, unless it is empty or equal to
				// the no_track string, followed by a space and the uri when the current item is
				// remote. Without a track in the service, the local current item is described, and
				// as a last resort the app name is used.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(msg.length() > 0) msg = msg + " ";
						msg = msg + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = describeNowPlaying(playlist.getCurrentItem());
				}
				String text = msg.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : msg;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// handled stays false for the shuffle items, so the superclass also receives these ids
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if(audioService != null)
				{
					// The stop action goes through startService so the service handles it as a
					// command.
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

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service reference exists and its playlist is the same playlist as this
		// screen's; most controls and all service broadcasts depend on this test.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id and an action group id, which
		// onContextItemSelected splits apart again.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices reporting a phone type, see hasTelephony.
			if(ringtoneMenuEnabled && hasTelephony()) menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled) menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled) menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled) menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position stored when the menu was built; INVALID_POSITION goes to
        // the superclass.
        int position = item.getItemId();
        if(position == ListView.INVALID_POSITION) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case RINGTONE_GROUP:           // Ringtone
                if(ringtoneMenuEnabled)
                {
                    // On API 23 and later the write-settings permission is granted first, then
                    // storage.
                    if(canWriteSystemSettings())
                    {
                        requestStoragePermission(RINGTONE_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(RINGTONE_GROUP, position);
                    }
                }
                break;

            case NOTIFICATION_GROUP:         // Notification sound
                if(notificationMenuEnabled)
                {
                    // Notification and alarm sounds follow the same two-step permission chain as
                    // the ringtone.
                    if(canWriteSystemSettings())
                    {
                        requestStoragePermission(NOTIFICATION_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(NOTIFICATION_GROUP, position);
                    }
                }
                break;

            case ALARM_GROUP:           // Alarm sound
                if(alarmMenuEnabled)
                {
                    if(canWriteSystemSettings())
                    {
                        requestStoragePermission(ALARM_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(ALARM_GROUP, position);
                    }
                }
                break;

            case SHARE_GROUP:       // Share
                if(shareMenuEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            // describeNowPlaying always wraps its text in the listening_to string;
                            // the app-name fallback covers an empty result.
                            String msg = describeNowPlaying(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;

            case TRACK_INFO_GROUP:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Storing the item and showing PENDING_DIALOG is all that happens here:
                        // onPrepareDialog sees pendingItem and starts the matching fetch.
                        pendingItem = audioItem;
                        showDialog(PENDING_DIALOG);
                    }
                }
                break;

			case DOWNLOAD_AND_PLAY_GROUP:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
					{
						// The cache service downloads the remote, non-live file and then fires a
						// PendingIntent that starts playback of this position. Separate request
						// codes from IdGenerator keep this PendingIntent and the playlist-load one
						// apart, since PendingIntents with equal intents and the same request code
						// would be treated as the same one.
						int pendingRequest = IdGenerator.next();
						Playlist list = playlist;
						String rawTitle = audioItem.title;
                        Intent playIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                        // The playlist id, the manager's action prefix and a PendingIntent that
                        // reloads the saved JSON playlist travel with the play intent.
                        if(list != null) playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX", Audio576850_PlaylistManager.getActionPrefix());
						if(rawTitle != null && ! rawTitle.isEmpty())
						{
							playIntent.putExtra("com.cymelin.Hussain.extra.TITLE", rawTitle);
						}
						Intent onPlaylistLoadedIntent = Audio576850_PlaylistManager.createLoadIntent(this, "Audio576850_playlist.json");
						playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), onPlaylistLoadedIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequest, playIntent, 0);
                        if(pendingIntent != null)
                        {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD command with AUTOPLAY and the same PendingIntent is sent to
                            // start it.
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
					}
				}
				break;

            case PLAY_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CACHE_PLAY_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Live streams and local items are never downloaded. The unbound case sends a DOWNLOAD
            // command with AUTOPLAY false.
            case CACHE_DOWNLOAD_GROUP:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

            case CACHE_CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs a bound cache service; there is no command-intent fallback
                // here.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PAUSE_GROUP:
                if(audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause, stop and play-from-start act only on the row that is the current
                    // track of the playlist the service is playing.
                    if(samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case STOP_GROUP:
                if(audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case PLAY_FROM_BEGINNING_GROUP:
            	if(audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(samePlaylist && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						// The track is rewound in the service and its cache entry size reset to 0.
						// For any other row only the cache entry size is reset; the list is
						// redrawn in both cases.
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setEntrySize(playlist.getUri(position), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else if(cacheService != null)
					{
						cacheService.setEntrySize(playlist.getUri(position), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
                break;

            case CACHE_REMOVE_DOWNLOAD_GROUP:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        // Deletion goes to the bound service, or to a DELETE command that starts
                        // the cache service.
                        if(cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }


	/**
	 * The RingtoneManager type is chosen from requestCode below.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// The request is remembered in fields because the permission answer arrives later, in
		// onRequestPermissionsResult or through a dialog button.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		// Without WRITE_EXTERNAL_STORAGE the method only starts a request and returns. It shows
		// the rationale dialog first when Android advises it; the answer then comes to
		// onRequestPermissionsResult with the group id as request code.
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
                showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio576850.this, new String[]{ permission }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
			return;
		}

		// With the permission already granted, the sound is set straight away, and the pending
		// fields are cleared afterwards.
		switch(requestCode)
		{
			case RINGTONE_GROUP:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_GROUP:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_GROUP:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
        }

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; a
		// back-press or outside touch goes to the cancel listener.
		Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case RINGTONE_GROUP:
				// grantResults can be empty when the request was interrupted, so its length is
				// checked first. Only the first entry matters because a single permission is asked
				// for.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_GROUP:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_GROUP:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending fields are cleared after any answer, including request codes passed on to
		// the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

        // The positive button opens the system screen where the user allows this app to change
        // system settings. onActivityResult then checks the permission again rather than trusting
        // the result code.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.cymelin.Hussain"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSystemSettings()
	{
        // Below API 23 (M) writing settings needs no runtime grant, so this is true; for example,
        // on API 22 the chain goes straight to the storage permission.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

	/**
	 * Callback for file and asset info fetches that passes the result to showTrackInfo, and clears
	 * the pending fields if the fetch is cancelled.
	 */
	private class TrackInfoCallback implements InfoCallback
	{
		Audio576850 activity;
		AudioItem item;

		TrackInfoCallback(Audio576850 audioActivity, AudioItem audioItem)
		{
			activity = audioActivity;
			item = audioItem;
		}

		@Override
		public void onComplete(LoadResult result)
		{
			activity.showTrackInfo(item, result);
        }

        @Override
        public void onCancelled()
        {
            activity.pendingTask = null;
            activity.pendingItem = null;
        }
    }

    /**
     * Callback for live-stream metadata fetches; unlike TrackInfoCallback it records a stream that
     * returned nothing.
     */
    private class TrackLoadCallback implements InfoCallback
    {
        Audio576850 activity;
        AudioItem item;

        TrackLoadCallback(Audio576850 audioActivity, AudioItem audioItem)
        {
            activity = audioActivity;
            item = audioItem;
        }

        @Override
        public void onComplete(LoadResult result)
        {
            // remember a stream whose metadata could not be read so it is not fetched again
            if(result == null || result == LoadResult.empty())
			{
				activity.lastBadHtml = item.uri;
			}
			activity.showTrackInfo(item, result);
		}

		@Override
		public void onCancelled()
		{
			activity.pendingTask = null;
			activity.pendingItem = null;
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog still appears with the item's own title
	 * and description.
	 */
	private class TrackInfoFallback implements Runnable
	{
		Audio576850 activity;
		AudioItem item;

		TrackInfoFallback(Audio576850 audioActivity, AudioItem audioItem)
		{
			activity = audioActivity;
			item = audioItem;
		}

		@Override
		public void run()
		{
			activity.showTrackInfo(item, LoadResult.empty());
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no item to fetch, and just closes it.
	 */
	private class TrackInfoFailure implements Runnable
	{
		Audio576850 activity;

		TrackInfoFailure(Audio576850 audioActivity)
		{
			activity = audioActivity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(PENDING_DIALOG);
		}
	}

	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// The pending fields are cleared at once, while the dialog work is posted to the UI-thread
		// handler, because callbacks can arrive outside the UI thread.
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not dismissed, so the next info request
					// creates it fresh and onPrepareDialog runs again.
					removeDialog(PENDING_DIALOG);

					String lineSep = System.getProperty("line.separator");
					// An empty result shows only the item title; the empty shoutcast text hides
					// that section. Otherwise the song title follows two line separators, e.g.
					// "Radio" and "Tune" give "Radio", a blank line, then "Tune".
					if(result == null || result == LoadResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if(result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder temp = new StringBuilder();
						// A status of 0 counts as offline; any other value counts as online.
						temp.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						temp.append(lineSep);
						// The statistics block has five lines: status, current and unique
						// listeners, peak, maximum and bitrate, each formatted by a string
						// resource.
						temp.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						temp.append(lineSep);
						temp.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						temp.append(lineSep);
						temp.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						temp.append(lineSep);
						temp.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = temp.toString();
					}
					// Empty texts make onPrepareDialog hide the artist, album and year sections,
					// so only title, stream statistics and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;	// scroll to the top
					showingTrackInfo = true;
					// showDialog runs onCreateDialog the first time and onPrepareDialog every
					// time, which copies these fields into the views.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri)
	{
		// A null uri counts as not new. Example: once a stream's metadata has come back empty, its
		// uri equals lastBadHtml, so the next request shows empty info without going to the
		// network.
		return uri != null && ! uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so a closed dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case PENDING_DIALOG:
				ProgressDialog pendingDialog = new ProgressDialog(this);
				dialog = pendingDialog;
				pendingDialog.setMessage(getString(R.string.getting_track_info));
				pendingDialog.setIndeterminate(true);
				pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so no result shows later; with no task running, the cancel does nothing
						// further.
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PENDING_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown together when its text is non-empty,
		// and hidden together otherwise.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out;
						// scrolling before layout would have no content height to move within.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							//noinspection Convert2Lambda
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
        }
		else if (id == PENDING_DIALOG)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams get a metadata fetch unless their uri is the one known to return
				// nothing, in which case empty info is shown directly.
				if (item.type.isLiveStream())
				{ // ICY stream
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						InfoCallback callback = new TrackLoadCallback(this, item);
						MetadataFetchTask loadTask = new MetadataFetchTask(callback);
						pendingTask = loadTask;
						loadTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					InfoCallback callback = new TrackInfoCallback(this, item);
					// Bundled assets are read through a file descriptor from the asset manager;
					// other items go through UriInfoTask with their uri.
					if (item.isAsset())
					{ // Asset
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try
						{
							String fileName = item.uri;
							// The screen is its list's asset folder while the list is still loading.
							String rawPath = playlist != null ? playlist.folder : getClass().getSimpleName();
							// A null or empty folder leaves the file name alone; otherwise the two
							// are joined with a slash, e.g. folder "tracks" and file "a.mp3" give
							// "tracks/a.mp3".
							String filePath = ((rawPath == null) || ("".equals(rawPath))) ? fileName : rawPath + "/" + fileName;
							assetTask.execute(getAssets().openFd(filePath));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// If the asset cannot be opened, the task never starts, so the pending
							// fields are cleared and the fallback dialog is posted.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new TrackInfoFallback(this, item));
						}
					}
					else
					{
						UriInfoTask infoTask = new UriInfoTask(callback);
						pendingTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Reached when the dialog is shown again without an item, for example when
				// restored after the fetch had ended; the dialog is closed.
				if(handler != null) handler.post(new TrackInfoFailure(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// Coming back from the write-settings screen, the chain continues to the storage
				// permission with the remembered action and track; if the user did not allow it,
				// the pending request is dropped.
				if(canWriteSystemSettings())
				{
					if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// super is called for every request code so results meant for the superclass still arrive.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager is treated as having telephony; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, counts as none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Setting a sound requires mounted external storage, a playlist, a valid index and a
		// non-live item. The ringtone type also needs telephony. Any failed check shows a toast
		// naming the sound type.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The work is done by SetRingtoneService with the item, its folder and
                            // the RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		switch(soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			default:
				// Only the three RingtoneManager types used by this screen are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}


	private String describeNowPlaying(AudioItem audioItem)
	{
		// Builds "title (album, year, artist)" from the parts present, then adds " " and the uri
		// for remote items. Example: title "Song", album "LP", year "1999", no artist gives "Song
		// (LP, 1999)". Without a title, the uri alone is used; a null item gives an empty text.
		// The result is always passed through the listening_to format.
		String msg = "";
		if (audioItem != null)
		{
			String titleOnly = audioItem.title;
			if (titleOnly != null && titleOnly.length() > 0)
			{
				String album = audioItem.album;
				String year  = audioItem.year;
				String artist = audioItem.artist;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;

				if (haveAlbum || haveYear || haveArtist)
				{
					titleOnly += " (";
					if (haveAlbum)
					{
						titleOnly += album;
						if (haveYear)
						{
							titleOnly += ", " + year;
						}
						if (haveArtist)
						{
							titleOnly += ", " + artist;
						}
					}
					else if (haveYear)
					{
						titleOnly += year;
						if (haveArtist)
						{
							titleOnly += ", " + artist;
						}
					}
					else if (haveArtist)
					{
						titleOnly += artist;
					}
					titleOnly += ")";
				}

				if (audioItem.isRemote())
				{
					if (titleOnly.length() > 0)
						titleOnly += " ";
					titleOnly += audioItem.uri;
				}
				msg = titleOnly;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					msg = audioItem.uri;
				}
			}
		}
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			// Play hands the service this playlist and plays the current index, or 0 without a
			// list; pause and stop only send commands.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if(isPlayingCurrentPlaylist())
				{
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
					playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each with a short toast.
				Playlist.ShuffleMode nextMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String feedback = (nextMode == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				setShuffleMode(nextMode, feedback);
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch(currentMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

    private void showRefreshAction()
    {
        // Expanding the action view shows the refresh progress. Before the menu exists, the
        // request is stored and onCreateOptionsMenu carries it out.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // The deferred flag is cleared even when no item exists, so a late onCreateOptionsMenu
        // does not start progress that has already ended.
        if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

	private void updatePlayerUi()
    {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or the title is empty or no_track, so error messages and stream
                    // titles from broadcasts are not overwritten.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                    {
						setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service does not know the position or duration; 0:00 is shown
                    // instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
						setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
						setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
						setTotalTimeText("0:00");
                    }

                    // The one-second progress updates start only while the service is actually
                    // playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

				// Only user drags seek the service, and only when it is playing this list;
				// position updates made by code do not trigger a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Anything other than the service playing this list resets the bar to its idle
                // state and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Reposts itself every 1000 ms while the service is playing and stops on its own once playback
     * stops or the views are gone. The -1 position is passed to the seek bar unchanged, while the
     * text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON playlist if it is no older than maxAge
		// milliseconds, e.g. DAY_IN_MILLIS is 86,400,000. The answer is PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
		Intent intent = new Intent("com.cymelin.Hussain.Audio576850.PlaylistManager.action.LOAD", null, this, Audio576850_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576850_playlist.json");
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.cymelin.Hussain.Audio576850.PlaylistManager.action.SAVE", null, this, Audio576850_PlaylistManager.class);
		intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576850_playlist.json");
		// The list is handed over through the manager's static slot before the SAVE command starts
		// the service.
		Audio576850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void updatePlayButtons(boolean isPlaying)
	{
        // The play state counts only when the service is playing this screen's list, and exactly
        // one of play or pause is visible.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
        {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
            {
				playButton.setVisibility(View.GONE);
			}
            else
            {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
        {
			if(playing)
            {
				pauseButton.setVisibility(View.VISIBLE);
			}
            else
            {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			// SHUFFLE only changes the tint to primaryColor and keeps the current drawable; any
			// other mode resets the shuffle drawable with the accent tint.
			switch(playlistMode)
			{
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if(icon != null)
		{
			switch(repeatMode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// The later setColorFilter call replaces the earlier one, so ALL_TRACKS ends up
				// tinted with primaryColor, like ONE_TRACK but with the plain repeat drawable.
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is reused so quick toggles replace the text on screen instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

    private void setTotalTimeText(String text)
    {
        // The time and title views are found lazily, because onStop clears some of the cached
        // references.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded even when no view is found, so it is saved and reapplied later.
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

	void stopTimeBlink()
	{
		// Stopping the blink also forces the time visible, so it is not left hidden halfway
		// through a blink.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. A service holding a different playlist
		// keeps it, so this screen does not take over playback of another list.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.validate();
				// equals compares with the playlist field, which the receivers have already set to
				// newPlaylist. When they differ, the service's current track is found again in the
				// new list.
				if(! servicePlaylist.equals(playlist))
				{
					if(! servicePlaylist.isSamePlaylist(newPlaylist)) return;

					int oldTrackIndex = servicePlaylist.getCurrentIndex();
					// The old index is kept if it still points at the item the service is playing;
					// otherwise the item is looked up in the new list, first as an item and then
					// by uri. Example: the service plays X at index 3 and the new list has X at 5,
					// so the new list's current index becomes 5.
					if(oldTrackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem oldWasPlaying = audioService.getCurrentItem();
						if(oldWasPlaying != null)
						{
							oldTrackIndex = newPlaylist.indexOf(oldWasPlaying);
							if(oldTrackIndex == -1)
							{
								oldTrackIndex = newPlaylist.indexOfUri(oldWasPlaying.uri);
							}
						}
						else
						{
							oldTrackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(oldTrackIndex))
					{
						newPlaylist.setCurrentIndex(oldTrackIndex);
					}
				}
				// The new list takes over the service's player state before it is handed to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Runs one step of the blink on each tick: it sets the time to the state opposite to the last
	 * step. Paused states start it, and stopTimeBlink ends it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = ! timeBlinkVisible;
			}
		}
    });


    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another list's playback does not change these controls.
			if(!isPlayingCurrentPlaylist()) return;

			if("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
				intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name, so the service must always send
				// one of the AudioService.State names.
				switch(AudioService.State.valueOf(playerState))
				{
					// Preparing shows the new title, switches to the pause button and resets the
					// progress to 0:00 before playback begins.
					case Preparing:
                        if(audioService != null)
                        {
							setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
						stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
						stopTimeBlink();
                        break;

                    // Paused keeps the position on screen and starts the time blinking; Playing
                    // and Preparing stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
                        updatePlayButtons(false);
						stopTimeBlink();
                        // On stop the title is cleared, unless it already reads no_track.
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
							setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn so per-row state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped blanks the title instead, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                    && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
					nowPlayingText = "";
                }
				setTrackTitle(nowPlayingText);
            }
            else if(! "com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelin.Hussain.broadcast.ERROR".equals(action))
            {
                // Error broadcasts show their message in the title; TRACK_CHANGED is matched but
                // leads to no action.
                String errorMessage = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
					setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives nothing it acts on; it is never registered by this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if(! "com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cymelin.Hussain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The loaded list is adopted with the current modes, synced to the service, shown, and
			// saved back. wasPlaying is false only when there is no service or the service holds a
			// different playlist, so a service with no list also receives the new one.
			if("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean wasPlaying = true;
				if(audioService == null
						|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					wasPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio576850_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if(wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						if(blinkTimer != null) blinkTimer.start();
					}
				}
            }
            else if("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the list is expanded from its sources instead.
                expandPlaylist();
            }
            else if("com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list but without saving, since the expansion was
                // requested with SAVE_AFTER_EXPANDING; the refresh progress ends here whether or
                // not a list arrived.
                boolean wasPlaying = true;
                if(audioService == null
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio576850_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if(! "com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelin.Hussain.Audio576850.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Of the error statuses only ERROR_EXPANDING changes the UI, by ending the refresh
                // progress. valueOf throws on a status name it does not know.
                String statusName = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and playback state, and
     * tells onPostExecute whether anything changed so the rows can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask
	{
		Audio576850 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean data_changed = false;

			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean ok_to_save = CacheSettings.isAllowed();
				boolean can_download = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When this list is not the one playing, an empty item is used, so no row
					// counts as the selected track.
					AudioItem selected = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = activity.playlist.size();
					for(int i = 0; i < cnt && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;

						String sourceUri = item.uri;
						boolean isSelected = item.matches(selected);

						if(activity.cacheService.containsEntry(sourceUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
							// Pinned entries lose their pin when saving is not allowed or the file
							// is gone. Unpinned DOWNLOADED entries become pinned when allowed and
							// present, and are otherwise reset to NONE.
							boolean was_saved = cacheItem.pinned;
							if(was_saved)
							{
								boolean clear_save_flag = !(ok_to_save && activity.isCachedFileAvailable(cacheItem.fileName));
								if(clear_save_flag)
								{
									activity.cacheService.setEntryFlag(sourceUri, false);
									data_changed = true;
								}
							}
							else
							{
								CacheItem.Status state = cacheItem.status;
								if(state == CacheItem.Status.DOWNLOADED)
								{
									boolean save_flag = ok_to_save && activity.isCachedFileAvailable(cacheItem.fileName);
									if(save_flag)
									{
										activity.cacheService.setEntryFlag(sourceUri, true);
									}
									else
									{
										activity.cacheService.setStatus(sourceUri, CacheItem.Status.NONE);
									}
									data_changed = true;
								}
							}

							CacheItem.Status cacheState = cacheItem.status;
							// QUEUED entries are queued for download again when automatic download
							// is on, but only for remote, non-live items.
							if(can_download && cacheState == CacheItem.Status.QUEUED)
							{
								if(item.isRemote() && ! item.type.isLiveStream())
								{
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING))
							{
								// A PLAYING or STREAMING status is kept only by the selected track
								// of the active list; every other row is set to STOPPED.
								if(! playlistActive || ! isSelected)
								{
									activity.cacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
									data_changed = true;
								}
							}
						}

						// The selected track's entry is set to STREAMING, PLAYING or PAUSED from
						// the service. A stopped service skips the rest of the loop body through
						// continue.
						if(playlistActive && isSelected)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(sourceUri, CacheItem.Status.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(sourceUri, CacheItem.Status.PLAYING);
								}
							}
							else
							{
								if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(sourceUri, CacheItem.Status.PAUSED);
								}
								else
								{
									continue;
								}
							}
                            data_changed = true;
						}
					}
				}
				else
				{
					// Without a service only the pin reconciliation runs; playback statuses are
					// left as they are.
					int cnt = activity.playlist.size();
					for(int i = 0; i < cnt && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;

						String sourceUri = item.uri;

						if(activity.cacheService.containsEntry(sourceUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
							boolean was_saved = cacheItem.pinned;
							if(was_saved)
							{
								boolean clear_save_flag = !(ok_to_save && activity.isCachedFileAvailable(cacheItem.fileName));
								if(clear_save_flag)
								{
									activity.cacheService.setEntryFlag(sourceUri, false);
									data_changed = true;
								}
							}
							else
							{
								CacheItem.Status state = cacheItem.status;
								if(state == CacheItem.Status.DOWNLOADED)
								{
									boolean save_flag = ok_to_save && activity.isCachedFileAvailable(cacheItem.fileName);
									if(save_flag)
									{
										activity.cacheService.setEntryFlag(sourceUri, true);
									}
									else
									{
										activity.cacheService.setStatus(sourceUri, CacheItem.Status.NONE);
									}
									data_changed = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed because the raw AsyncTask returns an Object; onPostExecute
			// unboxes it.
			return new Boolean(data_changed);
		}


		@Override
		protected final void onPostExecute(Object result)
		{
			boolean data_changed = ((Boolean)result).booleanValue();

			// The rows are redrawn only when the task was not cancelled and some entry actually
			// changed.
			if(! isCancelled() && data_changed)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() { }
	}
}
