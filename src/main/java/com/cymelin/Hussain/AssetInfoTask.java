package com.cymelin.Hussain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. The descriptor is closed when done. On failure the callback
 * gets infoNotFound(null) (no uri is known) and then onTrackInfo(null).
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	AssetInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return UriInfoTask.tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			UriInfoTask.release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// nothing more to read from it
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) callback.infoNotFound(null);
		// Runs for success and failure alike, so the callback always gets this final call.
		callback.onTrackInfo((TrackInfo) result);
	}
}
