/*
 * Plays the tracks of the service's current Playlist with one lazily built MediaPlayer that is
 * reset between tracks and released in onDestroy. onStartCommand maps each action to play, pause,
 * stop or a playlist step. A PLAY naming a list that is not loaded, or that was marked out of
 * date, first fires the request's load PendingIntent and parks the track index until a manager
 * calls onPlaylistLoaded. Every state change goes through setState, which copies the state into
 * the playlist, broadcasts it and moves the service into or out of the foreground. The static
 * instance, set in onCreate and cleared in onDestroy, lets the static hooks reach the running
 * service.
 */
package com.cymelin.Hussain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background for the screens that bind to it. The screens
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and follow it through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Mixed-case names travel in STATE_CHANGED broadcasts and are read back with valueOf. */
	public enum State {
		/**
		 * Lasts from prepareAsync until onPrepared or onError; setState leaves the foreground
		 * state alone during it.
		 */
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.cymelin.Hussain.audio.action.";
	private static final String BROADCAST_PREFIX = "com.cymelin.Hussain.broadcast.";
	private static final String EXTRA_PREFIX = "com.cymelin.Hussain.extra.";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Shared by startForeground and stopForeground, so the notification is replaced rather than
	 * stacked.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static AudioService instance;

	/** Where the next track starts, in ms. */
	public int startIndex;

	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * When true, onPrepared seeks to resumePosition instead of startIndex.
	 */
	private boolean resumePlayback;
	/**
	 * Saved by stop() from getPosition(), so it is -1 when stopping during Preparing and
	 * onPrepared then skips the seek.
	 */
	private int resumePosition;
	/** The manager expanded the service's list again; a PLAY naming it reloads it first. */
	private boolean playlistOutOfDate;
	/**
	 * The list and track a PLAY waits for; cleared once onPlaylistLoaded delivers that list or the
	 * load intent is cancelled.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// Without both an id and a load intent the index is played on whatever list is held.
			// Example: list "a" is held and PLAY names "b", so "b" is loaded first and played from
			// onPlaylistLoaded.
			if (playlistId != null && loadIntent != null
					&& (playlistOutOfDate || playlist == null || !playlistId.equals(playlist.id))) {
				// play once the manager has loaded the list and called onPlaylistLoaded
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Cleared so a later load of that list does not start playback unasked.
					pendingPlaylistId = null;
					broadcastError(e.toString());
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// The playlist picks the new index; play() then restarts, or resumes if that track is
			// the paused one.
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		// A killed service is not restarted; the null check above still covers a null intent.
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	State getState() {
		return state;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	/** The current track comes over the network rather than from the assets. */
	boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	boolean hasTrack() {
		return state == State.Playing || state == State.Paused;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Copies the current state into the new list and clears the out-of-date mark, since this is
	 * the fresh copy.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) playlist.playerState = state;
		playlistOutOfDate = false;
	}

	void setResumePlayback(boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The broadcast carries the requested position, not one read back from the player.
	 */
	void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
			Intent intent = createBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			send(intent);
		}
	}

	int getDuration() {
		// Gives -1 while Preparing or Stopped, as the player holds no prepared track then.
		return hasTrack() ? player.getDuration() : -1;
	}

	int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	Playlist.RepeatMode getRepeatMode() {
		if (playlist != null) return playlist.repeatMode;
		// Without a list, the modes come from the screens' saved preferences.
		return Playlist.RepeatMode.valueOf(getPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	Playlist.ShuffleMode getShuffleMode() {
		if (playlist != null) return playlist.shuffleMode;
		return Playlist.ShuffleMode.valueOf(getPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.cymelin.Hussain.AudioActivity", MODE_PRIVATE);
	}

	/** Called by a playlist manager on its worker thread after a LOAD. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper so the service's fields are only touched on the main thread;
		// if the service has gone meanwhile, nothing happens.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null) return;
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				} else if (loaded.isSamePlaylist(service.playlist)) {
					// the new copy keeps the track that is playing
					loaded.setCurrentIndex(loaded.indexOf(service.currentItem));
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/** Called by a playlist manager on its worker thread after an EXPAND. */
	static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only marks the list; the next PLAY naming it reloads through the manager.
				if (service != null && expanded.isSamePlaylist(service.playlist)) service.playlistOutOfDate = true;
			}
		});
	}

	/** Plays the track at index of the service's list; resumes it when it is the paused one. */
	private void play(int index) {
		if (playlist == null) return;
		// A missing or out-of-range index, such as the -1 default of TRACK_INDEX, plays the first
		// track.
		if (!playlist.isValidIndex(index)) index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		playlist.setCurrentIndex(index);
		// Resuming the paused track skips the reset, so playback continues from where it paused.
		if (state == State.Paused && item.matches(currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// Reset puts the player back to its idle state, which setDataSource needs whatever the
		// previous track left.
		player.reset();
		currentItem = item;
		// Sent before preparation, so the screens show the new track even if it then fails.
		send(createBroadcast("TRACK_CHANGED"));
		Intent intent = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(intent);
		try {
			if (item.isRemote()) {
				player.setDataSource(item.uri);
			} else {
				String folder = playlist.folder;
				// Asset paths are relative to the list's folder when one is set: folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			// Set before prepareAsync so Preparing is broadcast before onPrepared or onError can
			// report a later state.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.toString());
		}
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		if (state != State.Stopped) {
			resumePosition = getPosition();
			player.reset();
			currentItem = null;
			setState(State.Stopped);
		}
		// Runs even when already stopped, so a STOP always ends the service.
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Example: resumePlayback true with resumePosition 42000 seeks to 42 s; with a startIndex
		// of 0 the track starts from its beginning.
		int start = resumePlayback ? resumePosition : startIndex;
		if (start > 0) mediaPlayer.seekTo(start);
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Reaching -1 after an automatic advance means the list has ended, and stop() then also
		// ends the service.
		if (playlist != null) playlist.next(Playlist.AdvanceType.AUTOMATIC);
		if (playlist == null || playlist.getCurrentIndex() == -1) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		return true;
	}

	private void fail(String message) {
		player.reset();
		currentItem = null;
		setState(State.Stopped);
		// after the stop, which clears the screens' track title, so the message stays shown
		broadcastError(message);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		Intent intent = createBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		send(intent);
		// Playing enters the foreground with the notification; Paused leaves the foreground but
		// keeps the notification; Stopped removes it.
		if (newState == State.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != State.Preparing) {
			stopForeground(newState == State.Stopped);
		}
	}

	private android.app.Notification buildNotification() {
		// Creating a channel that already exists changes nothing, so this is repeated on each
		// build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.now_playing),
					NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.now_playing))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		// Tapping the notification opens the list's owner screen, marked with fromNotification;
		// without an owner the notification does nothing when tapped.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastError(String message) {
		Intent intent = createBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}

	private Intent createBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
