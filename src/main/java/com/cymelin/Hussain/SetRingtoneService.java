/*
 * Handles one request at a time on the IntentService worker thread. The sound type picks the
 * folder, the media store flag and the name used in the message. Copying, registering and setting
 * the default end in a single boolean, which chooses both the broadcast and the toast.
 */
package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies the bundled file (or
 * downloads the remote one) into the public Ringtones, Notifications or Alarms folder, adds it to
 * the media store with the matching flag and sets it as the default. The screens have already
 * checked the permissions, the storage and that the track is no live stream. Answers with the
 * local broadcast RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The first three keys are intent extras: the track as a Parcelable, its asset folder and the
	 * RingtoneManager type.
	 */
	static final String AUDIO_ITEM = "com.cymelin.Hussain.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.cymelin.Hussain.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.cymelin.Hussain.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.cymelin.Hussain.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.cymelin.Hussain.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type counts as a ringtone. Any value other than notification or alarm keeps
		// the ringtone folder and flag, but it is still passed to setActualDefaultRingtoneUri.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		int soundName = R.string.ringtone;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			soundName = R.string.notification_sound;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			soundName = R.string.alarm_sound;
		}
		boolean set;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The file is named after the last segment of the uri, so 'tones/bell.mp3' becomes
			// 'bell.mp3'. An existing file with that name is overwritten.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			InputStream in;
			// Local tracks are assets, for example folder 'Main' and uri 'bell.mp3' open
			// 'Main/bell.mp3'. With a null or empty folder the uri is opened as it stands.
			if (item.isRemote()) {
				in = new URL(item.uri).openStream();
			} else {
				in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			}
			copy(in, file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null insert becomes an IOException, so it ends in ERROR like a failed copy.
			if (sound == null) throw new IOException("not added to the media store: " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			set = true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			set = false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
		final String message = getString(set ? R.string.ringtone_set : R.string.ringtone_not_set, getString(soundName));
		// This runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The outer finally closes the input even when the output file cannot be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
