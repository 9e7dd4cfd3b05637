package com.cymelin.Hussain;

import android.net.Uri;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per remote uri. Every change of an entry's status, flag or size
 * is reported to statusListener. The maps are only changed on the main thread; AudioCacheLoader
 * fills a new one before it hands it over.
 */
public class AudioCacheMap {

	/**
	 * Shared map with no listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	final Map<String,CacheItem> items = new HashMap<>();
	MapListener listener;
	PlaybackMonitor.Listener statusListener;

	public AudioCacheMap(MapListener listener) {
		this.listener = listener;
	}

	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public CacheItem get(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gives CacheItem.empty() and is not added, so isCached and getStatus work
		// for any uri.
		return item!=null ? item : CacheItem.empty();
	}

	public boolean isCached(String uri) {
		return get(uri).pinned;
	}

	/**
	 * The cached file of an entry when given its uri; otherwise the given path itself when absolute,
	 * or else that name in the cache folder.
	 */
	public String getPath(String path) {
		// An entry's fileName may still be null.
		if (items.containsKey(path)) return items.get(path).fileName;
		if (path.startsWith("/")) return path;
		return getDirectory()+"/"+path;
	}

	public void setPath(String uri, String path) {
		add(uri).fileName = path;
	}

	// a file in the cache folder named after the uri's last segment, prefixed by the uri's hash
	public String createPath(String uri) {
		// The hash prefix keeps same-named files from different uris apart. toHexString is
		// unsigned, e.g. hashCode -1 gives "ffffffff_song.mp3".
		return getDirectory()+"/"+Integer.toHexString(uri.hashCode())+"_"+Uri.parse(uri).getLastPathSegment();
	}

	/**
	 * The cache folder, shared by all maps: the app's own folder on external storage, which
	 * CacheSettings.isAllowed checks.
	 */
	public static String getDirectory() {
		return Environment.getExternalStorageDirectory()+"/Android/data/com.cymelin.Hussain/files/audio";
	}

	public void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = add(uri);
		// statusListener hears only real changes. Setting the same value again reports nothing.
		if (item.status!=status) {
			item.status = status;
			if (statusListener!=null) statusListener.onStatusChanged(uri,status);
		}
	}

	public CacheItem.Status getStatus(String uri) {
		return get(uri).status;
	}

	public void setFlag(String uri, boolean pinned) {
		CacheItem item = add(uri);
		if (item.pinned!=pinned) {
			item.pinned = pinned;
			// A flag change is reported with the entry's unchanged status.
			if (statusListener!=null) statusListener.onStatusChanged(uri,item.status);
		}
	}

	public void setSize(String uri, int size) {
		CacheItem item = add(uri);
		if (item.size!=size) {
			item.size = size;
			if (statusListener!=null) statusListener.onStatusChanged(uri,item.status);
		}
	}

	// the other map's entries replace those of the same uri
	public void merge(AudioCacheMap other) {
		// No listener is told. The map then holds the same CacheItem objects as other, not copies.
		items.putAll(other.items);
	}

	/**
	 * Every setter creates the entry on first use, even when the value it sets equals the default.
	 */
	private CacheItem add(String uri) {
		CacheItem item = items.get(uri);
		if (item==null) {
			item = new CacheItem();
			items.put(uri,item);
		}
		return item;
	}

	public interface MapListener {
		void onFileDeleted(String uri, String path, boolean success);
	}
}
