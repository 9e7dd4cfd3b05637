package com.cymelin.Hussain;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a local file path or an http(s) URL. On failure
 * the callback gets infoNotFound(uri) and then onTrackInfo(null).
 */
public class UriInfoTask extends InfoTask<String> {

	private String uri;

	UriInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... uris) {
		// The URI is kept so onPostExecute can report it when reading fails.
		uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// The overload with a header map is the one that takes network URLs; the other one
				// takes a local path.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released after success as well as after failure.
			release(retriever);
		}
	}

	static TrackInfo tags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// Each tag is null when the file does not have it.
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// the retriever is gone either way
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) callback.infoNotFound(uri);
		callback.onTrackInfo((TrackInfo) result);
	}
}
