/*
 * Each test calls the services' entry points directly, then runStartedServices drains the started
 * intents into FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, idling the
 * main looper between them so posted work and local broadcasts land. A receiver records every
 * cache and downloader broadcast in received, which actions and last query. AsyncTasks run inline
 * unless a test installs its own executor.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache jobs through the real services, against an HTTP server on a loopback port. The started
 * services are run the way the system joins them: every start reaches onStartCommand at once, an
 * IntentService handles its requests in order (here on the test thread).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.cymelin.Hussain.";
	/**
	 * Body both server contexts return, compared byte for byte with the cached file.
	 */
	private static final byte[] AUDIO = "ID3 stand-in audio bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver got, in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	private FileDownloader downloader;
	private AudioCacheLoader loader;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs each AsyncTask on the calling thread at execute time, so background work is done
		// before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; base is built from the port it picked.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only these two paths are served; any other, such as /missing.mp3, gets the server's 404.
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg"));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8"));
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		// runStartedServices reuses this downloader and loader, but builds a saver or updater anew
		// for each intent.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
			filter.addAction(P + "FileDownloader.broadcast." + action);
		for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" "))
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Both live in static fields, which outlast a test in Robolectric's class loader.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	@Test
	public void downloadCachesTheFileAndFiresAutoplayThenAnswersFromTheCache() throws IOException {
		String uri = base + "/song.mp3";
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Calls onStartCommand directly with start id 1, so the DOWNLOAD action runs at once.
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		runStartedServices();

		// With a body this short the downloader must send exactly one PROGRESS between start and
		// finish.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions("FileDownloader.broadcast."));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertTrue(item.fileName.startsWith(AudioCacheMap.getDirectory() + "/"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
		assertEquals(item.fileName, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// The autoplay intent must be the first broadcast sent through the app context; local
		// broadcasts are not recorded there.
		assertEquals(P + "test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for the cached uri returns true but starts no downloader; it answers
		// with ALREADY_IN_CACHE once the looper runs.
		assertTrue(service.enqueueDownload(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(item.fileName, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadEndingAfterTheScreenSwitchedCacheFilesIsSavedIntoTheEarlierFile() throws Exception {
		String uri = base + "/song.mp3";
		service.setCurrentCache("earlier.dat");
		runStartedServices();
		service.enqueueDownload(uri);
		// The download intent is held back so the current cache can switch before it runs.
		Intent download = shadowOf(app).getNextStartedService();
		service.setCurrentCache("later.dat");
		runStartedServices();
		downloader.onHandleIntent(download);
		runStartedServices();

		// Reading earlier.dat from disk shows the result went to the map that was current when the
		// download was queued.
		CacheItem item = AudioCacheLoader.read(app, "earlier.dat").get(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(item.fileName, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(service.containsEntry(uri));
	}

	@Test
	public void refusedTypeAndHttpErrorEndInErrorWithNoCachedFile() {
		// One path is served as HTML and the other has no context, so each fails a different way.
		for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
			service.enqueueDownload(uri);
			runStartedServices();
			assertEquals(uri, CacheItem.Status.ERROR, service.getItem(uri).status);
			// The path the cache gave the uri must hold no file after a failed download.
			assertFalse(uri, new File(service.getPath(uri)).exists());
			assertTrue(uri, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").endsWith(uri));
		}
	}

	@Test
	public void cancelOfAQueuedDownloadEndsCancelled() {
		String uri = base + "/song.mp3";
		service.enqueueDownload(uri);
		// Taken from the queue before cancel, so the downloader later receives a request already
		// cancelled.
		Intent download = shadowOf(app).getNextStartedService();
		service.cancelDownload(uri);
		runStartedServices();
		downloader.onHandleIntent(download);
		runStartedServices();

		assertEquals(Arrays.asList("CANCELLED"), actions("FileDownloader.broadcast."));
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getPath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyItCouldNot() throws IOException {
		List<Runnable> tasks = new ArrayList<>();
		// Queued tasks let the test remove a file between the delete request and its background
		// run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		String kept = base + "/a.mp3";
		String vanished = base + "/b.mp3";
		String keptPath = cachedFile(kept);
		String vanishedPath = cachedFile(vanished);
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", kept), 0, 1);
		assertTrue(service.deleteFromCache(vanished));
		// The background delete then fails, which must come back as ERROR with
		// unable_to_delete_file.
		new File(vanishedPath).delete();
		for (Runnable task : tasks) task.run();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(keptPath).exists());
		assertFalse(service.getItem(kept).pinned);
		// A deleted file leaves its entry unpinned and READY, not removed.
		assertEquals(CacheItem.Status.READY, service.getItem(kept).status);
		assertEquals(kept, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(keptPath, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(vanished, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, vanishedPath),
				last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

		// a delete that ends after the service did still reports it
		tasks.clear();
		String late = base + "/c.mp3";
		String latePath = cachedFile(late);
		assertTrue(service.deleteFromCache(late));
		service.onDestroy();
		for (Runnable task : tasks) task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(latePath).exists());
		assertEquals(late, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void savedIndexLoadsBackInAnotherService() {
		String uri = base + "/song.mp3";
		// The entry is built field by field so every saved attribute can be checked after the
		// reload.
		service.cacheMap.setPath(uri, "/cache/song.mp3");
		service.setEntryFlag(uri, true);
		service.setEntrySize(uri, 42);
		service.setStatus(uri, CacheItem.Status.DOWNLOADED);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "round.dat"), 0, 1);
		runStartedServices();
		assertEquals("round.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// a new process: nothing registered; the loaded index is registered, then taken as current
		AudioCacheService.registerMap("round.dat", null);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "round.dat"), 0, 1);
		runStartedServices();
		other.setCurrentCache("round.dat");
		CacheItem item = other.getItem(uri);
		assertTrue(item.pinned);
		assertEquals(42, item.size);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals("/cache/song.mp3", other.getPath(uri));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aChangeMadeWhileTheIndexIsSavedIsSavedNextTime() throws Exception {
		String uri = base + "/song.mp3";
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "index.dat");
		service.setStatus(uri, CacheItem.Status.DOWNLOADED);
		service.onStartCommand(save, 0, 1);
		// The saver is started by hand so its save is under way when the status changes next.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The 2 ms pauses separate the status change from both saves in wall-clock time.
		Thread.sleep(2);
		service.setStatus(uri, CacheItem.Status.READY);
		Thread.sleep(2);
		shadowOf(Looper.getMainLooper()).idle();
		// ONLY_IF_CHANGED with a new start id; the save must still happen because the change came
		// after the earlier save.
		service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		runStartedServices();
		assertEquals(CacheItem.Status.READY, AudioCacheLoader.read(app, "index.dat").get(uri).status);
	}

	@Test
	public void boundScreenMergesItsOldIndexOnceAndDeletesIt() throws Exception {
		String uri = base + "/song.mp3";
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(uri, "/cache/song.mp3");
		old.setFlag(uri, true);
		AudioCacheSaver.write(app, "Audio576850_cache.dat", old);
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
		bound.setCurrentCache("audio_cache.dat");
		bound.loadForMerge("Audio576850_cache.dat");
		runStartedServices();

		assertTrue(bound.getItem(uri).pinned);
		assertEquals("/cache/song.mp3", bound.getPath(uri));
		// The merge must leave the bound map registered under audio_cache.dat.
		assertEquals(bound.cacheMap, AudioCacheService.getMap("audio_cache.dat"));
		assertFalse(app.getFileStreamPath("Audio576850_cache.dat").exists());
		assertEquals("Audio576850_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		// A second merge of the deleted file starts nothing.
		bound.loadForMerge("Audio576850_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Idles the main looper, then hands each started intent to the service its component names,
	 * idling again after each so new starts and broadcasts are seen.
	 */
	private void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			// Downloader intents with an action go through onStartCommand; those without reach
			// onHandleIntent directly.
			if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null)
				downloader.onStartCommand(intent, 0, 1);
			else if (name.equals(FileDownloader.class.getName()))
				downloader.onHandleIntent(intent);
			else if (name.equals(AudioCacheLoader.class.getName()))
				loader.onHandleIntent(intent);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildService(AudioCacheSaver.class, intent).create().startCommand(0, 1);
			else
				Robolectric.buildService(AudioCacheUpdater.class, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Makes an empty file at the path the map creates for uri, records that path and pins the
	 * entry, so it looks downloaded to delete.
	 */
	private String cachedFile(String uri) throws IOException {
		File file = new File(service.cacheMap.createPath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.cacheMap.setPath(uri, file.getPath());
		service.setEntryFlag(uri, true);
		return file.getPath();
	}

	/**
	 * Suffixes, in order, of received actions that start with the prefix, so downloader broadcasts
	 * compare as a short list.
	 */
	private List<String> actions(String prefix) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().startsWith(P + prefix)) actions.add(intent.getAction().substring((P + prefix).length()));
		return actions;
	}

	/**
	 * Latest received intent with exactly this action, or null if none came.
	 */
	private Intent last(String action) {
		Intent last = null;
		for (Intent intent : received)
			if (intent.getAction().equals(P + action)) last = intent;
		return last;
	}

	private static void answer(HttpExchange exchange, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declaring the exact length sends a fixed-length body rather than a chunked one.
		exchange.sendResponseHeaders(200, AUDIO.length);
		exchange.getResponseBody().write(AUDIO);
		exchange.close();
	}
}
