/*
 * Runs the metadata fetch task against a throwaway HttpServer on a free loopback port, whose
 * /7.html reply each test sets through the code and page fields. The callback turns every call it
 * gets into one line of text, so a test compares the full sequence of callbacks. Because the
 * executor override runs the task's background work on the test thread, idling the main looper
 * then delivers its result, and fetch returns only after the task has finished.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

	private HttpServer server;
	/**
	 * The status and body the handler sends; both are read at request time, so a test sets them
	 * before each fetch.
	 */
	private int code;
	private String page;
	private final List<String> calls = new ArrayList<String>();
	private final InfoCallback callback = new InfoCallback() {
		@Override
		public void onComplete(LoadResult r) {
			// An empty result is recognised by identity with LoadResult.empty(); otherwise the
			// seven fields are joined with spaces, so "12,1,40,100,9,128,Artist - Song, Live"
			// becomes "12 1 40 100 9 128 Artist - Song, Live", and the title keeps its own comma.
			calls.add(r == LoadResult.empty() ? "empty" : r.currentListeners + " " + r.status + " " + r.peakListeners + " "
					+ r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getSongTitle());
		}

		@Override
		public void infoNotFound(String uri) {
			calls.add("not found " + uri);
		}

		@Override
		public void onCancelled() {
			calls.add("cancelled");
		}
	};

	@Before
	public void startServer() throws IOException {
		// The task runs at once on the test thread; its result waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, which stream() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private List<String> fetch(String uri) {
		calls.clear();
		new MetadataFetchTask(callback).execute(uri);
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	private String stream() {
		// This path itself is not served; the results the tests get come from the /7.html context
		// on the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
	}

	@Test
	public void readsTheSevenFieldsOfTheServersPage() {
		code = 200;
		// The page has an uppercase tag and a meta tag before the body, and only the body's
		// comma-separated line is expected back.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
		assertEquals(Arrays.asList("12 1 40 100 9 128 Artist - Song, Live"), fetch(stream()));
	}

	@Test
	public void reportsAMissingOrUnreadablePageThenTheEmptyResult() {
		code = 404;
		page = "not found";
		// A 404 produces infoNotFound with the URI exactly as given, and then the empty result
		// through onComplete.
		assertEquals(Arrays.asList("not found " + stream(), "empty"), fetch(stream()));
		code = 200;
		// A 200 page whose body lacks the seven fields ends the same way as a missing page.
		page = "<html><body>Server busy</body></html>";
		assertEquals(Arrays.asList("not found " + stream(), "empty"), fetch(stream()));
	}

	@Test
	public void aCancelledTaskOnlyReportsTheCancel() {
		calls.clear();
		MetadataFetchTask task = new MetadataFetchTask(callback);
		// Cancelled before execute, so onCancelled is the only callback that arrives once the
		// looper idles.
		task.cancel(true);
		task.execute(stream());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("cancelled"), calls);
	}
}
