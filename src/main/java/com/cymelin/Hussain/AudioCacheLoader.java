package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Reads the cache index FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name and answers with a broadcast carrying the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
		String result = "LOADED";
		try {
			// A map is registered only when the whole file parses. On failure only the broadcast
			// suffix differs.
			AudioCacheService.registerMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			// openFileInput throws this when no index has been saved yet. It is reported apart
			// from ERROR, e.g. "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cymelin.Hussain.AudioCacheLoader.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, so receivers get FILENAME and MERGE_AND_DELETE
		// again.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A map of the entries in the file written by AudioCacheSaver.write.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
			// readLine drops line breaks. JSON needs none between tokens, and any inside strings
			// are escaped.
			for (String line; (line = reader.readLine())!=null; ) text.append(line);
		}
		JSONObject entries = new JSONObject(text.toString());
		// Entries go straight into items, so no listener is called while the map is filled.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = entries.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject entry = entries.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.pinned = entry.getBoolean("pinned");
			// AudioCacheSaver's put of a null fileName removes the key, so a missing key reads
			// back as null here.
			item.fileName = entry.optString("fileName",null);
			item.size = entry.getInt("size");
			// The stored text must be a CacheItem.Status name, as written by status.name().
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			map.items.put(uri,item);
		}
		return map;
	}
}
