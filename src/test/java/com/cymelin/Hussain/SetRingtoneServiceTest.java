/*
 * Tests SetRingtoneService under Robolectric. Each test sends it one request through setSound,
 * then checks the copied file, the media row the resolver recorded, the system sound setting, the
 * local broadcasts collected in answers and the latest toast. setSound has to finish before any
 * assertion, because the broadcasts reach the receiver only when the main looper is idled.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric's fake media store acts like Android 10+ for new apps and refuses the file path
	 * an app for SDK 27 gives; without it the resolver only records the insert.
	 */
	@BeforeClass
	public static void withoutFakeMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreFakeMediaStore() {
		// Clearing the property after the class keeps it from reaching other test classes run
		// later in the same JVM.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}
	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty list,
	 * filled in the order the actions arrive.
	 */
	private final List<String> answers = new ArrayList<String>();

	private void setSound(String uri, int type) {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// The receiver is registered before the service runs so that it catches the broadcast sent
		// while the request is handled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Track one", null, "audio"))
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio576850")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// Calling onHandleIntent directly does the work on the test thread, so its results are in
		// place when this returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through a handler on the main looper; without idling it,
		// answers would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copiesTheAssetAndMakesItTheDefaultNotificationSound() throws Exception {
		setSound("track1.wav", RingtoneManager.TYPE_NOTIFICATION);

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
		// Equal lengths of the asset and the file show that the whole asset was copied.
		assertEquals(app.getAssets().openFd("Audio576850/track1.wav").getLength(), file.length());
		// Taking the first recorded insert expects the service to have inserted its media row
		// first.
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The expected value is the audio content URI of the inserted row, which ends in id 1.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
				Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		// The list must hold exactly one RINGTONE_SET and no ERROR.
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), answers);
		assertEquals("The notification sound is set.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingAssetAnswersErrorAndKeepsTheRingtone() {
		setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

		// Null means the ringtone setting stayed unset after the failed copy.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(Arrays.asList(SetRingtoneService.ERROR), answers);
		assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
	}
}
