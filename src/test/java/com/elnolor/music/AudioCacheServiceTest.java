/*
 * Tests the audio cache service, its loader and its saver through Host and a local HttpServer
 * serving a 50,000-byte song and an HTML page. setUp clears the static maps of the three cache
 * files, creates the service and listens for the cache's broadcasts. Tests start actions by intent
 * or call the service directly and run Host until all work ends. They then check the broadcast
 * names in order, the cache map in memory and the files saved.
 */
package com.elnolor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action, broadcast and extra names are built from these prefixes, as in CACHE +
	 * "action.DOWNLOAD".
	 */
	private static final String CACHE = "com.example.music.AudioCache.";
	private static final String EXTRA = "com.example.music.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each byte holds the low eight bits of its index, so a stored copy can be checked byte for
	 * byte.
	 */
	private final byte[] song = new byte[50000];
	private Host host;
	private AudioCacheService service;
	private Received received;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		// Cache maps are kept statically, so the three names used here are cleared before each
		// test.
		for (String name : new String[] {"a.cache", "b.cache", "old.cache"}) {
			AudioCacheService.putCacheMap(name, null);
		}
		host = new Host();
		service = host.service(AudioCacheService.class);
		// Made before any work runs, so it records every one of these broadcasts from the start.
		received = new Received(CACHE + "broadcast.", "LOADED", "SAVED", "ERROR", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED");
		for (int i = 0; i < song.length; i++) {
			song[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		answer("/song.wav", "audio/wav", song);
		answer("/page", "text/html; charset=utf-8", "<html>no song here</html>".getBytes("UTF-8"));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Each path gets a fixed type and body; a path not registered here, such as /missing, gets the
	 * server's 404.
	 */
	private void answer(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start(String action, String extra, String value) {
		// The intent names its component because Host picks the service class from it.
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value));
		host.run();
	}

	/** Selects the cache file and waits for its load, then forgets what was received so far. */
	private void select(String name) {
		service.selectFile(name, false);
		host.run();
		// Clearing lets each test count broadcasts from the first one after the load.
		received.intents.clear();
	}

	private static void writeMap(String name, String... keyPathPairs) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// Arguments come in key, path pairs; an odd count reads past the end and throws.
		for (int i = 0; i < keyPathPairs.length; i += 2) {
			map.setTempPath(keyPathPairs[i], keyPathPairs[i + 1]);
			map.setCached(keyPathPairs[i], true);
		}
		map.save(RuntimeEnvironment.getApplication(), name);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSeesItemsAndEveryStatusChange() {
		// The binder hands out the service through the CacheServiceApi a bound client uses.
		CacheServiceApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		Received changes = new Received(CACHE + "broadcast.", "STATUS_CHANGE");

		api.setItemStatus("k", CacheItem.Status.QUEUED);
		api.setItemCached("k", true);
		api.setProgress("k", 40);
		// Idling the main looper delivers the STATUS_CHANGE broadcasts before they are checked.
		shadowOf(Looper.getMainLooper()).idle();

		// The last broadcast carries QUEUED, the status still in force after the cached flag and
		// progress changed.
		assertEquals("QUEUED", changes.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals("k", changes.last().getStringExtra(EXTRA + "FILE"));
		assertTrue(api.hasItem("k"));
		assertTrue(api.isItemCached("k"));
		assertEquals(40, api.getCacheItem("k").progress);
		assertEquals(CacheItem.Status.QUEUED, api.getCacheItem("k").status);
		assertFalse(api.hasItem("other"));
		// An unknown key still yields an item, READY by default, while hasItem stays false.
		assertEquals(CacheItem.Status.READY, api.getCacheItem("other").status);
	}

	@Test
	public void selectedFileIsLoadedFromItsFile() throws IOException {
		writeMap("a.cache", "k", "/music/k.wav");

		service.selectFile("a.cache", false);
		host.run();

		assertEquals(Arrays.asList("LOADED"), received.names());
		assertEquals("a.cache", received.last().getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isItemCached("k"));
		assertEquals("/music/k.wav", service.getItemPath("k"));
	}

	@Test
	public void loadedFileIsMergedAndDeletedWhenAsked() throws IOException {
		// Loading a file that was never written answers with ERROR alone.
		start("LOAD_CACHE", "FILENAME", "none.cache");
		assertEquals(Arrays.asList("ERROR"), received.names());

		select("a.cache");
		// These entries exist only in memory, to see how they merge with the saved file.
		service.cacheMap.setTempPath("mine", "/music/mine.wav");
		service.cacheMap.setTempPath("both", "/music/new.wav");
		writeMap("old.cache", "theirs", "/music/theirs.wav", "both", "/music/old.wav");

		// The loader is started directly, with merge-and-delete set, rather than through a service
		// action.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();

		assertEquals(Arrays.asList("LOADED"), received.names());
		assertEquals("/music/mine.wav", service.getItemPath("mine"));
		assertEquals("/music/theirs.wav", service.getItemPath("theirs"));
		// For a key in both maps, the file's path and cached flag win.
		assertEquals("/music/old.wav", service.getItemPath("both"));
		assertTrue(service.isItemCached("both"));
		// The merged file is gone from disk and from the static maps, and is remembered as not
		// found.
		assertFalse(app.getFileStreamPath("old.cache").exists());
		assertNull(AudioCacheService.getCacheMap("old.cache"));
		assertTrue(AudioCacheService.wasNotFound(app, "old.cache"));
	}

	@Test
	public void saveWritesTheCacheAndALoadOfItWaitsForTheSave() throws IOException {
		select("a.cache");
		service.cacheMap.setTempPath("k", "/music/k.wav");
		service.setItemCached("k", true);
		service.setItemStatus("k", CacheItem.Status.READY);

		// Commands are called directly with start ids 1 and 2. After both, the most recently
		// started service is still the saver, so the load has not begun its own work.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"), 0, 2);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		host.run();

		// SAVED comes before LOADED, so the load read what the save wrote.
		assertEquals(Arrays.asList("SAVED", "LOADED"), received.names());
		AudioCacheMap saved = AudioCacheMap.load(app, "a.cache");
		assertTrue(saved.isCached("k"));
		assertEquals("/music/k.wav", saved.getPath("k"));
	}

	@Test
	public void downloadFillsTheCacheThenSavesIt() throws IOException {
		select("a.cache");
		String url = base + "/song.wav";
		// The autoplay intent broadcasts "play", which must have been sent by the time the
		// download ends.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.run();

		// The save follows the download without being asked for.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), received.names());
		assertTrue(service.isItemCached(url));
		File file = new File(service.getItemPath(url));
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(AudioCacheMap.load(app, "a.cache").isCached(url));
		{
			// The builder is read by reflection because the notification itself is gone once the
			// foreground stops.
			Notification shown = ReflectionHelpers.<android.support.v4.app.NotificationCompat.Builder>getField(
					service, "notificationBuilder").build();
			assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

		// A second request for a URL already cached downloads nothing, and the service still
		// leaves the foreground.
		service.queueDownload(url);
		host.run();
		assertEquals("ALREADY_IN_CACHE", received.names().get(3));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadThatFailsEndsInErrorAndKeepsNoFile() {
		select("a.cache");
		// One URL fails on its text/html type and the other on its 404 code, as the ERROR extras
		// below show.
		for (String url : new String[] {base + "/page", base + "/missing"}) {
			service.queueDownload(url);
			host.run();
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			// getItemPath still gives a path after a failure, and no file may be left there.
			assertFalse(new File(service.getItemPath(url)).exists());
			assertFalse(service.isItemCached(url));
		}
		// the cache is saved when each last download ends
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED"), received.names());
		assertTrue(received.intents.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertTrue(received.intents.get(4).getStringExtra(EXTRA + "FILE").contains("404"));

		// a failure that ends after the file switch still ends the download
		service.queueDownload(base + "/missing");
		// Switching right after queuing makes the download end while b.cache is selected.
		service.selectFile("b.cache", false);
		host.run();
		assertFalse(service.isDownloading(base + "/missing"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadThatEndsAfterTheFileSwitchIsRecordedInItsOwnFile() throws IOException {
		select("a.cache");
		String url = base + "/song.wav";
		// The updater's SAVED broadcast marks the write to a.cache.
		Received updater = new Received("com.example.music.AudioCacheUpdater.broadcast.", "SAVED");
		service.queueDownload(url);
		service.selectFile("b.cache", false);
		host.run();

		assertEquals(1, updater.intents.size());
		assertTrue(received.names().contains("DOWNLOADED"));
		// The now-current b.cache doesn't hold the URL, while a.cache, where the download was
		// queued, holds it with the full file.
		assertFalse(service.isItemCached(url));
		AudioCacheMap a = AudioCacheMap.load(app, "a.cache");
		assertTrue(a.isCached(url));
		assertArrayEquals(song, Files.readAllBytes(new File(a.getPath(url)).toPath()));
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysWhyNot() throws IOException {
		select("a.cache");
		// A real temp file, so the delete has something to remove.
		File file = File.createTempFile("song", ".wav");
		service.cacheMap.setTempPath("k", file.getPath());
		service.setItemCached("k", true);
		start("DELETE", "FROM_URI", "k");

		assertEquals(Arrays.asList("DELETED"), received.names());
		assertFalse(file.exists());
		assertFalse(service.isItemCached("k"));

		// a folder that holds a file can't be deleted
		File folder = Files.createTempDirectory("full").toFile();
		new File(folder, "x").createNewFile();
		service.cacheMap.setTempPath("d", folder.getPath());
		service.setItemCached("d", true);
		// The true comes before the outcome; the failure arrives only after run, as an ERROR
		// broadcast.
		assertTrue(service.deleteItem("d"));
		host.run();

		assertEquals(Arrays.asList("DELETED", "ERROR"), received.names());
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				received.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete leaves the entry cached.
		assertTrue(service.isItemCached("d"));

		// a delete that ends after the file switch clears the entry of its own file
		File other = File.createTempFile("song", ".wav");
		service.cacheMap.setTempPath("m", other.getPath());
		service.setItemCached("m", true);
		// The old map is kept so its entry can be checked after the switch.
		AudioCacheMap a = service.cacheMap;
		service.deleteItem("m");
		select("b.cache");
		assertFalse(a.isCached("m"));
		assertFalse(service.hasItem("m"));
	}
}
