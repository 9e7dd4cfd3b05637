package com.cymelin.Hussain;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports each step with a local
 * broadcast that carries all the request's extras. A CANCEL request is noted as soon as it
 * arrives: a queued or running download of that uri requested before it stops.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.cymelin.Hussain.FileDownloader.action.CANCEL";

	// uri -> time of its last cancel request
	private final Map<String,Long> cancelled = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each request arrives, before the queue reaches it, so a
		// download already running sees the cancel at its next read.
		if (CANCEL.equals(intent.getAction()))
			cancelled.put(intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI"), intent.getLongExtra("com.cymelin.Hussain.extra.TIMESTAMP",0L));
		// The cancel request is queued as well, so the service stops only after its last request.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel did its work in onStartCommand.
		if (CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
		long timestamp = intent.getLongExtra("com.cymelin.Hussain.extra.TIMESTAMP",0L);
		File file = new File(intent.getStringExtra("com.cymelin.Hussain.extra.TO_PATH"));
		// A cancel sent while this request waited in the queue stops it before any connection is
		// made.
		if (isCancelled(fromUri,timestamp)) {
			send(reply(intent,"CANCELLED"));
			return;
		}
		send(reply(intent,"DOWNLOADING"));
		// Success is assumed; it is replaced by CANCELLED or ERROR below.
		Intent result = reply(intent,"DOWNLOADED");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.cymelin.Hussain.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode()+" "+connection.getResponseMessage()+": "+fromUri);
			// Parameters are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing type
			// becomes the text "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cymelin.Hussain.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable!=null && unacceptable.contains(type))
				throw new IOException("Unacceptable type "+type+": "+fromUri);
			// A file left by an earlier, unfinished download is overwritten.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long count = 0;
				long reported = 0;
				for (int n; (n = in.read(buffer))!=-1; ) {
					if (isCancelled(fromUri,timestamp)) {
						result = reply(intent,"CANCELLED");
						break;
					}
					out.write(buffer,0,n);
					count += n;
					// Progress goes out with the first bytes, then at most twice a second.
					if (reported==0 || SystemClock.uptimeMillis()-reported>=500) {
						reported = SystemClock.uptimeMillis();
						Intent progress = reply(intent,"PROGRESS");
						progress.putExtra("com.cymelin.Hussain.extra.PROGRESS_BYTES",count);
						// getContentLength gives -1 when the server sends no length.
						progress.putExtra("com.cymelin.Hussain.extra.TOTAL_BYTES",(long) connection.getContentLength());
						send(progress);
					}
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			result = reply(intent,"ERROR");
			result.putExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE",e.getMessage());
		}
		// Any file at the path is removed unless the download finished.
		if (!result.getAction().endsWith("DOWNLOADED")) file.delete();
		send(result);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelled.get(fromUri);
		// Only cancels stamped at or after the request count. Example: a cancel stamped 1000 stops
		// requests stamped 1000 or earlier, not one stamped 1001.
		return cancelTime!=null && cancelTime>=timestamp;
	}

	private Intent reply(Intent request, String result) {
		// Every action ends with the result word, which the endsWith check after the download
		// relies on.
		Intent broadcast = new Intent("com.cymelin.Hussain.FileDownloader.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go along, so receivers can tell which download the broadcast is
		// about.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
