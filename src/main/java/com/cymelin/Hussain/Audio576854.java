/*
 * Runs a playlist screen that lists one playlist's tracks in a RecyclerView, with play, pause,
 * previous, next, shuffle and repeat controls, and drives playback through a bound AudioService
 * while a bound AudioCacheService tracks cached copies. onCreate either builds the playlist at
 * once from array resources or asks Audio576854_PlaylistManager to load or expand it. onStart
 * binds both services and registers three local receivers, and onStop saves the playlist, unbinds
 * and unregisters them. When the service connects, or the manager broadcasts a loaded or expanded
 * playlist, the activity reconciles its playlist with the service's and adopts the service's
 * instance when both describe the same list. Service broadcasts then drive the seek bar, times,
 * title and button states, while a long-press menu sets sounds, shares tracks, manages cache
 * entries and opens track-info dialogs.
 */
package com.cymelin.Hussain;

import android.app.Activity;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//-----------------------------------------------------------
//Make the activity
public class Audio576854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

//-----------------------------------------------------------
//Fields
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the fixed key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, used to build share text when no track title is available; it
     * stays -1 until onCreate resolves it through AppInfo.
     */
    int appNameId = -1;
    /**
     * Background colour for the music controls, set only by onToolbarSwatchReady and only when the
     * swatch is not white.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title and whether updatePlaybackUi should refresh it.
     */
    private String statusText;
    /**
     * Set when the service connection arrives and cleared in onDestroy; it is not cleared on
     * disconnect, so most methods guard with a null check together with isPlaylistPlaying instead.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop, so a null value means that receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track-info dialog content, inflated by onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved and restored so a recreated dialog reopens at
     * the same place; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog. showTrackInfo or the asset error path fills them,
     * onPrepareDialog hides each section whose value is null or empty, and all of them are saved
     * in and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value restored in
     * onCreate counts as showing track info, and it is cleared when the fetch delivers a result,
     * fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    InfoTask currentAsyncTask;
    /**
     * URI of the last live stream whose info lookup reported not found; isNewHtml then skips a new
     * lookup for that same URI. Being volatile, a write to it is seen by any thread that reads it
     * later.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources must be expanded by the playlist manager; loading, saving,
     * refreshing and onRestart only go through the manager in that case, otherwise onCreate builds
     * the list in place.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available; each
     * place that acts on it clears it.
     */
    private boolean playOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when that item was removed or the menu is not
     * built yet; the spinner helpers fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the refresh item is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track-info dialog is open; saved across recreation and cleared by the dialog's
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by the service's equal playlist when the service
     * connects, or by the manager's playlist when a load or expand broadcast arrives, so other
     * code must not hold on to an old reference.
     */
    private Playlist playlist = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoad pendingSync = null;
    /**
     * The views below are looked up lazily and cached; onStop nulls seekBar and titleView so the
     * next use finds them again.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Sound request kept across permission dialogs and the system settings screen: type 1 is
     * ringtone, 2 notification and 3 alarm, and the index is the track position. Both are -1 when
     * nothing is pending and are reset after every outcome.
     */
    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new mode message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for play controls, time and title text and for enabled mode icons; applyThemeColors
     * recomputes both tints from the theme or the toolbar font colour.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * True keeps the share action in the action bar with its icon; false removes it from the menu.
	 */
	private boolean shareActionShown = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    // toggles the current time view on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until the time view has been found by setCurrentTimeText. Each tick
            // applies blinkVisible and then flips it, so ticks alternate between visible and
            // invisible.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Bound to the thread that constructs the activity; used to post dialog work from the info
     * fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshAdapter uses it once and resets it to -1.
     */
    private int autoPlayIndex = -1;

//-----------------------------------------------------------
//Interfaces and callbacks
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The service is taken from the binder's serviceRef. The UI is brought up to date first;
        // then a paused service playing this list restarts the blinker, and the playlists are
        // reconciled before any pending autoplay runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Reconnecting to a service that holds this list while paused resumes the blinking
            // time so it matches the paused state.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // ********** service's playlist might be null *******
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist from the first position, with no
                // resume of earlier playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // When the service already holds the same list, possibly as another instance,
                    // the activity adopts the service's instance so both share current index and
                    // player state, and the adapter is pointed at it. A different list is left
                    // alone so other playback is not disturbed.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launching intent wins over playOnLoad; both are cleared so a
                // later reconnection does not start the track again.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad)
                {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }

            // Icons come from the saved preferences, not from the service, so they match what the
            // menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Runs on each connection, that is on every onStart. The shared "audio_cache.dat" is
            // made current before this screen's own cache file is loaded for merging.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio576854_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A pending sync is dropped because the service it targets is gone.
            pendingSync = null;
        }
    };

//-----------------------------------------------------------
//Result Receivers, Intent Receivers, Handlers, and Inner Classes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the five actions registered in onStart. Everything is ignored unless the
            // service holds this screen's playlist, so broadcasts about another screen's list
            // leave these controls untouched.
            String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                // this activity's playlist is not the one loaded in the service
                return;
            }

            if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
                intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra does not name a
                // State, and a NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateStr);

                boolean isPlaying = false;
                boolean isPaused = false;
                boolean isStopped = false;

                // Preparing counts as playing so the pause button shows at once; it also resets
                // the seek bar and time to zero and shows the service's now-playing text.
                switch (state)
                {
                    case Preparing:
                        isPlaying = true;
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi sets the seek range from the duration and restarts
                    // progressUpdater, which stops rescheduling itself while not playing.
                    case Playing:
                        updatePlaybackUi();
                        isPlaying = true;
                        break;

                    case Paused:
                        isPaused = true;
                        break;

                    case Stopped:
                        isStopped = true;
                        break;

                    default:
                        break;
                }

                // Playing or preparing shows the pause button and leaves the time steadily
                // visible.
                if (isPlaying)
                {
                    updatePlayPauseButtons(true);
                    stopBlink();
                }

                // onStop nulls seekBar, so it may need to be found again here. The title is
                // blanked unless it already shows the no_track message, which is kept.
                if (isStopped)
                {
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                }
                else if (isPaused)
                {
                    // Paused shows the play button and makes the current time blink.
                    updatePlayPauseButtons(false);

                    if (blinker != null)
                        blinker.start();
                }

                // Rows are redrawn so each track's playing state in the list matches the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same unit as the seek bar range, which updatePlaybackUi
                // sets from getDuration; nothing is updated while seekBar is null.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track message. A non-empty text while the service is
                // stopped becomes "" unless the title already shows no_track; for example after a
                // stop with a title showing, a late text of "Song" leaves the title blank.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cymelin.Hussain.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cymelin.Hussain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Reconciles each track's cache entry with the files on disk and the service state in the
     * background, returning whether any entry changed; onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean listChanged = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && audioCacheService != null)
            {
                final boolean isEnabled = CacheSettings.isAllowed();
                final boolean isAutoCache = CacheSettings.isAutoDownloadEnabled();

                // Starts as the empty item rather than null, and stays that way unless the service
                // holds this list.
                AudioItem currentItem = AudioItem.empty();
                boolean isCurrentPlaylist = false;
                boolean hasService = audioService != null;
                if (hasService)
                {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist)
                        currentItem = audioService.getCurrentItem();
                }

                String currentUri = null;
                boolean isCurrentTrack = false;
                final int count = playlist.size();
                // isCancelled is checked on every pass, so cancel(true) from onStop ends the loop
                // early.
                for (int i = 0; i < count && !isCancelled(); ++i)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        currentUri = audioItem.uri;
                        isCurrentTrack = isCurrentPlaylist && audioItem.matches(currentItem);

                        if (audioCacheService.containsEntry(currentUri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(currentUri);
                            // A pinned entry loses its flag when caching is not allowed or its
                            // file name is empty or the file is gone; isEnabled false forces
                            // fileExists false.
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = isEnabled && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getPath(cacheItem.fileName)).exists()));

                                if (!fileExists)
                                {
                                    audioCacheService.setEntryFlag(currentUri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // An unpinned downloaded entry is flagged when its file exists and
                                // reset to NONE when it does not; both cases count as a change.
                                boolean fileExists = isEnabled && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getPath(cacheItem.fileName)).exists()));

                                if (fileExists)
                                    audioCacheService.setEntryFlag(currentUri, true);
                                else
                                    audioCacheService.setStatus(currentUri, CacheItem.Status.NONE);

                                listChanged = true;
                            }

                            // With a service bound, queued entries are handed to the download
                            // queue when auto download is on and the item is cacheable and not a
                            // live stream. Entries still marked playing or streaming that are not
                            // the service's current track become STOPPED.
                            if (hasService)
                            {
                                CacheItem.Status existingState = cacheItem.status;
                                if (isAutoCache && existingState == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else if (existingState == CacheItem.Status.PLAYING || existingState == CacheItem.Status.STREAMING)
                                {
                                    if (!isCurrentTrack || !audioItem.matches(currentItem))
                                    {
                                        // playing but not the current track
                                        audioCacheService.setStatus(currentUri, CacheItem.Status.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }

                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the status
                        // as it is.
                        if (isCurrentTrack && audioItem.matches(currentItem))
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(currentUri, CacheItem.Status.STREAMING);
                                else
                                    audioCacheService.setStatus(currentUri, CacheItem.Status.PLAYING);
                                listChanged = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(currentUri, CacheItem.Status.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(listChanged);
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            boolean listChanged = ((Boolean) result).booleanValue();

            // A cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && listChanged)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to the manager's results for this screen's prefix: a loaded or expanded list
            // replaces the activity's playlist, a not-loaded result triggers an expand, and an
            // expand error hides the refresh spinner.
            String action = intent.getAction();

            if ("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out from the old playlist before it is replaced: true when the service
                // has no list or holds the same one, and then the new list is handed to the
                // service below.
                boolean isCurrentPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Modes are read from preferences before the swap so the loaded playlist carries
                // the user's current choices rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio576854_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean updateService = true;

                            if (servicePlaylist != null)
                            {
                                Playlist.validate();

                                // When the service holds another instance of the same list, its
                                // position is carried over. The service's index is used if its
                                // item equals the service's current item; otherwise the current
                                // item is searched by value, then by URI. For example, service
                                // index 3 whose item is the current one gives 3.
                                if (!servicePlaylist.equals(playlist))
                                {
                                    if (servicePlaylist.isSamePlaylist(playlist))
                                    {
                                        int servicePlaylistcurrentTrackIndex = servicePlaylist.getCurrentIndex();
                                        int playerPlaylistcurrentTrackIndex = -1;

                                        if (servicePlaylistcurrentTrackIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(servicePlaylistcurrentTrackIndex), audioService.getCurrentItem()))
                                        {
                                            playerPlaylistcurrentTrackIndex = servicePlaylistcurrentTrackIndex;
                                        }
                                        else
                                        {
                                            AudioItem currentTrack = audioService.getCurrentItem();
                                            if (currentTrack != null)
                                            {
                                                playerPlaylistcurrentTrackIndex = playlist.indexOf(currentTrack);
                                                if (playerPlaylistcurrentTrackIndex == -1)
                                                    playerPlaylistcurrentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                                            }
                                        }

                                        if (playlist.isValidIndex(playerPlaylistcurrentTrackIndex))
                                            playlist.setCurrentIndex(playerPlaylistcurrentTrackIndex);
                                    }
                                    else
                                    {
                                        // The service is playing a different list, so it keeps
                                        // that list.
                                        updateService = false;
                                    }
                                }

                                // Player state is copied so rows show whether the service is
                                // playing or paused.
                                if (updateService)
                                    playlist.playerState = audioService.getState();
                            }

                            if (updateService)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                    }

                    // Redraws the rows and may start a pending autoplay now that a playlist
                    // exists.
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the reconciled playlist through the manager.
                    savePlaylist();

                    // Hands the list to the service again when it had none or the same one before
                    // the swap.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused service on this list restarts the blinking time after the swap.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We couldn't or wouldn't load the playlist so go get the playlist
                expandPlaylist();
            }
            else if ("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED, except that nothing is saved here, since
                // the expand request asks the manager to save after expanding, and the spinner is
                // hidden even when no playlist came back.
                boolean isCurrentPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio576854_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean updateService = true;

                            if (servicePlaylist != null)
                            {
                                Playlist.validate();

                                if (!servicePlaylist.equals(playlist))
                                {
                                    if (servicePlaylist.isSamePlaylist(playlist))
                                    {
                                        int servicePlaylistcurrentTrackIndex = servicePlaylist.getCurrentIndex();
                                        int playerPlaylistcurrentTrackIndex = -1;

                                        if (servicePlaylistcurrentTrackIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(servicePlaylistcurrentTrackIndex), audioService.getCurrentItem()))
                                        {
                                            playerPlaylistcurrentTrackIndex = servicePlaylistcurrentTrackIndex;
                                        }
                                        else
                                        {
                                            AudioItem currentTrack = audioService.getCurrentItem();
                                            if (currentTrack != null)
                                            {
                                                playerPlaylistcurrentTrackIndex = playlist.indexOf(currentTrack);
                                                if (playerPlaylistcurrentTrackIndex == -1)
                                                    playerPlaylistcurrentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                                            }
                                        }

                                        if (playlist.isValidIndex(playerPlaylistcurrentTrackIndex))
                                            playlist.setCurrentIndex(playerPlaylistcurrentTrackIndex);
                                    }
                                    else
                                    {
                                        updateService = false;
                                    }
                                }

                                if (updateService)
                                    playlist.playerState = audioService.getState();
                            }

                            if (updateService)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                    }

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expand error needs action, hiding the spinner; load and save errors
                // change nothing. valueOf throws when the status string names no PlaylistStatus.
                String statusStr = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Moves the seek bar and time text to the service position and reposts itself through the seek
     * bar every 1000 ms while the service is playing. It stops once playback stops, and
     * updatePlaybackUi starts it again. A position of -1 is passed to the bar and shown as "0:00".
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

//-----------------------------------------------------------
//Activity Lifecycle Methods
    @Override
    protected boolean isParentReachable()
    {
    	// The answer comes from the shared checker for this activity and the key "material".
    	return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
    	// Parent class names come from the activity_000_classes array resource.
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title is the same string used for the toolbar title.
        return getString(R.string.Audio576854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio576854_activity_title);

        // Inflate the view stub defined in the layout and set up the onClick listeners.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID lets the inflated root keep its
        // own id from that layout, and a null result hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View controlsView = stub.inflate();
            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayPauseButtons toggles them often; the other
        // buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonId = (ImageButton) findViewById(R.id.prev);
        if (buttonId != null)
            buttonId.setOnClickListener(this);

        buttonId = (ImageButton) findViewById(R.id.next);
        if (buttonId != null)
            buttonId.setOnClickListener(this);

        buttonId = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonId != null)
            buttonId.setOnClickListener(this);

        buttonId = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonId != null)
            buttonId.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the next lines and many later methods use
        // recyclerView without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the app name as not yet resolved.
        if (this.appNameId == -1)
            this.appNameId = AppInfo.getAppNameId(this);

        // The local flag also turns true when a fetch was in progress at save time, while the
        // field keeps only the saved dialog flag; either one selects a fresh load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null)
                showingTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title through setTrackTitle so both the view and statusText are set.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playOnLoad = false;

        // When the manager is idle the playlist is loaded or built now. Otherwise only the
        // expandable flags are recomputed on a fresh start, and the spinner shows if an expand is
        // running.
        if (!Audio576854_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio576854_track_types, R.array.Audio576854_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The argument is a maximum age in ms: a day, and 0 forces a fresh
                // load while track info is being shown or restored.
                requestPlaylistLoad(this.showingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that needs no expanding is built synchronously from the track arrays with
                // the saved modes and this class as owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio576854/playlist_1017529_841869_576854";
                expander = expander.addTracks(this, R.array.Audio576854_track_files, R.array.Audio576854_track_titles, R.array.Audio576854_track_descriptions, R.array.Audio576854_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio576854_track_types, R.array.Audio576854_track_files);

            if (Audio576854_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad area; onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // White means the tints come from the toolbar theme rather than a given colour.
        this.applyThemeColors(Color.WHITE);
    }


    /**
     * White is treated as "use the theme": the active tint is derived from the toolbar theme's
     * text colour, and any other colour is used as is. The inactive tint starts as the active one
     * and is derived from it when a toolbar theme exists. Then the play, pause, previous and next
     * buttons and the text views get the active tint, and the shuffle and repeat icons the
     * inactive one.
     */
    private void applyThemeColors(int color)
    {
        if (color == Color.WHITE)
        {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme, a white request leaves activeTint at its previous value,
            // which on the first call is the field's initial value.
            if (theme != 0)
            {
                int textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, theme));
                this.activeTint = ThemeAttributes.getActiveColor(textColor);
            }
        }
        else
        {
            this.activeTint = color;
        }

        this.inactiveTint = this.activeTint;

        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.inactiveTint = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, theme), this.activeTint);
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.activeTint);
        }

        TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(this.activeTint);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Mode icons start inactive; updateShuffleIcon and updateRepeatIcon switch them to the
            // active tint when a mode is on.
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) this.findViewById(R.id.time_total);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(this.activeTint);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor)
    {
        // A white swatch leaves the controls' background unchanged; any other swatch becomes their
        // background colour.
        if (swatchColor != Color.WHITE)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        // A white font colour goes down the theme path in applyThemeColors, and any other font
        // colour becomes the active tint directly.
        this.applyThemeColors(fontColor);
    }


    private static String getEventName()
    {
        // Returns "audio_event": the type name lowercased with a suffix.
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

//-----------------------------------------------------------
//Overrides
    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Set up ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the playerType from the prefs
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a connection exists or is on its way. The intent carries the
        // START action and player type 0, and the auto-create flag starts the service if needed.
        if (!this.serviceBound && !serviceBinding)
        {
            // Bind this activity to the service
            serviceBinding = true;
            Intent intent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it on every stop, so the two
        // calls stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registered through the local broadcast manager, so only broadcasts sent inside this app
        // arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.Hussain.Audio576854.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state until the connection arrives and updates the UI again.
        this.updatePlaybackUi();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists need any work on restart.
        if (!this.playlistExpandable)
            return;

        AdManager.reset();

        // An expanded result is expanded again, a saved result is reloaded if it is younger than a
        // day, and any other status triggers nothing.
        PlaylistStatus status = Audio576854_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
            this.expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Keeps list scroll position, player state and current track in this activity's
        // preferences on every pause.
        this.savePlaybackState();
        this.retainingConfig = false;
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes do not
        // overlap.
        if (this.playlistExpandable && !Audio576854_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinding also covers a connection still on its way, so a late connection is not left
        // behind after the activity stops.
        if (this.serviceBound || serviceBinding)
        {
            // serviceBinding is reset only here, also when the activity stops before the
            // connection arrives.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            serviceBinding = false;
        }
        // Unbinds without checking cacheBound, which relies on the bind made in every onStart.
        this.unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar are dropped so the next start finds them again.
        this.titleView = null;
        this.seekBar = null;

        // The spinner is collapsed; a later PLAYLIST_EXPANDED broadcast cannot reach the
        // unregistered receiver.
        this.hideRefreshSpinner();
    }


    @Override
    protected void onDestroy()
    {
        // The running info fetch is cancelled so its callback does not post dialog work after the
        // activity is gone.
        if (this.currentAsyncTask != null)
        {
            this.currentAsyncTask.cancel(true);
            this.currentAsyncTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint()
    {

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An item whose info was still loading is saved, so onCreate can treat the dialog as open
        // again.
        if (this.gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);


        // Keys written here must match those read back in onCreate.
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is captured only while the info dialog is open and its view exists; otherwise the
        // last value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

//-----------------------------------------------------------
//RecyclerView methods

    private void expandPlaylist()
    {
        // Registers a new playlist with this screen's id, modes and owner as the manager's current
        // playlist, then starts the EXPAND action with the track array resource ids and file name.
        // It asks the manager to save after expanding, and the result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.cymelin.Hussain.Audio576854.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio576854_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio576854/playlist_1017529_841869_576854";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio576854_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576854_track_files);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576854_track_titles);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576854_track_descriptions);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576854_track_types);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576854_playlist.json");
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Shows the spinner now, or defers it until the menu exists.
        this.showRefreshSpinner();
    }


    /**
     * Without a RecyclerView nothing is shown and no autoplay runs.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter;

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as click, context menu and list
        // listener; later calls only give it the current playlist.
        if (recyclerAdapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio576854);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerAdapter;
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the position saved by savePlaybackState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a playlist and a service; otherwise the requests stay set for a
        // later call.
        if (this.playlist == null || this.audioService == null)
            return;

        if (autoPlayIndex >= 0)
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different list.
            // Playing, or paused on this list, is not interrupted, and the request is dropped
            // either way.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                this.playTrackAt(this.autoPlayIndex);

            this.autoPlayIndex = -1;
        }
        else
        {
            if (!playOnLoad)
                return;

            boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                this.playTrackAt(0);
        }

        this.playOnLoad = false;
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        this.playTrackAt(position);

        String eventName = getEventName();
        String classNameForAnalytics = getActivityTitleForAnalytics();
    }


    private void playTrackAt(int trackIndex)
    {
        // The current index is set even when no service is bound, so the list still marks the
        // chosen track.
        if (this.playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter abstractAdapter = this.recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must be set for anything to play.
        AudioItem audioItem = (abstractAdapter != null) ? ((PlaylistAdapter) abstractAdapter).getItem(trackIndex) : null;

        if (audioItem != null && this.audioService != null)
        {
            // The service gets this playlist starting from its first position with no resume, then
            // a play request with the chosen index.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumePlayback(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // The cached title view is dropped so the next setTrackTitle finds it again.
            this.titleView = null;
            // Without a connection, bind with the same intent so onServiceConnected refreshes the
            // UI; otherwise refresh now.
            if (!this.serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updatePlaybackUi();
            }
        }
    }


    private SharedPreferences getPrefs()
    {
        // A named file holding the shuffle and repeat modes, unlike getPreferences, which is
        // private to this activity class and holds list position and player state.
        return this.getSharedPreferences("com.cymelin.Hussain.AudioActivity", Activity.MODE_PRIVATE);
    }


    /**
     * Applies the mode to the service, the playlist and the icon, then persists it with commit,
     * which writes synchronously before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        this.updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            this.showToast(toastMessage);
    }


    /**
     * Sets the mode on this screen's playlist and shuffles it when turning shuffle on. The
     * service's list is shuffled only when its order differs from this one, so a shared instance
     * is not shuffled twice. The mode is saved under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            this.showToast(toastMessage);
    }


    /**
     * Reads the saved name, defaulting to OFF. Enum valueOf throws when the stored name matches no
     * mode; the fallback chain below is only reached when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null)
            {
                String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
                mode = Playlist.RepeatMode.valueOf(str);
            }
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * Reads the saved name, defaulting to SEQUENTIAL, with the same fallback rules as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null)
            {
                String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
                mode = Playlist.ShuffleMode.valueOf(str);
            }
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is saved as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are saved only when a playlist exists; the
                    // scroll position is saved regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

//-----------------------------------------------------------
//Options Menu Methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Keeps or removes the share and refresh actions. A spinner requested before the menu
		// existed starts as soon as the refresh item is found.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                this.showRefreshSpinner();
        }
        else
        {
            // Without a refresh action the spinner helpers only record requests.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the saved mode; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off" so a mode without a case still checks a valid entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String eventName;
        String classNameForAnalytics;
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always shows the no-current-track toast and does not scroll the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Text comes from the service's now-playing title plus the URI of a remote track,
                // otherwise from the playlist's current item, and otherwise falls back to the app
                // name.
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (listeningText.length() > 0)
                            listeningText = listeningText + " ";
                        listeningText = listeningText + currentTrack.uri;
                    }
                }
                else if (this.playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                // Creating new intent
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningText);
                this.startActivity(i);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position first, because expanding swaps the list and
                // refreshAdapter scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                eventName = getEventName();
                classNameForAnalytics = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the base class also sees the item.
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * True when the service holds the same list as this screen, whether it is playing, paused or
     * stopped. Most UI updates and service commands use it as their gate.
     */
    private boolean isPlaylistPlaying()
    {
        if (this.audioService != null && this.playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (this.playlist.isSamePlaylist(servicePlaylist))
                return true;
        }

        return false;
    }

//-----------------------------------------------------------
//Context Menu Methods
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu item id is the track position, which onContextItemSelected reads back as the
        // track index. Groups are 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4
        // share.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a phone radio; hasTelephony also counts a missing telephony
            // service as present.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles groups 1 to 4, 6 and 11 to 19, each acting on the track at the item id; -1 and
        // other groups go to the base class, and handled groups return true.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Sound setting needs the system write-settings permission first and then
                        // storage permission; requestWriteSettingsPermission records the request
                        // and continues in onActivityResult.
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsPermission(1, itemId);
                        else
                            this.setSoundWithPermission(1, itemId);
                    }
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsPermission(2, itemId);
                        else
                            this.setSoundWithPermission(2, itemId);
                    }
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsPermission(3, itemId);
                        else
                            this.setSoundWithPermission(3, itemId);
                    }
                    break;
                }

                case 4:
                {
                    Intent shareIntent = null;

                    // Shares the item's text, falling back to the app name when that text is
                    // empty; a missing playlist or item shows an error toast instead.
                    if (shareMenuEnabled)
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0)
                                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

                        if (shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;
                }

                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Setting gettingTrackItem before showDialog(3) matters, because
                            // onPrepareDialog reads it to start the fetch.
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    break;
                }

                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Downloads the track, then plays it. The play intent carries the
                            // index, playlist id, manager prefix, title and a pending load intent;
                            // each pending intent gets its own request code from IdGenerator.
                            int playAfterCacheRequestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);

                            if (this.playlist != null)
                                playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", this.playlist.id);

                            playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX", Audio576854_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.cymelin.Hussain.extra.TITLE", title);

                            // Create the intent for the loader to launch after the cache thread finishes in case we're paused and it needs loading
                            Intent loadIntent = Audio576854_PlaylistManager.createLoadIntent(this, "Audio576854_playlist.json");
                            playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Create the pending intent for the cache thread to launch after it finishes
                            PendingIntent pendingIntent = PendingIntent.getService(this, playAfterCacheRequestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // Download the file in the cache, then post the Intent
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                String eventName = getEventName();
                                String classNameForAnalytics = this.getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Queues the download without playing it afterwards.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    if (this.playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                {
                    this.playTrackAt(itemId);
                    String eventName = getEventName();
                    String classNameForAnalytics = this.getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    this.playTrackAt(itemId);

                    String eventName = getEventName();
                    String classNameForAnalytics = this.getActivityTitleForAnalytics();

                    break;
                }

                case 16:
                {
                    // Pause and stop act only when this list is the service's and the item is its
                    // current track.
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }

                case 18:
                {
                    boolean changed = false;
                    if (audioService != null && this.playlist != null)
                    {
                        // For the current track, playback seeks to 0 and its cache entry size is
                        // reset. For another track only the entry size is reset, which needs a
                        // bound cache service. Rows are redrawn only after a change.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deletes the cached copy directly, or through the DELETE action when
                            // the cache service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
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
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Storage permission is checked first; 0 is PackageManager.PERMISSION_GRANTED. The sound type
     * doubles as the permission request code so onRequestPermissionsResult knows which sound to
     * set. With permission the sound is set at once and the pending request cleared.
     */
    private void setSoundWithPermission(int setType, int trackIndex)
    {
        this.pendingSetType = setType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When a rationale is due a dialog explains it first; Cancel or dismissing it clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog
                (
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio576854.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio576854.this.pendingSetType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio576854.this.pendingSetType = -1;
                                    Audio576854.this.pendingTrackIndex = -1;
                                    break;
                                }

                                default:
                                {
                                    Audio576854.this.pendingSetType = -1;
                                    Audio576854.this.pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio576854.this.pendingSetType = -1;
                            Audio576854.this.pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, setType);
            }
        }
        else
        {
            switch (setType)
            {
                case 1:
                {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.pendingSetType = -1;
            this.pendingTrackIndex = -1;
        }
    }


    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that switches on which; back or touching outside calls
        // the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types used in setSoundWithPermission; the track comes
        // from pendingTrackIndex. The pending request is cleared afterwards whatever the code and
        // result.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingSetType = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * Records the request, then offers the system write-settings screen for this package with
     * request code 50; onActivityResult picks it up from there.
     */
    private void requestWriteSettingsPermission(int setType, int trackIndex)
    {
        this.pendingSetType = setType;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog
        (
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.cymelin.Hussain"));
                            Audio576854.this.startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio576854.this.pendingSetType = -1;
                            Audio576854.this.pendingTrackIndex = -1;
                            break;
                        }

                        default:
                        {
                            Audio576854.this.pendingSetType = -1;
                            Audio576854.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio576854.this.pendingSetType = -1;
                    Audio576854.this.pendingTrackIndex = -1;
                }
            }
        );
    }


    private boolean canWriteSettings()
    {
        // Before Android M the permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

//-----------------------------------------------------------
//Metadata Methods
    void showTrackInfo(final AudioItem item, final LoadResult metadata)
    {
        // Called from the info callbacks. The fetch state is cleared at once; dialog work is
        // posted to the handler so it runs on the activity's thread.
        this.currentAsyncTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio576854.this.removeDialog(3);

                    // Without metadata only the item title is shown. With it, a song title is
                    // appended after a blank line, for example "Station" and "Song" give
                    // "Station", two line breaks, "Song". Status, listeners, peak, maximum and
                    // bitrate go in their own section.
                    if (metadata == null || metadata == LoadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine +

                                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +

                                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +

                                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +

                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }

                    // Fields the info tasks do not supply are emptied so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses a created dialog and calls onPrepareDialog to fill it.
                    Audio576854.this.showDialog(2);

                    Audio576854.this.isNewHtml(item.uri);
                }
            });
        }
    }


    private boolean isNewHtml(String url)
    {
        // A null URL gives false; any other URL is new unless it is the last one reported not
        // found.
        return url != null && !url.equals(lastBad7Html);
    }

//-----------------------------------------------------------
//Dialog Management Methods
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress while it loads. Each is created
        // once until removeDialog(id) drops it, and onPrepareDialog refills it on every show.
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio576854.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio576854.this.showingTrackInfo = false;
                    }
                })
                .create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling without a running task leaves the dialog for the system to
                        // dismiss.
                        if (currentAsyncTask != null)
                        {
                            currentAsyncTask.cancel(true);
                            currentAsyncTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section's heading, divider and text are shown when its value is non-empty and
            // hidden otherwise; a missing title shows the track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        text.setText(this.trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text is laid out, so the restored scroll
                            // position can be reached.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Showing dialog 3 starts the fetch. A live stream gets a metadata lookup unless its
            // URI was last reported not found, which shows basic info at once. Assets are read
            // from the asset folder and other URIs are read directly.
            final AudioItem item = gettingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (this.isNewHtml(item.uri))
                    {
                        this.gettingTrackItem = item;

                        InfoCallback callback = new InfoCallback()
                        {
                            @Override
                            public void onComplete(LoadResult metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void infoNotFound(String uri)
                            {
                                // Recording the URI stops the next request for this stream from
                                // starting a lookup.
                                lastBad7Html = uri;
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);

                        this.currentAsyncTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    this.gettingTrackItem = item;

                    InfoCallback callback = new InfoCallback()
                    {
                        @Override
                        public void onComplete(LoadResult metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        this.currentAsyncTask = assetInfoTask;

                        try
                        {
                            String assetFileName = item.uri;
                            // The screen is its list's asset folder while the list is still loading.
                            String assetFolder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // An empty folder leaves the asset name as is; otherwise, for example,
                            // folder "f" and name "a.mp3" open "f/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetFileName = assetFolder + "/" + assetFileName;

                            AssetFileDescriptor afd = this.getAssets().openFd(assetFileName);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException exception)
                        {
                            // A missing asset clears the fetch and shows the info dialog with an
                            // error title instead.
                            exception.printStackTrace();

                            this.currentAsyncTask = null;
                            gettingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio576854.this.removeDialog(3);
                                        trackInfoTitle = getString(R.string.error_retrieving_mp3, item.title + ":");
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio576854.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UriInfoTask uriTask = new UriInfoTask(callback);

                        this.currentAsyncTask = uriTask;
                        uriTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // No item to fetch, so the progress dialog is removed after this preparation ends.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio576854.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen. A granted permission resumes the pending sound
        // request, which then checks storage permission; a refusal drops it.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingSetType != -1 && this.pendingTrackIndex != -1)
                    this.setSoundWithPermission(this.pendingSetType, this.pendingTrackIndex);
            }
            else
            {
                this.pendingSetType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//-----------------------------------------------------------
//Utility Methods
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means no
        // phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Needs mounted external storage, a valid track that is not a live stream, and for
        // ringtones a phone radio. SetRingtoneService then receives the item, playlist folder and
        // sound type, and reports back through SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex))
                audioItem = this.playlist.getItem(trackIndex);

            if (audioItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (!audioItem.type.isLiveStream())
            {
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    private String getSoundTypeLabel(int type)
    {
        // Only the three RingtoneManager types used by the menu are accepted; any other value
        // throws.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return this.getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return this.getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return this.getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }


    private String getListeningText(AudioItem audioItem)
    {
        // Builds "Title (Artist, Album, Year)" from the parts present, for example "Song", artist
        // "A" and year "1999" give "Song (A, 1999)", then appends the URI for a remote item.
        // Without a title only the URI is used, and the text is always passed through the
        // listening_to string.
        String listeningText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;

                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }

                listeningText = title;
            }
            else
            {
                String address = audioItem.uri;
                if (address != null && address.length() > 0)
                {
                    listeningText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

//-----------------------------------------------------------
//Event Handling Methods
//-----------------------------------------------------------
//UI Event Callbacks
    @Override
    public void onClick(View view)
    {
        // Play hands the playlist to the service and starts the current track, or index 0 without
        // a playlist. Previous and next go to the service when it holds this list; otherwise they
        // only move the local current index and redraw rows.
        if (view != null)
        {
            int id = view.getId();
            String eventName;
            String classNameForAnalytics;

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;

                    // start the service
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    eventName = getEventName();
                    classNameForAnalytics = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlaylistPlaying())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

//-----------------------------------------------------------
//Updater
    private void showRefreshSpinner()
    {
        // Expands the refresh action when it exists; otherwise records the request for
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }


    private void hideRefreshSpinner()
    {
        // Clears any deferred request too, so a later menu build does not start the spinner.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }


    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop drops it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            // With the service holding this list, the bar is enabled and, when there is a track,
            // ranges over the duration. Position and total time show, with -1 as "0:00", and
            // progressUpdater starts while playing. Otherwise the controls go idle with the
            // no_track title.
            if (this.audioService != null && this.isPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so an error or restored title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();

                    if (duration != -1)
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    else
                        this.setTotalTimeText("0:00");

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int position, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (Audio576854.this.isPlaylistPlaying())
                                    audioService.seekTo(position);

                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }


                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

//-----------------------------------------------------------
//AsyncTask Runner
    // Requests that a playlist be loaded.
    private void requestPlaylistLoad(long maxAgeMilliSecs)
    {
        // The manager may reuse a saved copy younger than the given age; its outcome arrives as a
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
        Intent intent = new Intent("com.cymelin.Hussain.Audio576854.PlaylistManager.action.LOAD", null, this, Audio576854_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576854_playlist.json");
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }


    // Requests that the playlist be saved.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cymelin.Hussain.Audio576854.PlaylistManager.action.SAVE", null, this, Audio576854_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576854_playlist.json");
        // The manager saves its current playlist, so this screen's list is handed over before the
        // request starts.
        Audio576854_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

//-----------------------------------------------------------
//View updaters
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and this screen's list is the service's; otherwise play
        // shows. Exactly one of the two is visible whenever both views exist.
        playing = playing && this.isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE only switches to the active tint and keeps the current drawable; other modes
            // reset the drawable and use the inactive tint.
            switch (mode)
            {
                case SHUFFLE:
                {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
            // drawable, active or inactive.
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    private void showToast(String message)
    {
        // Empty messages are ignored; the first message creates the shared toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }


    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }


    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the text.
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView) this.findViewById(R.id.track_title);

        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }


    // stops the blinking and leaves the current time view visible
    private void stopBlink()
    {
        // Does nothing until the time view has been found.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


/**
 * Static, so it holds the activity only through owner. Running it removes progress dialog 3 and
 * shows the unable-to-get-track-info toast.
 */
static final class TrackInfoErrorRunnable implements Runnable
{
    final Audio576854 owner;


    TrackInfoErrorRunnable(Audio576854 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
}
