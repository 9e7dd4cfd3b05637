package com.cymelin.Hussain;

import android.os.Environment;

/**
 * Whether the audio cache may be used. The cache folder lives on external storage (see
 * AudioCacheMap.getDirectory), so both answers follow the state of that storage.
 */
public class CacheSettings {

	// the cache may be read, written and saved
	public static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// queued entries may be downloaded now
	public static boolean isAutoDownloadEnabled() {
		// Downloads follow the same storage check; there is no separate setting.
		return isAllowed();
	}
}
