/*
 * Base for the per-screen tests. open starts LocalServer and Host, sets up the screen() activity,
 * settles, and lays the window out at 480 by 1600 so the list rows have view holders. close stops
 * the server and clears two static fields. The helpers act the way a user would (row taps, clicks,
 * menu and context items) and then settle the Host, so service starts, binds and broadcasts finish
 * before any assertion. The player is always read through host.service, the same instance the Host
 * binds and starts. Rows are picked by the fixed positions that every screen's track arrays share.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every screen does, run through the real screen, its playlist manager and the player,
 * cache and ringtone services. Each screen's test names its class; where a screen behaves
 * differently by design, its test overrides the job.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	// context menu groups of the screens
	static final int RINGTONE = 1;
	/**
	 * Used as the group id of the context menu item; setAsSound also passes it as the permission
	 * request code.
	 */
	static final int NOTIFICATION = 2;
	static final int ALARM = 3;
	static final int SHARE = 4;
	static final int TRACK_INFO = 6;

	// rows of every screen's track arrays
	static final int FIRST_TONE = 0;
	static final int SECOND_TONE = 1;
	static final int THIRD_TONE = 2;
	/**
	 * Row 3 has no constant here; row 4 is the stream served on LocalServer's port.
	 */
	static final int LIVE_STREAM = 4;

	LocalServer server;
	Host host;
	/**
	 * Every field is set anew in open for each test; tests that rebuild the screen reassign
	 * controller and activity.
	 */
	ActivityController<? extends Activity> controller;
	Activity activity;

	/**
	 * The screen each subclass tests; its simple name also builds the title's string key.
	 */
	abstract Class<? extends Activity> screen();

	/** Robolectric's fake media store refuses the file path that an app for SDK 27 gives. */
	@BeforeClass
	public static void withoutFakeMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreFakeMediaStore() {
		// Cleared after the class, so later test classes get the default again.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	@Before
	public void open() throws Exception {
		// Storage is mounted by default; aSoundIsNotSetWithoutExternalStorage unmounts it for its
		// own run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Started before the screen, so any request to port 8765 made while the screen opens finds
		// it.
		server = new LocalServer();
		// The Host registers its bind answers before the screen exists, so the screen's
		// bindService calls already have a service to reach.
		host = new Host();
		controller = Robolectric.buildActivity(screen()).setup();
		activity = controller.get();
		// Lets the opening work, playlist loads and service binds run out before layout and the
		// tests' checks.
		host.settle();
		layout();
	}

	@After
	public void close() {
		// Frees port 8765 for the next test's LocalServer, which waits for the port if it is still
		// held.
		server.close();
		// static fields outlast a test in Robolectric's class loader
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The next test then starts with a new broadcast manager and no receivers left from this
		// one, and with cacheMaps back at null.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	String string(String name) {
		// Looked up by name at run time, because some keys are built from strings, such as the
		// screen's title key.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	void layout() {
		View root = activity.getWindow().getDecorView();
		// Measured and laid out with exact sizes; findViewHolderForAdapterPosition only returns
		// holders for rows that are laid out.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	View row(int position) {
		layout();
		// Lays out again in case the list changed since open; a position with no laid-out holder
		// returns null, and .itemView then throws.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	void click(int viewId) {
		activity.findViewById(viewId).performClick();
		// Each action is followed by settle, so any service start it caused has run before the
		// caller asserts.
		host.settle();
	}

	void menu(int itemId) {
		activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId));
		host.settle();
	}

	void contextItem(int group, int position) {
		// The row position goes in as the item id and the context group as its group id; these are
		// the two values this helper gives onContextItemSelected.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	AudioService player() {
		// The same instance the Host hands to bindService and to every started command.
		return host.service(AudioService.class);
	}

	String playing() {
		// Throws if nothing is current, so call it only after a track has started.
		return player().getCurrentItem().title;
	}

	String shown(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String preference(String key) {
		// Every screen's modes are read from the one preferences file named after AudioActivity;
		// the values are mode names such as "SHUFFLE".
		return activity.getSharedPreferences("com.cymelin.Hussain.AudioActivity", Activity.MODE_PRIVATE).getString(key, null);
	}

	/** The text the dialog shows in the view with this id. */
	static String dialogText(Dialog dialog, int viewId) {
		View view = dialog.findViewById(viewId);
		// A view that is missing or not visible reads as null, which is how a hidden stream
		// section shows up in trackInfoOfADownStreamShowsTheTitleOnly.
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** Asks for the track info of a row and waits for the info dialog. */
	Dialog trackInfo(int position) {
		contextItem(TRACK_INFO, position);
		// Uses await instead of settle, because the info dialog needs work on worker threads; this
		// gives up after the Host's ten-second limit.
		host.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Every bundled file that the screen hands to the tag reader reads as this one source. */
	static DataSource assets() {
		// Every file descriptor, at any offset, maps to the one key "asset", so a single
		// registered source answers for all of them.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		return DataSource.toDataSource("asset");
	}

	Intent lastStartedActivity() {
		// Takes the next started activity off the queue; a second call returns the one after it,
		// or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensWithTitleRowsAndControls() {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// For a screen class named Audio576851 the key is Audio576851_activity_title.
		assertEquals(string(screen().getSimpleName() + "_activity_title"), toolbar.getTitle().toString());
		assertEquals("First tone", rowTitle(FIRST_TONE));
		assertEquals("Live stream", rowTitle(LIVE_STREAM));
		assertEquals(string("no_track"), shown(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Before any tap, either the player has no playlist yet or it is stopped.
		assertTrue(player().getPlaylist() == null || player().isStopped());
	}

	@Test
	public void aLaunchWithAnAutoPlayTrackPlaysIt() {
		controller.pause().stop().destroy();
		// A new screen launched with AutoPlayTrack set to row 2; the first one is torn down first,
		// so only this one runs.
		controller = Robolectric.buildActivity(screen(), new Intent(activity, screen()).putExtra("AutoPlayTrack", THIRD_TONE)).setup();
		activity = controller.get();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Third tone", playing());

		// a turn of the screen does not start the track again
		click(R.id.pause);
		// The recreated screen gets the same launch intent, AutoPlayTrack included, so the paused
		// state afterwards shows the extra was not acted on a second time.
		controller.recreate();
		host.settle();
		assertTrue(player().isPaused());
	}

	@Test
	public void tappingARowPlaysIt() {
		row(SECOND_TONE).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Second tone", playing());
		assertEquals("Second tone", shown(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		row(FIRST_TONE).performClick();
		host.settle();
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals("First tone", playing());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		row(SECOND_TONE).performClick();
		host.settle();
		click(R.id.next);
		assertEquals("Third tone", playing());
		click(R.id.prev);
		// From the third track, two steps back pass the second and reach the first.
		click(R.id.prev);
		assertEquals("First tone", playing());
		assertTrue(player().isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer() {
		row(FIRST_TONE).performClick();
		host.settle();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true makes this count as a drag. 1500 ms falls within a 3000 ms track, and the
		// clock shows whole seconds, so 1500 reads as "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, player().getPosition());
		assertEquals("0:01", shown(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuStopsThePlayer() {
		row(FIRST_TONE).performClick();
		host.settle();
		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After a stop, the play button is back and the clock reads from position 0.
		assertEquals("0:00", shown(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatIndicatorsSwitchModesWithAToast() {
		click(R.id.indicator_shuffle);
		assertEquals(string("audio_shuffle_is_on"), toast());
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		// Each tap moves the repeat mode on: the first gives one track, the second all tracks. The
		// preference stores the mode's name.
		click(R.id.indicator_repeat);
		assertEquals(string("repeating_current_song"), toast());
		click(R.id.indicator_repeat);
		assertEquals(string("repeating_all_songs"), toast());
		assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() {
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() {
		// Nothing has been tapped since open, so there is no current track.
		menu(R.id.goto_current_track);
		assertEquals(string("no_current_track"), toast());
	}

	@Test
	public void trackInfoShowsTheStreamDetails() {
		Dialog dialog = trackInfo(LIVE_STREAM);
		// LocalServer's STATUS_LINE ends with "Local Tone Hour" as the title, and its sixth field,
		// 128, is the bitrate.
		assertTrue(dialogText(dialog, R.id.title_text).contains("Local Tone Hour"));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).contains(string("metadata_status_online")));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("128"));
	}

	@Test
	public void trackInfoOfADownStreamShowsTheTitleOnly() {
		// /7.html now answers 404, so the dialog falls back to the row's own title and hides its
		// stream section.
		server.streamDown = true;
		Dialog dialog = trackInfo(LIVE_STREAM);
		assertEquals("Live stream", dialogText(dialog, R.id.title_text));
		assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
	}

	/** The user's answer on the system screen that lets the app change settings. */
	void allowWritingSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED stands for
		// the user saying no.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Asks for the sound through the screen's permission flow and grants each step. */
	void setAsSound(int group, int position) {
		// Refused at first, so the screen has to go through its ask dialog and the system settings
		// screen.
		allowWritingSettings(false);
		contextItem(group, position);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotNull(ask);
		((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = lastStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWritingSettings(true);
		// Allowed first, then the result is delivered as if the user came back from that screen.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The context group doubles as the request code, as the screens expect for this flow.
		activity.onRequestPermissionsResult(group, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		host.settle();
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
		setAsSound(RINGTONE, FIRST_TONE);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		setAsSound(NOTIFICATION, SECOND_TONE);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		setAsSound(ALARM, THIRD_TONE);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() {
		setAsSound(ALARM, LIVE_STREAM);
		// The message names the kind of sound that could not be set, here the alarm.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, string("alarm_sound")), toast());
	}

	@Test
	public void aSoundIsNotSetWithoutExternalStorage() {
		// Unmounted before the flow starts, so the screen meets it when it goes to set the sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		setAsSound(NOTIFICATION, FIRST_TONE);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, string("notification_sound")), toast());
		// The refusal leaves no default notification sound behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesATrackFromTheContextMenu() {
		contextItem(SHARE, THIRD_TONE);
		Intent send = lastStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Third tone"));
	}

	@Test
	public void toolbarShareTellsWhatIsPlaying() {
		row(SECOND_TONE).performClick();
		host.settle();
		menu(R.id.share);
		Intent send = lastStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Second tone"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharingARowThatIsNotThereSaysSo() {
		// Position 99 is past the last row of the shown lists, so the screen toasts and starts
		// nothing.
		contextItem(SHARE, 99);
		assertEquals(string("error_could_not_get_selected_item"), toast());
		// The same as asserting that no activity was started.
		assertFalse(lastStartedActivity() != null);
	}
}
