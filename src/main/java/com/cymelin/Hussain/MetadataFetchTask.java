package com.cymelin.Hussain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its server's /7.html page, whose body text is one
 * line of seven comma separated fields: current listeners, status, peak listeners, maximum
 * listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 * On failure the callback gets infoNotFound(uri) and then the empty result.
 */
public class MetadataFetchTask extends InfoTask<String> {

	private String uri;

	MetadataFetchTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... uris) {
		// Kept so that onPostExecute can name the uri in infoNotFound.
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			// Same scheme, host and port as the stream; a port of -1, for a uri without one, makes
			// URL use the default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// The server sends the stream itself, not the page, to clients that are no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			// Bad urls, network errors and numbers that do not parse all end as infoNotFound.
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	/** The result, or null when the text is not the seven fields; a bad number throws. */
	private static LoadResult parse(String html) {
		// Tags are stripped before splitting, and the limit 7 keeps commas in the title. Example:
		// "5,1,9,100,4,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return null;
		LoadResult result = new LoadResult();
		result.currentListeners = Integer.parseInt(fields[0].trim());
		result.status = Integer.parseInt(fields[1].trim());
		result.peakListeners = Integer.parseInt(fields[2].trim());
		result.maxListeners = Integer.parseInt(fields[3].trim());
		result.uniqueListeners = Integer.parseInt(fields[4].trim());
		result.bitrate = Integer.parseInt(fields[5].trim());
		result.songTitle = fields[6].trim();
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			callback.onComplete((LoadResult) result);
		} else {
			callback.infoNotFound(uri);
			callback.onComplete(LoadResult.empty());
		}
	}
}
