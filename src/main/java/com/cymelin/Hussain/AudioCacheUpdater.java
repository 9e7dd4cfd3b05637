package com.cymelin.Hussain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a download that finished after its screen's cache file stopped being current: the entry
 * KEY of AUDIO_CACHE_FILENAME (the registered map, else the file) becomes pinned and DOWNLOADED
 * with the path PATH, and the file is saved. The answer carries the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it enters the foreground at
 * once.
 */
public class AudioCacheUpdater extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The same prompt foreground call as in AudioCacheSaver.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this,"audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sdcard)
				.build());
		String filename = intent.getStringExtra("com.cymelin.Hussain.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cymelin.Hussain.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			// With no registered map the file is read. A missing file throws
			// FileNotFoundException, an IOException, so the result is ERROR.
			if (map==null) map = AudioCacheLoader.read(this, filename);
			// Each setter creates the entry if absent. On a registered map with a statusListener,
			// the flag and status changes are each reported.
			map.setFlag(key,true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.setPath(key, intent.getStringExtra("com.cymelin.Hussain.extra.PATH"));
			// A map read from the file here is written back but not registered.
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cymelin.Hussain.AudioCacheUpdater.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras return, so receivers get KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
