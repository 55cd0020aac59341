/*
 * Runs AudioCacheService under Robolectric against a real HTTP server on 127.0.0.1. The bound
 * interface drives downloads, and the started services run only when the test calls the Host
 * helpers. Broadcasts with the cache prefix and the listed names are recorded, and told collects
 * every status the listener receives. Because the service keeps maps per file name through static
 * calls, each test first clears "one" and "two".
 */
package alnovex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService as a bound client and its started services use it, with audio served from a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * 2000 bytes, all 7, sent in two halves of 1000.
	 */
	private static final byte[] AUDIO = new byte[2000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = Host.record("example.app.AudioCache.broadcast.", "DOWNLOADING",
			"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED");
	private final List<CacheItem.Status> told = new ArrayList<>();
	/**
	 * Holds back the second half of a /slow response until counted down, or for 10 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheInterface cache;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port, and base is built from the one assigned.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			// Only the path suffix picks the content type, and the declared length is always 2000,
			// so an HTML answer carries the same bytes.
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, 1000);
				out.flush();
				// The first half is flushed before the pause, so a /slow download is caught
				// mid-body in DOWNLOADING.
				if (path.startsWith("/slow")) {
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, 1000, 1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		for (String file : new String[] {"one", "two"}) {
			// Clears any map an earlier test left for these names, so each test starts from disk.
			AudioCacheService.setCache(file, null);
		}
		cache = bind();
	}

	@After
	public void tearDown() {
		// Unregisters its receivers: LocalBroadcastManager outlives the test.
		controller.destroy();
		// Frees any /slow handler still waiting before the server stops.
		release.countDown();
		server.stop(0);
	}

	private AudioCacheInterface bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind gives a ServiceBinder whose service implements AudioCacheInterface.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
		AudioCacheInterface bound = (AudioCacheInterface) binder.getService();
		bound.setStatusListener((key, status) -> told.add(status));
		return bound;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			names.add(broadcast.getAction().substring("example.app.AudioCache.broadcast.".length()));
		}
		return names;
	}

	private String downloaded(String file, String uri) throws Exception {
		cache.open(file);
		// download gives true when the request is accepted; the helper then runs the queued
		// services that fetch and save.
		assertTrue(cache.download(uri, false, false, null));
		Host.runStartedServices();
		return cache.getFilePath(uri);
	}

	@Test
	public void downloadKeepsTheFileAndTellsTheListener() throws Exception {
		String path = downloaded("one", base + "a.mp3");
		assertTrue(cache.isCached(base + "a.mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// The listener saw exactly these three changes, in this order.
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
				CacheItem.Status.DOWNLOADED), told);
		assertTrue(names().containsAll(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "SAVED")));
		// The download was saved into the open cache file once it ended.
		assertEquals(path, AudioCacheMap.read(app, "one").getPath(base + "a.mp3"));
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception {
		String path = downloaded("one", base + "a.mp3");
		broadcasts.clear();
		// The entry is already cached, so the service answers ALREADY_IN_CACHE with the path and
		// starts no download.
		assertTrue(cache.download(base + "a.mp3", false, false, null));
		Host.idle();
		assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), names());
		assertEquals(path, broadcasts.get(1).getStringExtra("example.app.extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getItem(base + "a.mp3").status);
		// No download was started, so the notification of the first one stays gone.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception {
		String path = downloaded("one", base + "page.html");
		Intent error = broadcasts.get(names().lastIndexOf("ERROR"));
		// The error names the requested URI in FILE.
		assertEquals(base + "page.html", error.getStringExtra("example.app.extra.FILE"));
		// The message holds the whole Content-Type value, charset included.
		assertEquals("Not audio: text/html; charset=utf-8", error.getStringExtra("example.app.extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(base + "page.html").status);
		assertFalse(cache.isCached(base + "page.html"));
		// No file is left at the path after the error.
		assertFalse(new File(path).exists());
	}

	@Test
	public void downloadFailingAfterAnotherFileOpenedEndsAndCanBeAskedAgain() throws Exception {
		cache.open("one");
		cache.download(base + "page.html", false, false, null);
		cache.open("two");
		Host.runStartedServices();
		// After the failure ends with "two" open, the service is out of the foreground. A second
		// request starts FileDownloader again, so the failed entry does not block a retry.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		cache.download(base + "page.html", false, false, null);
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void changeAfterASaveWroteIsSavedByTheNextSave() throws Exception {
		String uri = base + "a.mp3";
		cache.open("one");
		Host.runStartedServices();
		cache.setStatus(uri, CacheItem.Status.QUEUED);
		Host.handle(controller.get(), new Intent("example.app.AudioCache.action.SAVE_CACHE"));
		// The saver writes the file; its SAVED waits on the main looper while the status changes.
		Host.run(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		cache.setStatus(uri, CacheItem.Status.ERROR);
		Host.idle();
		Host.handle(controller.get(), new Intent("example.app.AudioCache.action.SAVE_CACHE")
				.putExtra("example.app.extra.ONLY_IF_CHANGED", true));
		Host.runStartedServices();
		// The second save, made with ONLY_IF_CHANGED, still writes ERROR, because the change came
		// after the first save wrote.
		assertEquals(CacheItem.Status.ERROR, AudioCacheMap.read(app, "one").getStatus(uri));
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		String uri = base + "slow.mp3";
		cache.open("one");
		Host.runStartedServices();
		cache.download(uri, false, false, null);
		// The download request is taken and run by hand, so the test decides when the cancel
		// reaches the downloader.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		// The server holds back the second half, so the download stays DOWNLOADING here.
		Host.idleUntil(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);

		cache.cancelDownload(uri);
		// Delivering the cancel through onStartCommand stores its time at once, while the worker
		// is still blocked in its read.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The server sends the rest, and the blocked read returns. The loop then sees the cancel,
		// drops the chunk, deletes the part file and broadcasts CANCELLED.
		release.countDown();
		Host.finish(downloader);
		Host.idle();
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String path = downloaded("one", base + "a.mp3");
		assertTrue(cache.deleteCachedFile(base + "a.mp3"));
		Host.idleUntil(() -> names().contains("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(base + "a.mp3"));
		// DELETED carries the removed file's path in TO_PATH.
		assertEquals(path, broadcasts.get(names().indexOf("DELETED")).getStringExtra("example.app.extra.TO_PATH"));
	}

	@Test
	public void deleteEndingAfterAnotherFileOpenedResetsItsOwnEntry() throws Exception {
		downloaded("one", base + "a.mp3");
		cache.deleteCachedFile(base + "a.mp3");
		cache.open("two");
		Host.idleUntil(() -> names().contains("DELETED"));
		// The delete ended with "two" open, yet the entry was reset in the map held for "one", and
		// "two" never got it.
		assertFalse(AudioCacheService.getCache("one").isCached(base + "a.mp3"));
		assertFalse(cache.containsEntry(base + "a.mp3"));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		String path = downloaded("one", base + "a.mp3");
		// Removing the file first means that finding it after SAVE_CACHE proves this save wrote
		// it.
		app.getFileStreamPath("one").delete();
		Host.handle(controller.get(), new Intent("example.app.AudioCache.action.SAVE_CACHE"));
		Host.runStartedServices();
		assertTrue(app.getFileStreamPath("one").isFile());

		controller.destroy();
		// Clearing the map held for "one" makes the new service's LOAD_CACHE read it from disk.
		AudioCacheService.setCache("one", null);
		cache = bind();
		Host.handle(controller.get(), new Intent("example.app.AudioCache.action.LOAD_CACHE")
				.putExtra("example.app.extra.FILENAME", "one"));
		Host.runStartedServices();
		cache.open("one");
		assertTrue(cache.isCached(base + "a.mp3"));
		assertEquals(path, cache.getFilePath(base + "a.mp3"));
	}

	@Test
	public void mergeCacheTakesTheOtherFilesEntriesAndDeletesIt() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(base + "b.mp3", "/music/b.mp3");
		other.setPinned(base + "b.mp3", true);
		// Written before "one" is opened, so "two" exists only on disk.
		other.write(app, "two");
		downloaded("one", base + "a.mp3");

		cache.mergeCache("two");
		Host.runStartedServices();
		assertTrue(cache.isCached(base + "a.mp3"));
		assertTrue(cache.isCached(base + "b.mp3"));
		assertEquals("/music/b.mp3", cache.getFilePath(base + "b.mp3"));
		// The merged file is deleted later, so the test waits for it to go.
		Host.idleUntil(() -> !app.getFileStreamPath("two").exists());
	}

	@Test
	public void downloadEndingAfterAnotherFileOpenedIsWrittenIntoItsOwnFile() throws Exception {
		cache.open("one");
		cache.download(base + "a.mp3", false, false, null);
		cache.open("two");
		Host.runStartedServices();
		// The download ended with "two" open, so "two" gets no entry, and the entry is written
		// into the file "one" instead.
		assertFalse(cache.containsEntry(base + "a.mp3"));
		AudioCacheMap one = AudioCacheMap.read(app, "one");
		assertTrue(one.isCached(base + "a.mp3"));
		assertTrue(new File(one.getPath(base + "a.mp3")).isFile());
		assertTrue(names().contains("DOWNLOADED"));
	}
}
