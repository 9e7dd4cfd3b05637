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
import android.support.v4.view.MenuItemCompat;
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
* Activity that shows an audio playlist together with its playback controls.
*/
public class Audio576851
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Delegates to the single static ParentChecker shared by every instance of this class, passing
     * the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }
    /**
     * The parent class names come from a string-array resource, so the set of parents is changed
     * in resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(com.cymelin.Hussain.R.array.activity_000_classes); }

    /**
    * Returns the activity title used for analytics.
    */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(com.cymelin.Hussain.R.string.Audio576851_activity_title); }

    /**
     * Reported to the base activity as a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
    * Returns the activity type used for analytics.
    */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Returning false leaves the window color to the base activity; the controls are tinted
     * separately in applyThemeColors and onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
    * Sets the activity content view.
    */
    @Override
    protected void setContentView() { setContentView(com.cymelin.Hussain.R.layout.audio_main); }

    /**
    * Called when the activity is first created.
    */
    @Override
    public void onCreate(Bundle savedState)
    {
        // Base setup runs before any of the view lookups and field restores below.
        super.onCreate(savedState);

        // Fetched here because onStart registers the three receivers with it and onStop
        // unregisters them; it must exist before the first onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title is set from a resource; a restored status text later replaces the track title
        // line, not this toolbar title.
        setToolbarTitle(com.cymelin.Hussain.R.string.Audio576851_activity_title);

        // Inflate the playback controls from their stub.
        ViewStub music_controls = (ViewStub)findViewById(com.cymelin.Hussain.R.id.music_controls);
        // The stub may be absent from a layout, which is why every control lookup below tolerates
        // a null view.
        if (music_controls != null) {
            music_controls.setLayoutResource(com.cymelin.Hussain.R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            music_controls.setInflatedId(View.NO_ID);
            View inflatedView = music_controls.inflate();
            // If inflating failed, hide the stub.
            if (inflatedView == null) { music_controls.setVisibility(View.GONE); }
        }

        // play and pause are kept in fields because setPlayPauseVisible toggles them often; the
        // null check keeps a reference that already exists.
        if (play == null) {
            play = (ImageButton)findViewById(com.cymelin.Hussain.R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(com.cymelin.Hussain.R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons all share this activity as their click
        // listener; onClick tells them apart by view id.
        ImageButton prev = (ImageButton)findViewById(com.cymelin.Hussain.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(com.cymelin.Hussain.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(com.cymelin.Hussain.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(com.cymelin.Hussain.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up view and adapter for playlist display
        recyclerView = (RecyclerView)findViewById(com.cymelin.Hussain.R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not change its own size, so
        // it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance while still -1; share texts later pass it to
        // AppInfo.getAppName for the app-name fallback.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state had the info dialog open or a track info request in flight; it
        // makes the cached playlist load below ignore its age.
        boolean showingTrackInfoFromSaved;
        if (savedState != null) {
            showingTrackInfoFromSaved = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoFromSaved;
            // The key string is read back exactly as onSaveInstanceState writes it; both sides
            // must keep the same spelling.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info load was running when the activity went away,
            // so it counts as showing track info.
            if (pendingItem != null) { showingTrackInfoFromSaved = true; }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // setTitleText also writes statusText back, so the restored title and the field stay
            // in step.
            if (statusText != null) { setTitleText(statusText); }

            // These three flags bring back the refresh progress, the refresh menu item and the
            // expandable state, so a rotation during an expansion keeps the progress showing.
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoFromSaved = false;
        }

        // Read flags from intent
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity does not replay an
        // auto-play request.
        if (intent != null && savedState == null) {
            // -1 means no auto-play; a value of 0 or more is consumed by refreshPlaylistView or by
            // onServiceConnected, whichever first has both a playlist and a bound service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; refreshPlaylistView and onServiceConnected start track 0 only
        // while this is true.
        playlistSyncPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist later, so no new request is started here.
        if (!Audio576851_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the list must be expanded by the
            // manager service and cached to a file, or can be built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                com.cymelin.Hussain.R.array.Audio576851_track_types,
                com.cymelin.Hussain.R.array.Audio576851_track_files);
            if (playlistExpandable) {
                // Need a refresh item so user can reload audio list
                needRefreshAction = true;
                // Get the cached playlist; 0 ignores its age
                long maxAgeMillis = showingTrackInfo || showingTrackInfoFromSaved
                    ? 0 : DateUtils.DAY_IN_MILLIS;
                // With the info dialog showing, the age limit is 0 so the list the dialog refers
                // to is kept; otherwise the limit is one day, 86,400,000 ms.
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so both ways of building produce
                // playlists with the same identity for isSamePlaylist checks.
                playlistBuilder.id = "Audio576851/playlist_1017529_841869_576851";
                // addTracks returns the builder, which is why the result is assigned back.
                playlistBuilder = playlistBuilder.addTracks(this,
                    com.cymelin.Hussain.R.array.Audio576851_track_files,
                    com.cymelin.Hussain.R.array.Audio576851_track_titles,
                    com.cymelin.Hussain.R.array.Audio576851_track_descriptions,
                    com.cymelin.Hussain.R.array.Audio576851_track_types
                );
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences, so a rebuilt list keeps the user's last
                // shuffle and repeat choices.
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Fills the adapter and restores the saved scroll position; auto-play waits there
                // until the service is bound.
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    com.cymelin.Hussain.R.array.Audio576851_track_types,
                    com.cymelin.Hussain.R.array.Audio576851_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress; if the menu does not exist yet,
            // showRefreshItem defers it via startProgressWhenReady.
            if (Audio576851_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into contentAdLayout; onDelayedAdLoad loads into the same layout
        // again.
        AdManager.loadBanner(this, (LinearLayout)findViewById(com.cymelin.Hussain.R.id.contentAdLayout));

        // Cache the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once at creation; a null display leaves the field at -1.
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 selects the theme-based default color path in applyThemeColors.
        applyThemeColors(-1); // no color passed
    }

    /**
     * Applies theme colors to the playback controls.
     */
    private void applyThemeColors(int themeColor)
    {
        // -1 doubles as "no color passed"; because an opaque white ARGB int is also -1, a swatch
        // color of pure white takes this default path too.
        if (themeColor == -1) { // use default theme color
            int toolbarID = ThemeAttributes.getResourceId(this, com.cymelin.Hussain.R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar theme attribute is unset; primaryColor then
            // keeps its current value, initially the field default.
            if (toolbarID != 0) {
                primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarID));
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary color starts equal to the primary and is dimmed only when a toolbar theme
        // exists.
        secondaryColor = primaryColor;

        int toolbarID = ThemeAttributes.getResourceId(this, com.cymelin.Hussain.R.attr.toolbar_theme);
        if (toolbarID != 0) {
            // The inactive color is derived from primaryColor, so the primary color must be
            // settled before this line.
            secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarID), primaryColor);
        }

        // Buttons, title and time texts use the primary color; the shuffle and repeat indicators
        // start in the secondary color and the indicator updaters switch them to primary when
        // their mode is active.
        ImageView playView = (ImageView)findViewById(com.cymelin.Hussain.R.id.play);
        if (playView != null) {
            // SRC_IN paints the color only onto the icon's opaque pixels, so the icon shape stays
            // and only its color changes.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(com.cymelin.Hussain.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(com.cymelin.Hussain.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTextView = (TextView)findViewById(com.cymelin.Hussain.R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(com.cymelin.Hussain.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(com.cymelin.Hussain.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(com.cymelin.Hussain.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(com.cymelin.Hussain.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView)findViewById(com.cymelin.Hussain.R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives the toolbar palette: the lightest color becomes the controls background and the
     * darkest becomes the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int lightestColor, int darkestColor)
    {
        // -1 means no lightest color was found, and the background is left as it was.
        if (lightestColor != -1) {
            toolbarBackgroundColor = lightestColor;
            // A null result, when the layout has no view with this id, leaves the background
            // unchanged but the colors are still applied.
            LinearLayout controlsLayout = (LinearLayout)findViewById(com.cymelin.Hussain.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        // A darkest color of -1 falls back to the toolbar theme's text color inside
        // applyThemeColors.
        applyThemeColors(darkestColor);
    }

    private static String getEventKey()
    {
        // Example: "Audio" lowercased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
    * Called by system when the activity becomes visible to the user.
    */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service isn't already bound, bind it now.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind while the first is still pending; playTrackAt
            // sets the same flag when it binds.
            serviceBinding = true;
            // The START action and this component form the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.cymelin.Hussain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop; the two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created only while its field is null; onStop nulls the fields after
        // unregistering, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // The filter covers five service actions; AudioServiceReceiver acts on state,
            // position, now-playing text and error broadcasts.
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.Hussain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
        }

        // Receives the results of the SetRingtoneService started from setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.Hussain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
        }

        // Manager broadcasts report the results of the requests sent by loadPlaylist, savePlaylist
        // and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        }

        // Runs with whatever service is already bound; onServiceConnected calls it again once a
        // new binding completes.
        updateControls();
    } // method onStart

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return; a fixed list built in onCreate is kept as
        // it is.
        if (playlistExpandable) {
            AdManager.reset();

            // The manager's last status picks the action: EXPANDED triggers a new expansion, SAVED
            // reloads the cached file with a one-day age limit, and any other status does nothing
            // here.
            PlaylistStatus playlistStatus = Audio576851_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Get the cached playlist
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // Same file name and one-day limit as the fresh-start path in onCreate.
                loadPlaylist(maxAgeMillis);
            }
        }
    } // method onRestart

    @Override
    protected void onResume()
    {
        super.onResume();
    } // method onResume

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // The base pause runs first, then the scroll position and playlist state are written while
        // the views still exist.
        super.onPause();

        // Save the playlist position and other state to shared preferences.
        savePlaylistPosition();

        // Reset on every pause; only onRetainCustomNonConfigurationInstance sets it, later in the
        // teardown of a configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() { super.onDelayedAdLoad(); AdManager.loadBanner(this, (LinearLayout)findViewById(com.cymelin.Hussain.R.id.contentAdLayout)); }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if the playlist manager hasn't already saved it.
        if (playlistExpandable && !Audio576851_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist passes the current list to the manager through its static setter before
            // sending the SAVE intent.
            savePlaylist();
        }

        // cancel(true) interrupts the sync task; its loop checks isCancelled for each entry and
        // onPostExecute does nothing once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the running service (if it is running), or from a bind still waiting.
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also drops that request; both flags are
            // cleared so the next onStart binds again.
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound unconditionally because onStart binds it unconditionally.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // With the reference cleared, the context menu actions fall back to sending intents to
        // AudioCacheService instead of calling it directly.
        audioCacheService = null;

        // Each receiver is unregistered and nulled so the null checks in onStart register a new
        // one on the next start.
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

        // Clear cached UI references.
        titleView = null;
        // Clearing titleView makes setTitleText look the view up again, and lets updateControls
        // replace the title with the service's now-playing text.
        seekBar = null;

        // Progress is hidden while stopped because the manager receiver that would hide it on
        // completion is no longer registered; onRestart checks the manager's status again.
        hideRefreshItem();
    } // method onStop

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled before teardown so its result does not reach this
        // instance's dialogs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Release reference to objects to allow GC.
        pendingItem = null;
        // The service reference is dropped here; the binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Written only while an info load is in flight; onCreate treats its presence as the info
        // dialog showing.
        if (pendingItem != null) { savedState.putParcelable("GettingTrackInfo", pendingItem); }

        // Written under the same key that onCreate reads back.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; if the dialog or its scroll view
        // does not exist, no offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.cymelin.Hussain.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved so onPrepareDialog can refill the dialog after recreation
        // without loading the track info again.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate and onCreateOptionsMenu restore the refresh item and its
        // progress after recreation.
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so the title line shows its last text again before the service reconnects.
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    // Start asynchronous process to expand the playlist
    private void expandPlaylist()
    {
        // The application context is used for the intent to the manager service.
        Intent intent = new Intent("com.cymelin.Hussain.Audio576851.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio576851_PlaylistManager.class);

        // No tracks are added here; the builder only carries the id and modes, and the resource
        // ids of the arrays go in the intent extras below.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // Must match the id used in onCreate, so the expanded list counts as the same playlist as
        // before.
        playlistBuilder.id = "Audio576851/playlist_1017529_841869_576851";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // The list is handed over through a static field before startService, so it is in place
        // when the manager handles EXPAND.
        Audio576851_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager receives resource ids, not the arrays, and reads the arrays itself.
        intent.putExtra(
            "com.cymelin.Hussain.PlaylistManager.extra.FILES_RES_ID",
            com.cymelin.Hussain.R.array.Audio576851_track_files
        );
        intent.putExtra(
            "com.cymelin.Hussain.PlaylistManager.extra.TITLES_RES_ID",
            com.cymelin.Hussain.R.array.Audio576851_track_titles
        );
        intent.putExtra(
            "com.cymelin.Hussain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.cymelin.Hussain.R.array.Audio576851_track_descriptions
        );
        intent.putExtra(
            "com.cymelin.Hussain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.cymelin.Hussain.R.array.Audio576851_track_types
        );
        // The same file name as loadPlaylist and savePlaylist, so what the expansion writes is
        // what a later load reads.
        intent.putExtra(
            "com.cymelin.Hussain.PlaylistManager.extra.FILENAME",
            "Audio576851_playlist.json"
        );
        // The manager is asked to save after expanding; the EXPANDED handler below does not call
        // savePlaylist, unlike the LOADED handler.
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The service runs asynchronously; the result arrives as a PLAYLIST_EXPANDED or ERROR
        // broadcast to PlaylistManagerReceiver.
        startService(intent);

        // Show progress in the toolbar until the expansion finishes.
        showRefreshItem();
    } // method expandPlaylist

    /**
     * Shows the current playlist in the list view and starts any pending playback.
     */
    private void refreshPlaylistView()
    {
        // Nothing to fill without the list view.
        if (recyclerView == null) { return; }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap the playlist, keeping the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.cymelin.Hussain.R.layout.audio_list_row_audio576851));
        } else {
            // The cast requires that the adapter set on this view is a PlaylistAdapter, as created
            // just above.
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null) { audioAdapter.setPlaylist(playlist); }
        }

        // Restore scroll location
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index is written by savePlaylistPosition; 0 is used when none has been saved
            // yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }

        // Auto-play needs both the list and the service; without the service, onServiceConnected
        // handles autoPlayTrackIndex instead.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist, so isSamePlaylist is false
                // and the requested track starts; paused on this same playlist, nothing starts and
                // the paused position is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Cleared whether or not the track started, so an auto-play request is acted on at
                // most once.
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending sync nothing starts and the flag is left as it is.
                if (!playlistSyncPending) { return; }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached only after one of the branches above has run.
            playlistSyncPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored.
        if (position < 0) { return; }
        playTrackAt(position);

        getEventKey(); getActivityTitleForAnalytics();
    } // method onItemClick

    private void playTrackAt(int position)
    {
        // The current index moves even when playback cannot start, so the selection follows the
        // click.
        if (playlist != null) { playlist.setCurrentIndex(position); }

        // Nothing is sent unless the adapter returns an item for the position and the service is
        // bound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            // The service is given this activity's playlist object, with its start index reset and
            // resume playback turned off, before the play intent arrives.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // The play action string comes from the service itself, so the intent matches the
            // action the service handles.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            // The track index extra tells the service which item of the playlist to play.
            intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView lets updateControls replace the title with the service's
            // now-playing text.
            titleView = null;

            // If the service isn't already bound, bind it now.
            if (!serviceBound) {
                // The service is bound through the play intent; onServiceConnected then calls
                // updateControls, which is why this path returns early.
                serviceBinding = true;
                bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    } // method playTrackAt

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.cymelin.Hussain.R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.cymelin.Hussain.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.cymelin.Hussain.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.cymelin.Hussain.R.id.share);
        }

        // Only expandable lists get a refresh item; its reference is kept so showRefreshItem and
        // hideRefreshItem can expand and collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.cymelin.Hussain.R.id.refresh);
            // Start the progress that was requested before the menu existed.
            if (startProgressWhenReady) {
                // Consumes the request deferred by showRefreshItem before the menu existed;
                // showRefreshItem clears startProgressWhenReady once it acts.
                showRefreshItem();
            }
        } else {
            // Nulled so showRefreshItem defers rather than touching an item that has been removed.
            refreshMenuItem = null;
            menu.removeItem(com.cymelin.Hussain.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem = null;

        // Set shuffle mode
        MenuItem submenuItem = menu.findItem(com.cymelin.Hussain.R.id.shuffle_mode);
        // Each submenu is looked up by id and skipped when absent, so the menu resource may leave
        // out either mode submenu.
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int submenuID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? com.cymelin.Hussain.R.id.shuffle_mode_off : com.cymelin.Hussain.R.id.shuffle_mode_on;
                subItem = submenu.findItem(submenuID);
                if (subItem != null) { subItem.setChecked(true); }
            }
        }

        // Set repeat mode
        submenuItem = menu.findItem(com.cymelin.Hussain.R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off", so OFF and any mode not listed below check the "off" item.
                int submenuID = com.cymelin.Hussain.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuID = com.cymelin.Hussain.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuID = com.cymelin.Hussain.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                // The item to check is chosen from the saved repeat mode every time the menu is
                // prepared.
                subItem = submenu.findItem(submenuID);
                if (subItem != null) { subItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave this false are also passed to the base class at the end.
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case com.cymelin.Hussain.R.id.share:
            {
                // The share text takes the first source available: the service's now-playing text
                // with the URI of a remote item, otherwise the selected list item, otherwise the
                // app name.
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is not shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(com.cymelin.Hussain.R.string.no_track))) {
                        nowPlayingText = getString(com.cymelin.Hussain.R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items also get their URI appended, separated by a space when text is
                    // already present.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 means no list item is selected, so this branch is
                    // skipped.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to "listening to" plus the app name.
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    nowPlayingText = getString(com.cymelin.Hussain.R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                // A plain ACTION_SEND intent; the system chooses or asks for the receiving app.
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case com.cymelin.Hussain.R.id.goto_current_track: {
                // This item only shows a message; it does not scroll the list.
                Toast.makeText(this, com.cymelin.Hussain.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle
            case com.cymelin.Hussain.R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.cymelin.Hussain.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat Mode
            case com.cymelin.Hussain.R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they go on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.cymelin.Hussain.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.cymelin.Hussain.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.cymelin.Hussain.R.id.refresh:
            {
                // The scroll position is saved before the list is replaced, so refreshPlaylistView
                // can restore it after the expansion.
                savePlaylistPosition();
                // Starts the expansion and shows the refresh progress until PLAYLIST_EXPANDED or
                // an ERROR_EXPANDING status arrives.
                expandPlaylist();

                getEventKey(); getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case com.cymelin.Hussain.R.id.stop:
            {
                // Stop is sent only when the service is bound; the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled items go to the base class.
        return (handled || super.onOptionsItemSelected(item));
    } // method onOptionsItemSelected

    private boolean isPlayingThisPlaylist()
    {
        // Many UI paths use this to tell whether the service is playing the same playlist as this
        // screen, compared by isSamePlaylist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /************* Context Menu ***********************************************/

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist leaves the menu empty.
        if ((playlist == null) || !playlist.isValidIndex(position)) { return; }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id carries the category and the item id carries the track position;
            // onContextItemSelected decodes both.
            menu.add(CATEGORY_TRACK_INFO, position, 0,
                com.cymelin.Hussain.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.cymelin.Hussain.R.string.audio_context_menu_title);
        }

        // The ringtone item is offered only where hasPhoneSupport is true.
        if (ringtoneMenuEnabled && hasPhoneSupport()) {
            menu.add(CATEGORY_RING_SOUND, position, 0,
                com.cymelin.Hussain.R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CATEGORY_NOTIFICATION_SOUND, position, 0,
                com.cymelin.Hussain.R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CATEGORY_ALARM_SOUND, position, 0,
                com.cymelin.Hussain.R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CATEGORY_SHARE_LINK, position, 0,
                com.cymelin.Hussain.R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles items added by onCreateItemContextMenu, decoding the category from the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position
        int position = item.getItemId();
        // -1 is not a track position, so the item goes to the base class.
        if (position == -1) { return super.onContextItemSelected(item); }

        int category = item.getGroupId();

        switch (category) {
            case CATEGORY_RING_SOUND:
                if (ringtoneMenuEnabled) {
                    // From API 23 writing system settings needs a separate user grant; without it
                    // the settings screen is shown first and onActivityResult resumes the request.
                    if (canWriteSettings()) { requestSetSound(CATEGORY_RING_SOUND, position); }
                    else { requestWriteSettingsThenSet(CATEGORY_RING_SOUND, position); }
                }
                break;
            case CATEGORY_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) { requestSetSound(CATEGORY_NOTIFICATION_SOUND, position); }
                    else { requestWriteSettingsThenSet(CATEGORY_NOTIFICATION_SOUND, position); }
                }
                break;
            case CATEGORY_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) { requestSetSound(CATEGORY_ALARM_SOUND, position); }
                    else { requestWriteSettingsThenSet(CATEGORY_ALARM_SOUND, position); }
                }
                break;
            case CATEGORY_SHARE_LINK:
                if (shareMenuEnabled) {
                    // The share intent is built only when the selected item exists; otherwise a
                    // message explains why nothing was sent.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            // An empty share text falls back to "listening to" plus the app name.
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                shareText = getString(com.cymelin.Hussain.R.string.listening_to, appName);
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.cymelin.Hussain.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.cymelin.Hussain.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) { startActivity(intent); }
                }
                break;
            case CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem is set before showDialog so onPrepareDialog for
                        // DIALOG_LOADING can pick it up and start the info fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                break;
            case CATEGORY_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are not downloaded.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; with flag 0 a matching
                        // existing PendingIntent would be returned with its old extras, so
                        // distinct codes keep each download's track index.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        // This play intent is not sent now; it is wrapped below and fired once the
                        // download completes.
                        Intent playIntent = new Intent("com.cymelin.Hussain.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_ID", pl.id);
                        }
                        // The manager prefix lets the service address this screen's playlist
                        // manager.
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio576851_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.cymelin.Hussain.extra.TITLE", title);
                        }
                        // Lets the service reload the playlist once the download is complete.
                        Intent loadIntent = Audio576851_PlaylistManager.createLoadIntent(this, "Audio576851_playlist.json");
                        // The load intent for the saved playlist file is also passed as a
                        // PendingIntent, with its own request code.
                        playIntent.putExtra("com.cymelin.Hussain.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The cache service fires this once the download is complete.
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService returns null only in special cases with flag 0; a null result
                        // shows an error instead of starting the download.
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", true);
                                intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventKey(); getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.cymelin.Hussain.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CATEGORY_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same split as above: a direct call when bound, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CATEGORY_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the item does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which starts the track at the position
            // from the beginning of the list logic.
            case CATEGORY_PLAY_TRACK:
            {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case CATEGORY_RESUME_TRACK:
            {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case CATEGORY_PAUSE_TRACK:
                // Pause acts only on the track the service is currently playing from this same
                // playlist.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CATEGORY_STOP_TRACK:
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resetting seeks the playing track back to 0 when it is the current one, and sets the
            // cache entry size to 0 when the cache service is bound.
            case CATEGORY_RESET_CACHE:
            {
                // Reset the playback position of the track.
                boolean resetting = false;
                if ((audioService != null) && (playlist != null)) {
                    // For the current track the flag is set even without the cache service,
                    // because the seek already changed its state.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // A cache entry size of 0 is written for the track's URI.
                            audioCacheService.setEntrySize(
                                playlist.getUri(position), 0);
                        }
                        resetting = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(
                            playlist.getUri(position), 0);
                        resetting = true;
                    }
                    // The adapter is refreshed so the list shows the reset state.
                    if (resetting) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            }
            case CATEGORY_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cymelin.Hussain.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every matched category reports true, even when its guards let it do nothing.
        return true;
    } // method onContextItemSelected

    /**
     * Sets the track at position as the given sound, after making sure the storage write
     * permission is granted.
     */
    private void requestSetSound(int sound, int position)
    {
        // Both values are kept because the permission callbacks only receive a request code, not
        // the track position.
        requestType = sound; // save last request type for use in the callback
        requestIndex = position; // save last request index for use in the callback

        // setAsSound runs only once WRITE_EXTERNAL_STORAGE is granted.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees an explanation
            // before the permission is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission.
                showConfirmDialog(getString(com.cymelin.Hussain.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener serves both buttons; which tells them apart.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Result is returned on onRequestPermissionsResult callback.
                                    ActivityCompat.requestPermissions(Audio576851.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Declining clears the pending request so a later callback
                                    // cannot act on it.
                                    requestType = -1; requestIndex = -1; // reset
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Cancelling the dialog, for example with the back key, clears the request
                        // just like the negative button.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestType = -1; requestIndex = -1; // reset
                        }
                    }
                );
            } else {
                // The request code is the sound type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    sound);
            }
        } else {
            // Permission already granted: the sound is set at once and the request cleared.
            switch (sound) {
                case CATEGORY_RING_SOUND: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case CATEGORY_NOTIFICATION_SOUND: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case CATEGORY_ALARM_SOUND: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            // Cleared after the synchronous call because nothing is waiting for a callback.
            requestType = -1; requestIndex = -1; // reset
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener handles OK and Cancel, so callers must branch on which.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        Dialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case CATEGORY_RING_SOUND:
                // An empty results array means the request was interrupted, and nothing is set.
                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CATEGORY_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CATEGORY_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        requestType = -1; requestIndex = -1; // reset
    }

    // Remember the request, then ask the user to allow writing system settings.
    private void requestWriteSettingsThenSet(int soundType, int trackIndex)
    {
        // The request is kept so onActivityResult can continue it once the user returns from the
        // settings screen.
        requestType = soundType;
        requestIndex = trackIndex;

        showConfirmDialog(getString(com.cymelin.Hussain.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The result arrives in onActivityResult().
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app only.
                            intent.setData(Uri.parse("package:com.cymelin.Hussain"));
                            // The request code is WRITE_SETTINGS_PERMISSION_REQUEST_ID, which
                            // onActivityResult matches on.
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            requestType = -1; requestIndex = -1; // reset
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestType = -1; requestIndex = -1; // reset
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the settings permission is granted at install, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
    * Fills in the track information and shows the track info dialog.
    */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        // Cleared on the calling thread; the dialog work is posted to uiHandler because callers
        // may be callbacks of background tasks.
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) { uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is removed first, so it is never shown together with the info
                // dialog.
                removeDialog(DIALOG_LOADING);

                // LoadResult.empty() is compared by reference; null or the empty result gives
                // title-only info with no metadata section.
                if ((loadResult != null) && (loadResult != LoadResult.empty())) {
                    String nl = System.getProperty("line.separator");

                    // Example: item title "Station" and song title "Track" give "Station", two
                    // line separators, then "Track".
                    if (loadResult.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + loadResult.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero status selects the "online" text; the listener counts and bitrate
                    // follow on separate lines.
                    trackInfoShoutcast = getString((loadResult.status != 0)
                        ? com.cymelin.Hussain.R.string.metadata_status_online : com.cymelin.Hussain.R.string.metadata_status_offline)
                        + nl
                        + getString(com.cymelin.Hussain.R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
                        + nl
                        + getString(com.cymelin.Hussain.R.string.metadata_peak_listeners, loadResult.peakListeners)
                        + nl
                        + getString(com.cymelin.Hussain.R.string.metadata_max_listeners, loadResult.maxListeners)
                        + nl
                        + getString(com.cymelin.Hussain.R.string.metadata_bitrate, loadResult.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are cleared because this path does not supply them, so
                // their sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll position is reset so a new dialog starts at the top.
                trackInfoScrollY = 0; // reset

                // Set before showDialog so onPrepareDialog fills the views instead of returning
                // early.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewTrack(item.uri);
            } // method run
        }); }
    } // method showTrackInfo

    // Whether the track differs from the last one whose info could not be read.
    private boolean isNewTrack(String uri)
    {
        // Example: a null uri gives false; a uri different from lastBadHtml gives true.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation; onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll view.
                trackInfoView = inflater.inflate(com.cymelin.Hussain.R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(com.cymelin.Hussain.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not restore the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        { showingTrackInfo = false; }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        { showingTrackInfo = false; }
                    })
                    .create();
                break;
            }
            case DIALOG_LOADING:
            {
                // An indeterminate progress dialog, shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.cymelin.Hussain.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the running task and forgets the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            // removeDialog discards the cached dialog, so the next showDialog
                            // calls onCreateDialog and onPrepareDialog again.
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                break;
            }
            default:
            {
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    } // method onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, which is how each show refills the info views or starts a new
        // load.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the info is not meant to be showing or the view was not
            // inflated.
            if (!showingTrackInfo) { return; }
            if (trackInfoView == null) { return; }

            // Title
            TextView titleTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title shows the "no title" placeholder.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(com.cymelin.Hussain.R.string.track_has_no_title));
                }
            }

            // Artist
            View artistHeader = trackInfoView.findViewById(com.cymelin.Hussain.R.id.artist_heading);
            // Each section's heading, divider line and text are shown together when its text is
            // non-empty and hidden together otherwise.
            View artistLine = trackInfoView.findViewById(com.cymelin.Hussain.R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
            } else {
                if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(com.cymelin.Hussain.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.cymelin.Hussain.R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
            } else {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(com.cymelin.Hussain.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.cymelin.Hussain.R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
            } else {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
            }

            // Metadata
            View metadataHeading = trackInfoView.findViewById(com.cymelin.Hussain.R.id.shoutcast_heading);
            View metadataLine = trackInfoView.findViewById(com.cymelin.Hussain.R.id.shoutcast_line);
            TextView metadataTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (metadataHeading != null) { metadataHeading.setVisibility(View.VISIBLE); }
                if (metadataLine != null) { metadataLine.setVisibility(View.VISIBLE); }
                if (metadataTextView != null) { metadataTextView.setText(trackInfoShoutcast); metadataTextView.setVisibility(View.VISIBLE); }
            } else {
                if (metadataHeading != null) { metadataHeading.setVisibility(View.GONE); }
                if (metadataLine != null) { metadataLine.setVisibility(View.GONE); }
                if (metadataTextView != null) { metadataTextView.setVisibility(View.GONE); }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(com.cymelin.Hussain.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.cymelin.Hussain.R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the scroll location.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.cymelin.Hussain.R.id.scrollview);
                    // The saved scroll offset is applied only when a description is shown, because
                    // the scroll view holds the description.
                    if (scrollView != null) {
                        // Posting waits until after layout, when the content height is known and
                        // scrollTo can reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
            }
        } else if (id == DIALOG_LOADING) {
            // Preparing the loading dialog is what starts the fetch, so each
            // showDialog(DIALOG_LOADING) starts one task for pendingItem.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch stream metadata, but only when the uri differs from
                // lastBadHtml; otherwise title-only info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        // Retrieves the stream's metadata and shows it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new TrackRequestListener(this, item));
                        // The task is kept in currentTask so the loading dialog's cancel listener
                        // and onDestroy can cancel it.
                        currentTask = metadataFetchTask; // for possible cancel later
                        metadataFetchTask.execute(item.uri);
                        return;
                    }
                    // showTrackInfo posts the removal of the loading dialog and shows the info
                    // dialog.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                // The callback shows the info dialog with whatever result the asset or URI task
                // produces.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onComplete(LoadResult result)
                    {
                        showTrackInfo(item, result);
                    }
                };
                // Asset items are opened from the app's assets; other items are read by URI below.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    currentTask = assetInfoTask; // for possible cancel later
                    try {
                        String itemFilePath = item.uri;
                        // The screen is its list's asset folder while the list is still loading.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // Example: folder "Music" and uri "a.mp3" give "Music/a.mp3"; an empty or
                        // null folder gives "a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder))
                            ? folder + "/" + itemFilePath : itemFilePath;
                        // openFd throws for a missing asset and for assets stored compressed, and
                        // both cases end in the catch below.
                        AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                        assetInfoTask.execute(assetFD);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // On failure the task and item are cleared and the dialog shows title-only
                        // info through the posted runnable.
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets fall through to the UriInfoTask, which reads them by
                // URI.
                UriInfoTask uriTask = new UriInfoTask(callback);
                currentTask = uriTask; // for possible cancel later
                uriTask.execute(item.uri);
                return;
            }
            // No pending item: the loading dialog is removed and an error message is shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_LOADING);
                        Toast.makeText(Audio576851.this, com.cymelin.Hussain.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    } // method onPrepareDialog

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Resume a pending sound request once writing settings is allowed.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID) {
            // On return from the settings screen, a pending request continues through
            // requestSetSound, which checks the storage permission next.
            if (canWriteSettings()) {
                if ((requestType != -1) && (requestIndex != -1)) {
                    requestSetSound(requestType, requestIndex);
                }
            } else {
                // If writing settings is still not allowed, the request is dropped.
                requestType = -1; requestIndex = -1; // reset
            }
        }

        // The base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    } // method onActivityResult

    /**
    * @return true if the device supports making phone calls.
    */
    private boolean hasPhoneSupport()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE counts as none.
        boolean hasPhoneSupport = (tm == null) || (tm.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneSupport;
    }

    /**
    * Sets the track at the given position as a ringtone, notification or alarm sound.
    */
    private void setAsSound(int position, int type)
    {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, phone support for ringtones; the first failure shows a message and returns.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(com.cymelin.Hussain.R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, com.cymelin.Hussain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null, which leads to the "could not get item" message.
        AudioItem item = playlist.isValidIndex(position)
            ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, com.cymelin.Hussain.R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(com.cymelin.Hussain.R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Example: a device reporting PHONE_TYPE_NONE can still set notification and alarm sounds,
        // but not a ringtone.
        if (!hasPhoneSupport() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, com.cymelin.Hussain.R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // The copy and registration happen in SetRingtoneService; its result actions are
        // registered for in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder is passed along with the item itself and the sound type.
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // method setAsSound

    /**
    * Gets a localized name of a {@code RingtoneManager} media type.
    */
    private String getSoundTypeName(int mediaType)
    {
        String name;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE: name = getString(com.cymelin.Hussain.R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(com.cymelin.Hussain.R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(com.cymelin.Hussain.R.string.alarm_sound); break;
            // Only the three RingtoneManager types are named; any other value throws.
            default: throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return name;
    }

    /**
    * Prepares a message to send with now-playing info.
    */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            // Without a title the URI is used instead, and without either the inner text stays
            // empty.
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));

                // Album, year and artist values are appended in brackets, joined only by the
                // ones present. For example, album "A" and year "1999" give "Title (A, 1999)".
                if (hasAlbum || hasYear || hasArtist) {
                    // Example: album "A", no year, artist "B" give "Title (A, B)"; only year
                    // "1999" gives "Title (1999)".
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        title += hasYear ? ", " + year : "";
                        title += hasArtist ? ", " + artist : "";
                    }
                    else if (hasYear) {
                        title += year;
                        title += hasArtist ? ", " + artist : "";
                    }
                    else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }

                // Remote items also get their URI appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) { title += " "; }
                    title += item.uri;
                }

                nowPlayingText = title;

            } else {
                // Use the file name if there is no title
                String filename = item.uri;
                boolean hasFilename = ((filename != null) && (filename.length() > 0));
                if (hasFilename) { nowPlayingText = item.uri; }
            }
        }

        // The text is always wrapped in the "listening to" string, even when empty.
        nowPlayingText = getString(com.cymelin.Hussain.R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored.
        if (view == null) { return; }

        int id = view.getId();
        // Play hands this playlist to the service and starts at the playlist's current index, or
        // at 0 when there is no playlist.
        if (id == com.cymelin.Hussain.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.cymelin.Hussain.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey(); getActivityTitleForAnalytics();
            }
        } else if (id == com.cymelin.Hussain.R.id.pause) {
            // Pause and stop are sent only when the service is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.cymelin.Hussain.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.cymelin.Hussain.R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the selection in the list moves.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else {
                // Not playing this playlist; only move the selection.
                if (playlist != null) {
                    // Moves the selection back and redraws every row so the highlight follows.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.cymelin.Hussain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.cymelin.Hussain.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else {
                // Not playing this playlist; only move the selection.
                if (playlist != null) {
                    // The MANUAL advance type is passed when the user moves the selection.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.cymelin.Hussain.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.cymelin.Hussain.R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a short message about the
            // new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(com.cymelin.Hussain.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(com.cymelin.Hussain.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.cymelin.Hussain.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message
            // for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(com.cymelin.Hussain.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.cymelin.Hussain.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.cymelin.Hussain.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    } // method onClick

    /**
     * Shows progress on the refresh action, or remembers to do so once the
     * options menu has been created.
     */
    private void showRefreshItem()
    {
        // With the refresh item present its action view is expanded at once; otherwise the request
        // waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared even without a menu item, so a later menu creation shows
        // no progress.
        startProgressWhenReady = false;
    }

    /*
    Update controls.
    */
    private void updateControls()
    {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(com.cymelin.Hussain.R.id.seekbar);

        if (seekBar != null) {
            // The controls are live only when the bound service plays this playlist; otherwise
            // they are reset below.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so the progress values below use the same
                    // units as the service position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no status text is
                    // set, or the placeholder is shown, so an error or other title is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.cymelin.Hussain.R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known, and the bar and time text show zero.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts seekUpdater, which reposts itself every second while the service
                        // is playing.
                        seekBar.postDelayed(seekUpdater, 1000);  // 1000 milliseconds
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                        // If seek change has been made by user, update position
                        if (fromUser && (audioService != null)) {
                            // Only seeks while the service plays this playlist; the time text
                            // follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar slider) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar slider) {
                    }
                });
                // With the service playing, the pause button shows; otherwise the play button
                // shows.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // Not playing this playlist
            seekBar.setEnabled(false);
            // With no playback of this list the bar is disabled and zeroed, the times show 0:00
            // and the title shows the placeholder.
            seekBar.setProgress(0);
            setPlayPauseVisible(false); // hide pause button
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(com.cymelin.Hussain.R.string.no_track));
            stopTimeBlink();

            // Every row is redrawn so no row is left showing a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    } // method updateControls

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager reads the named file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
        // which makes the receiver expand the list.
        Intent intent = new Intent("com.cymelin.Hussain.Audio576851.PlaylistManager.action.LOAD", null, this,
            Audio576851_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576851_playlist.json");
        // The maximum age in milliseconds is passed on as is; onCreate passes 0 to ignore age and
        // one day otherwise.
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cymelin.Hussain.Audio576851.PlaylistManager.action.SAVE", null, this,
            Audio576851_PlaylistManager.class);
        intent.putExtra("com.cymelin.Hussain.PlaylistManager.extra.FILENAME", "Audio576851_playlist.json");
        // The list is handed over through the manager's static setter before the SAVE intent, so
        // the manager has it when handling the save.
        Audio576851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the pause button while playing this playlist, and the play button otherwise.
     */
    private void setPlayPauseVisible(boolean show)
    {
        // Example: show is true but the service plays another playlist, so the play button stays
        // visible.
        show = show && isPlayingThisPlaylist();

        // Each button is looked up again if its field is still null.
        if (play == null) { play = (ImageButton)findViewById(com.cymelin.Hussain.R.id.play); }
        if (play != null) { play.setVisibility(show ? View.GONE : View.VISIBLE); }
        if (pause == null) { pause = (ImageButton)findViewById(com.cymelin.Hussain.R.id.pause); }
        if (pause != null) { pause.setVisibility(show ? View.VISIBLE : View.GONE); }
    } // method setPlayPauseVisible

    // Whether the cached file exists.
    private boolean isCachedFilePresent(String fileName)
    {
        // True only with the cache service bound, a non-empty file name, and the file existing at
        // the path the service reports.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist mergedPlaylist)
    {
        // Hands mergedPlaylist to the service, carrying over the service's current track and
        // player state when the lists share an id.
        if ((audioService != null) && (mergedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // A service list equal to this screen's list needs no index alignment.
                if (!servicePlaylist.equals(playlist)) {
                    // A service list with a different id is left alone and the service is not
                    // given the new list.
                    if (!servicePlaylist.isSamePlaylist(mergedPlaylist)) { return; }

                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // If the service list's index does not point at the item being played, the
                    // item is searched in the new list, first as an item and then by URI.
                    if ((itemIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Get index of same track in updated playlist
                            itemIndex = mergedPlaylist.indexOf(audioItem);
                            // -1 from indexOf falls back to a URI match, which can find the same
                            // track after it was rebuilt as a new object.
                            if (itemIndex == -1) {
                                itemIndex = mergedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 from both lookups, leaves the new list's
                    // current index unchanged.
                    if (mergedPlaylist.isValidIndex(itemIndex)) {
                        mergedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The player state is copied so the new list reports the same state as the
                // service.
                mergedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(mergedPlaylist);
            // The start index is reset to 0 each time the service receives a new list.
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are redrawn from the saved modes, not from any playlist's fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
       /**
        * Receives broadcast messages from the audio service.
        */
       @Override
       public void onReceive(Context context, Intent intent)
       {
           String action = intent.getAction();

           // Broadcasts arriving while the service plays another playlist are ignored.
           if (!isPlayingThisPlaylist()) { return; }

           if ("com.cymelin.Hussain.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.cymelin.Hussain.extra.STATE");
               intent.getIntExtra("com.cymelin.Hussain.extra.PLAYER_TYPE", 0);

               // Enum.valueOf throws on a null or unknown name, so the service must send one of
               // the State names.
               AudioService.State playerState = AudioService.State.valueOf(stateName);
               switch (playerState) {
                   // Preparing shows the pause button, stops the blink and zeroes the position
                   // before playback begins.
                   case Preparing:
                       if (audioService != null) {
                           setTitleText(audioService.getNowPlayingText());
                       }
                       setPlayPauseVisible(true); // show pause button
                       stopTimeBlink();
                       if (seekBar != null) { seekBar.setProgress(0); }
                       setCurrentTimeText("0:00");
                       break;
                   // The seek bar is looked up again here because onStop cleared the field.
                   case Stopped:
                       if (seekBar == null) { seekBar = (SeekBar)findViewById(com.cymelin.Hussain.R.id.seekbar); }
                       if (seekBar != null) { seekBar.setProgress(0); }
                       setCurrentTimeText("0:00");
                       setPlayPauseVisible(false); // hide pause button
                       stopTimeBlink();
                       // On stop the title is blanked unless it already shows the placeholder.
                       if ((statusText != null) && !statusText.equals(getString(com.cymelin.Hussain.R.string.no_track))) {
                           setTitleText("");
                       }
                       break;
                   // Playing refreshes all controls, which also restarts the one-second seek
                   // updates.
                   case Playing:
                       updateControls();
                       setPlayPauseVisible(true); // show pause button
                       stopTimeBlink();
                       break;
                   // Paused shows the play button and blinks the current time.
                   case Paused:
                       setPlayPauseVisible(false); // show play button, hide pause button
                       startTimeBlink();
                       break;
                   default:
                       break;
               }
               // Every row is redrawn after a state change.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) { adapter.notifyDataSetChanged(); }
           } else if ("com.cymelin.Hussain.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates are shown only while the seek bar reference is set.
               if (seekBar != null) {
                   int seekPosition = intent.getIntExtra("com.cymelin.Hussain.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(seekPosition);
                   setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
           } else if ("com.cymelin.Hussain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.cymelin.Hussain.extra.NOW_PLAYING_TEXT");
               // An empty text shows the placeholder; with the service stopped and a real title
               // showing, the title is blanked instead.
               if ((text == null) || (text.length() == 0)) {
                   text = getString(com.cymelin.Hussain.R.string.no_track);
               } else if ((audioService != null)
                   && (audioService.getState() == AudioService.State.Stopped)
                   && (statusText != null)
                   && !statusText.equals(getString(com.cymelin.Hussain.R.string.no_track))) {
                   text = "";
               }
               setTitleText(text);
           } else if (!"com.cymelin.Hussain.broadcast.TRACK_CHANGED".equals(action)
               && "com.cymelin.Hussain.broadcast.ERROR".equals(action)) {
               // The error message replaces the title; a missing message leaves the title as it
               // was.
               String text = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");
               if (text != null) {
                   setTitleText(text);
               }
           }
       }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
       }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
          String action = intent.getAction();

          if (!"com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET".equals(action)) {
              "com.cymelin.Hussain.SetRingtoneService.ERROR".equals(action);
          }
       }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // For a loaded list, the service is updated only if it has no list or holds a list
            // with the same id as the current one.
            if ("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be given the new playlist
                boolean updateService = true;
                // The check runs before the list is replaced, so it compares the service with the
                // old list.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // The saved modes are read before the swap and applied to the loaded list, so the
                // user's choice wins over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager passes the loaded list through its static field, not through the
                // intent.
                Playlist updatedPlaylist = Audio576851_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The order matters: the new list is aligned with the playing track first,
                    // then the view, the indicators and the saved file are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    // updateService is true only when audioService is non-null, so the calls below
                    // have a bound service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Paused playback of this list restarts the time blink.
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing cached or usable was loaded, so the list is expanded from its sources
                // instead.
                expandPlaylist();
            } else if ("com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same update rule as for a loaded list, without saving, since the expansion
                // request asked the manager to save.
                boolean updateService = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio576851_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshItem();

            } else if (!"com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.cymelin.Hussain.Audio576851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED takes no action here; for errors the STATUS extra names a PlaylistStatus.
                String status = intent.getStringExtra("com.cymelin.Hussain.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error hides the refresh progress.
                        case ERROR_EXPANDING: // hide progress indicator
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // end of public void onReceive
    } // end of PlaylistManagerReceiver class

    /**
     * Brings cache entries in line with the playlist and player state on a background thread, then
     * redraws the list if anything changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Must be assigned before execute, since both callbacks dereference it.
         */
        Audio576851 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a non-null Boolean, so unboxing here does not fail.
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache entries in line with the playlist and the player state.
            boolean cacheChanged = false;

            // The local reference is used only for the null check; the loops read
            // activity.playlist directly.
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // The cache settings are read once per run, not per entry.
                boolean readCacheEnabled = CacheSettings.isAllowed();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison uses an empty item
                    // instead of the service's current one.
                    AudioItem currentAudioItem =
                        (playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    // The loop stops early once the task is cancelled.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; (i < entryCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) { continue; }
                        String audioURL = audioItem.uri;

                        boolean audioItemMatch =
                            audioItem.matches(currentAudioItem);

                        // Entries unknown to the cache are skipped for pin and status changes but
                        // can still get a playing status below.
                        if (activity.audioCacheService.containsEntry(audioURL)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(audioURL);

                            if (cacheItem.pinned) {
                                // A pinned entry is unpinned when cache reading is off or its file
                                // is gone.
                                if (!(readCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setEntryFlag(audioURL, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded, unpinned entry is pinned when readable and
                                // present, and otherwise its status drops to NONE.
                                if (readCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(audioURL, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioURL, CacheItem.Status.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.Status status = cacheItem.status;

                            // Queued entries are enqueued again when auto-download is on, as long
                            // as they can be downloaded.
                            if (queueingEnabled && (status == CacheItem.Status.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                && (!playingThisPlaylist || !audioItemMatch)) {
                                // A playing or streaming status on a track that is not the current
                                // one becomes STOPPED.
                                activity.audioCacheService.setStatus(audioURL,
                                    CacheItem.Status.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // Only the item the service plays from this list gets its live status
                        // written below.
                        if (!playingThisPlaylist) { continue; }

                        if (!audioItemMatch) { continue; }

                        // Save the playing/streaming/paused item status.
                        if (activity.audioService.isPlaying()) {
                            // A streaming player marks the entry STREAMING, otherwise PLAYING.
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(audioURL, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(audioURL, CacheItem.Status.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(audioURL, CacheItem.Status.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
                else {
                    // Without a bound service only the pin and downloaded states are checked; no
                    // playing status is changed.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; (i < entryCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) { continue; }
                        String audioURL = audioItem.uri;

                        if (activity.audioCacheService.containsEntry(audioURL)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(audioURL);

                            // A pinned entry that is readable and present is skipped; otherwise it
                            // is unpinned.
                            if (cacheItem.pinned) {
                                if (readCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setEntryFlag(audioURL, false);
                            } else {
                                // Entries that are neither pinned nor downloaded are skipped.
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (readCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(audioURL, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioURL, CacheItem.Status.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    } // end of for loop
                } // end of else block
            }

            // The Boolean result goes to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // Track info
    int appNameId = -1;
    /**
     * Set from the lightest swatch color and used as the controls background.
     */
    private int toolbarBackgroundColor;
    /**
     * The inflated info dialog view; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored into the dialog after layout; reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * These texts are package-private so the info callbacks below can write them before showing
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Last track whose info could not be read.
    volatile String lastBadHtml;

    /**
     * Mirrors the title line text; several paths compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Request code for the settings screen; onActivityResult matches on it.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;
    /**
     * -1 means no request is pending; both values are cleared together.
     */
    private int requestType = -1;
    private int requestIndex = -1;

    /**
     * These flags decide which context menu items are added and acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Colors used for the playback controls
    private int primaryColor = 0xdfffffff;
    /**
     * Used for inactive indicators.
     */
    private int secondaryColor = 0xdfffffff;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_LOADING = 3;

    // Context menu groups
    private static final int CATEGORY_RING_SOUND = 1;
    /**
     * Group ids for the context menu; the three sound categories also serve as permission request
     * codes.
     */
    private static final int CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int CATEGORY_ALARM_SOUND = 3;
    private static final int CATEGORY_SHARE_LINK = 4;
    private static final int CATEGORY_TRACK_INFO = 6;
    private static final int CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CATEGORY_DOWNLOAD_TRACK = 12;
    private static final int CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_PLAY_TRACK = 14;
    private static final int CATEGORY_RESUME_TRACK = 15;
    private static final int CATEGORY_PAUSE_TRACK = 16;
    private static final int CATEGORY_STOP_TRACK = 17;
    private static final int CATEGORY_RESET_CACHE = 18;
    private static final int CATEGORY_DELETE_FROM_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this class.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // Track to start playing once the service is connected
    private int autoPlayTrackIndex = -1;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Replaced by the manager receiver and by onServiceConnected; null until a list is built or
     * loaded.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mode settings live in a named preferences file, separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cymelin.Hussain.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, this list and the indicator, then saves it and shows
     * the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage)
    {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }

        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode sees the new value.
                editor.commit();
            }
        }

        // A null or empty message shows no toast.
        if ((alertMessage != null) && (alertMessage.length() > 0)) {
            showToast(alertMessage);
        }
    }

    /**
     * Applies the shuffle mode to this list and the service's list, redraws the indicator and
     * saves the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String alertMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reorders this list right away.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after this list was shuffled, the service list is reshuffled only when
                // its order differs; with no playlist here it is always shuffled.
                if ((playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back in getPlaylistMode.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((alertMessage != null) && (alertMessage.length() > 0)) {
            showToast(alertMessage);
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // Paused playback of this list starts the time blink as soon as the service is known.
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.State.Paused)) {
                startTimeBlink();
            }

            // Sync the service and this activity's playlist
            if ((playlist != null) && (audioService != null)) {
                // A service holding a non-empty list with the same id becomes the source: this
                // screen adopts its list object so both share one current index.
                Playlist runTimePlaylist = audioService.getPlaylist();
                if ((runTimePlaylist != null) && (runTimePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(runTimePlaylist)) {
                        // The adapter is switched to the same object below, so the rows show the
                        // service's state.
                        playlist = runTimePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runTimePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // A pending auto-play starts here when the service connects after the list was
                // shown.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1; // reset
                    playlistSyncPending = false; // reset
                } else if (playlistSyncPending) {
                    // A pending sync starts the first track.
                    playTrackAt(0);
                    playlistSyncPending = false; // reset
                }
            }

            // The indicators are redrawn once the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Service binding
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Bound once onServiceConnected runs; serviceBinding covers the time between bindService and
     * that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects and cleared on unbind or disconnect.
     */
    private boolean cacheServiceBound;

    // Toggles the current time view while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // Each tick flips visibility; with the flag starting false, the first tick hides
                // the time and the next shows it.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only while the time view is known.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Does nothing without a bound service or a seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        // A position of -1 is passed to setProgress, which clamps it to the bar's
                        // minimum.
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every second only while playing, so the loop ends once
                    // playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cached button references, looked up lazily when null.
     */
    private ImageButton play;
    private ImageButton pause;

    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Cached time views, looked up lazily by the text setters.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One toast is reused, so quick changes replace its text instead of stacking new toasts.
     */
    private Toast statusToast = null;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean configChanging;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress was requested before the refresh item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog should be filled and shown.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being loaded; null when no load is in flight.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so it can be cancelled.
     */
    InfoTask currentTask;

    /**
     * True when the list is built by the manager and cached to a file.
     */
    private boolean playlistExpandable;
    private boolean playlistSyncPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is made current, then this screen's own cache file is loaded
            // for merging.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio576851_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending load is dropped when the cache service disconnects.
            pendingLoad = null;
        }
    };

    private PendingLoad pendingLoad;

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is saved; an unknown saved name makes valueOf
            // throw.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // valueOf never returns null, so this fallback is reached only when getPrefs returns null.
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

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is saved; an unknown saved name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when getPrefs returns null; the list, then the service, then OFF are used
        // in that order.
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

    private void savePlaylistPosition()
    {
        if (layoutManager == null) { return; }
        // NO_POSITION means no row is fully visible, so the top is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Example: a list scrolled so that only part of a row is visible gives NO_POSITION, and 0
        // is stored.
        if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // The player state is stored by name along with the current track index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Written synchronously, so a following refreshPlaylistView reads the new index.
                editor.commit();
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message == null) || (message.length() == 0)) { return; }
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Updates the shuffle indicator, if present.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.cymelin.Hussain.R.id.indicator_shuffle);

        // Without the indicator in the layout nothing is drawn.
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle keeps the current icon and only tints it with the primary color.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator, if present.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(com.cymelin.Hussain.R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF and unlisted modes use the plain icon in the secondary color; ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both ending in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this,
                        com.cymelin.Hussain.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(com.cymelin.Hussain.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String time)
    {
        // Looked up lazily and kept afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.cymelin.Hussain.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.cymelin.Hussain.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String title)
    {
        // statusText is updated even when the view is missing, so it still reflects the last title
        // requested.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.cymelin.Hussain.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking the current time view and leaves it visible.
     */
    private void stopTimeBlink()
    {
        // Needs the current time view to be cached already, which setCurrentTimeText does on first
        // use.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE); // in case hidden
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startTimeBlink()
    {
        // The blinking runs until stopTimeBlink stops it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Starts false, so the blink's first tick hides the time.
     */
    private boolean timeBlinkVisible = false;

/**
 * Lightweight callback that shows the track info dialog once track info is available.
 */
static final class TrackInfoCallback implements InfoCallback {

	/**
	 * The activity whose fields are filled and whose dialogs are shown.
	 */
	final Audio576851 owner;
	final AudioItem item;

	TrackInfoCallback(Audio576851 audio576851, AudioItem item) {
		owner = audio576851;
		this.item = item;
	}

	/**
	 * Fills the dialog texts from the TrackInfo, or blanks artist, album and year when it is null,
	 * then shows the info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog is removed before the track-info dialog is shown, so both are never up together.
		owner.removeDialog(DIALOG_LOADING);
		// The task reference and pending item are cleared, since the load has finished.
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// No stream metadata section is shown on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog so onPrepareDialog fills the views.
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Lightweight fallback that shows the track info dialog without extra track details.
 */
static final class TrackInfoFallback implements Runnable {

	final Audio576851 owner;
	final AudioItem item;

	TrackInfoFallback(Audio576851 audio576851, AudioItem item) {
		owner = audio576851;
		this.item = item;
	}

	/**
	 * Shows title and description only, clearing every other section, after removing the loading
	 * dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(DIALOG_LOADING);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}
}
