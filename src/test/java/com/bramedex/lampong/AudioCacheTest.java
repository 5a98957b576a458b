/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a real local HTTP server. Each
 * test starts the app through AppHost and sends service intents with a FROM_URI extra, letting
 * AppHost.settle run them to completion. It then checks files on disk, the saved map and the local
 * broadcasts collected in heard.
 */
package com.bramedex.lampong;

import static com.bramedex.lampong.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the extra names that the cache and downloader intents carry, such as FROM_URI and
	 * FILE.
	 */
	static final String X = "com.bramedex.lampong.extra.";
	final Context app = AppHost.app();
	/**
	 * Every cache broadcast received, in arrival order; last() reads the newest.
	 */
	final List<Intent> heard = new ArrayList<>();
	HttpServer server;
	String base;
	AudioCacheService cache;

	// Serves 20000 bytes of audio; /missing* answers 404, *.html is a web page; /slow* is cancelled half way
	@Before
	public void setUp() throws Exception {
		AudioCacheService.putCache("audio_cache.dat", null);
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A missing path answers 404 with no body. Any other path promises exactly 20000
			// bytes.
			ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : 20000);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[10000]);
			out.flush();
			// Between the two 10000-byte halves, a /slow request sends the downloader a cancel for
			// its own URL, so the download is stopped part-way through.
			if (path.startsWith("/slow")) {
				AppHost.service(FileDownloader.class).onStartCommand(new Intent("com.bramedex.lampong.FileDownloader.action.CANCEL",
					null, app, FileDownloader.class).putExtra(X + "FROM_URI", base + path), 0, 0);
			}
			out.write(new byte[10000]);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : asList(AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR,
				AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_LOADED)) {
			filter.addAction(action);
		}
		// Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void launch() {
		AppHost.launch();
		cache = AppHost.service(AudioCacheService.class);
	}

	void send(String action, String url) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
		// Settling after each start means the whole download or save has finished before the test
		// asserts.
		AppHost.settle();
	}

	Intent last() {
		return heard.get(heard.size() - 1);
	}

	@Test
	public void launchBindsTheCacheAndMergesTheOldCacheFileIntoItsOwn() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("u", true);
		// The map is written under the older file name. Launch is expected to fold it into
		// audio_cache.dat and delete the old file.
		old.save(app, "Audio262148_cache.dat");
		launch();
		assertEquals("audio_cache.dat", cache.currentFile);
		assertTrue(cache.isCached("u"));
		assertFalse(app.getFileStreamPath("Audio262148_cache.dat").exists());
		send(AudioCacheService.ACTION_SAVE_CACHE, null);
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached("u"));
	}

	@Test
	public void downloadCachesTheFileAndSavesTheMapThenAnswersAlreadyInCache() throws Exception {
		launch();
		String url = base + "/a.mp3";
		send(AudioCacheService.ACTION_DOWNLOAD, url);
		File file = new File(cache.getFilePath(url));
		// Downloads land in the app's external music folder at the full 20000 bytes the server
		// promised.
		assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
		assertEquals(20000, file.length());
		assertEquals(DOWNLOADED, cache.getItem(url).state);
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
		// A second request for a cached URL only answers ALREADY_IN_CACHE, and the service has
		// left the foreground by then.
		send(AudioCacheService.ACTION_DOWNLOAD, url);
		assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, last().getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsADownload() {
		launch();
		String url = base + "/slow.mp3";
		send(AudioCacheService.ACTION_DOWNLOAD, url);
		assertEquals(CANCELLED, cache.getItem(url).state);
		// A cancelled download leaves neither a map entry marked cached nor a file.
		assertFalse(cache.isCached(url) || new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void failingOrRefusedDownloadsEndInError() {
		launch();
		// One URL fails with 404 and the other is served as text/html. Both must end in ERROR,
		// leave no file and report a FILE extra ending in the URL.
		for (String url : asList(base + "/missing.mp3", base + "/page.html")) {
			send(AudioCacheService.ACTION_DOWNLOAD, url);
			assertEquals(ERROR, cache.getItem(url).state);
			assertFalse(new File(cache.getFilePath(url)).exists());
			assertTrue(last().getStringExtra(X + "FILE").endsWith(url));
		}
	}

	@Test
	public void deleteRemovesTheFileAndMarksItNotCached() {
		launch();
		String url = base + "/b.mp3";
		send(AudioCacheService.ACTION_DOWNLOAD, url);
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		send(AudioCacheService.ACTION_DELETE, url);
		assertFalse(file.exists() || cache.isCached(url));
		assertEquals(AudioCacheService.ACTION_DELETED, last().getAction());
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
		launch();
		cache.setItemSaved("u", true);
		send(AudioCacheService.ACTION_SAVE_CACHE, null);
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached("u"));
		// Clearing the flag in memory and then loading the saved map shows that the load restores
		// it.
		cache.setItemSaved("u", false);
		send(AudioCacheService.ACTION_LOAD_CACHE, null);
		assertTrue(cache.isCached("u"));
		assertEquals(AudioCacheService.ACTION_LOADED, last().getAction());
	}

	@Test
	public void mapSavesAndLoadsEveryItemWhole() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName("k", "f.mp3");
		map.setCached("k", true);
		map.setStatus("k", PAUSED);
		map.setProgress("k", 40);
		// q has only a status set, so the round trip must keep entries that carry nothing else.
		map.setStatus("q", QUEUED);
		map.save(app, "m.dat");
		AudioCacheMap back = AudioCacheMap.load(app, "m.dat");
		CacheItem k = back.getItem("k");
		assertEquals(asList("f.mp3", true, PAUSED, 40, QUEUED), asList(k.file, k.saved, k.state, k.progress, back.getState("q")));
	}
}
