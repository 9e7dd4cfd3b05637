package com.cymelin.Hussain;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files,
 * answers with a broadcast and stops. Started with startForegroundService, so it enters the
 * foreground at once.
 */
public class AudioCacheSaver extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon, or the
		// system stops the app.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this,"audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sdcard)
				.build());
		String filename = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
		String result = "SAVED";
		try {
			write(this, filename, AudioCacheService.getMap(filename));
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cymelin.Hussain.AudioCacheSaver.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME goes back, unlike the loader and updater, which copy all extras.
		broadcast.putExtra("com.cymelin.Hussain.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Stops only if no later start request has arrived since this one.
		stopSelf(startId);
		// Not restarted after being killed, so the answer broadcast is never repeated.
		return START_NOT_STICKY;
	}

	/**
	 * Writes the entries as one JSON object: uri -> {pinned, fileName, size, status}.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		JSONObject entries = new JSONObject();
		for (Map.Entry<String,CacheItem> entry : map.items.entrySet()) {
			CacheItem item = entry.getValue();
			entries.put(entry.getKey(), new JSONObject()
					.put("pinned", item.pinned)
					.put("fileName", item.fileName)
					.put("size", item.size)
					.put("status", item.status.name()));
		}
		// MODE_PRIVATE replaces the whole file, so entries removed from the map disappear from it.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(entries.toString().getBytes("UTF-8"));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
