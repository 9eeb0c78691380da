/*
 * Robolectric tests that drive Audio586180_PlaylistManager with LOAD, SAVE, EXPAND and CANCEL
 * start intents. Each test checks the local broadcasts recorded by Received, the status from
 * readStatus and the static current playlist. setUp clears that playlist and makes a new Host and
 * Received before each test, so nothing carries over between tests. start hands every intent to
 * startService before calling host.run once, so one call can queue several requests, as the cancel
 * test needs.
 */
package com.elnolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audio586180_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.elnolor.music.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private Received received;

	@Before
	public void setUp() {
		// The current playlist is static, so without this reset a playlist from one test would
		// stay set in the next, and several tests rely on it being null.
		Audio586180_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		// Broadcast actions are PREFIX + "broadcast." + name, and names() keeps only the part
		// after the last dot, so assertions compare bare names such as PLAYLIST_SAVED.
		received = new Received(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private static Playlist playlist() {
		Playlist.Expander expander = new Playlist.Expander("mix", Collections.<AudioItem>emptyList());
		expander.name = "Mix";
		expander.author = "Me";
		expander.description = "Two tracks";
		expander.artworkUrl = "/sdcard/mix.png";
		// The four arrays are parallel, so track i takes files[i], titles[i], descriptions[i] and
		// types[i]: track 0 is the file A of type file and track 1 is the stream S of type
		// shoutcast.
		return expander.addTracks(new String[] {"http://h/a.wav", "http://h/s"}, new String[] {"A", "S"},
				new String[] {"a file", "a stream"}, new String[] {"file", "shoutcast"}).build();
	}

	private Intent intent(String action, String fileName) {
		// An explicit intent aimed at the manager class with action PREFIX + "action." + action,
		// for example PREFIX + "action.SAVE"; the file name extra is put even when it is null, as
		// the cancel test passes.
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio586180_PlaylistManager.class);
		return intent.putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandIntent() {
		return intent("EXPAND", "expanded")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	private void start(Intent... intents) {
		for (Intent intent : intents) {
			app.startService(intent);
		}
		host.run();
	}

	private PlaylistStatus status() {
		return Audio586180_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadGivesTheSavedPlaylistFresh() {
		Playlist saved = playlist();
		Audio586180_PlaylistManager.setCurrentPlaylist(saved);
		// Save and then clear the current playlist, so the load below has to read the file rather
		// than keep the object already in memory.
		start(intent("SAVE", "mix"));
		Audio586180_PlaylistManager.setCurrentPlaylist(null);

		start(Audio586180_PlaylistManager.createLoadIntent(app, "mix"));

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received.names());
		assertEquals("mix", received.last().getStringExtra(EXTRA + "FILENAME"));
		assertEquals("mix", received.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio586180_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is compared field by field with the saved one, so the test does not
		// depend on Playlist having an equals method.
		assertEquals(Arrays.asList(saved.id, saved.name, saved.author, saved.description, saved.artworkUrl),
				Arrays.asList(loaded.id, loaded.name, loaded.author, loaded.description, loaded.artworkUrl));
		assertEquals(2, loaded.files.size());
		for (int i = 0; i < 2; i++) {
			AudioItem a = saved.files.get(i);
			AudioItem b = loaded.files.get(i);
			assertEquals(Arrays.asList(a.file, a.title, a.description, a.trackType),
					Arrays.asList(b.file, b.title, b.description, b.trackType));
		}
	}

	@Test
	public void loadFailuresKeepNoPlaylist() throws Exception {
		// Three failures in turn: a name with no file gives NOT_FOUND, a three-byte file that
		// cannot be read as a playlist gives ERROR_LOADING, and an empty name also gives
		// ERROR_LOADING.
		start(Audio586180_PlaylistManager.createLoadIntent(app, "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("PLAYLIST_NOT_LOADED", received.names().get(0));
		assertEquals("NOT_FOUND", received.last().getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = app.openFileOutput("damaged", 0)) {
			out.write(new byte[] {1, 2, 3});
		}
		start(Audio586180_PlaylistManager.createLoadIntent(app, "damaged"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("ERROR_LOADING", received.last().getStringExtra(EXTRA + "STATUS"));

		start(Audio586180_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// The empty name is reported with an ERROR broadcast, not PLAYLIST_NOT_LOADED like the
		// first two cases.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), received.names());
		assertNull(Audio586180_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOlderThanTheMaximumAgeIsStale() throws Exception {
		Audio586180_PlaylistManager.setCurrentPlaylist(playlist());
		start(intent("SAVE", "mix"));
		Audio586180_PlaylistManager.setCurrentPlaylist(null);
		// Sleeping 20 ms against a 10 ms maximum age leaves the saved file at least 10 ms too old,
		// so the load below must be STALE; the later 60000 ms limit is loose enough to give FRESH.
		Thread.sleep(20);

		start(intent("LOAD", "mix").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), received.names());
		assertNull(Audio586180_PlaylistManager.getCurrentPlaylist());

		start(intent("LOAD", "mix").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void expandAddsTheAppTracksAndSaves() {
		Audio586180_PlaylistManager.setCurrentPlaylist(playlist());

		// With SAVE_AFTER_EXPANDING, one intent yields both broadcasts, expanded first, and writes
		// the file "expanded".
		start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received.names());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio586180_PlaylistManager.getCurrentPlaylist();
		assertEquals("mix", expanded.id);
		assertEquals("Mix", expanded.name);
		// The two tracks of playlist() plus four from the resource arrays make six, and index 5,
		// the last one appended, is a shoutcast track titled Radio.
		assertEquals(6, expanded.files.size());
		assertEquals("Radio", expanded.files.get(5).title);
		assertEquals(AudioItem.TRACK_TYPE_SHOUTCAST, expanded.files.get(5).trackType);
		assertTrue(app.getFileStreamPath("expanded").isFile());
		// Reads the private static playlist field of AudioService by reflection and expects the
		// very same object, not a copy.
		assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
	}

	@Test
	public void expandWithoutAPlaylistIsAnError() {
		start(expandIntent());

		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals(Arrays.asList("ERROR"), received.names());
		assertEquals("ERROR_EXPANDING", received.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveNeedsAPlaylistAndAName() {
		// With no current playlist the save fails and writes no file; with a playlist but an empty
		// name it fails too.
		start(intent("SAVE", "none"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertFalse(app.getFileStreamPath("none").exists());

		Audio586180_PlaylistManager.setCurrentPlaylist(playlist());
		start(intent("SAVE", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		start(intent("SAVE", "mix"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(Arrays.asList("ERROR", "ERROR", "PLAYLIST_SAVED"), received.names());
		assertEquals("mix", received.last().getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("mix").isFile());
	}

	@Test
	public void cancelEndsTheLoadAndTheExpandInProgress() {
		Audio586180_PlaylistManager.setCurrentPlaylist(playlist());
		start(intent("SAVE", "mix"));
		// This is the service instance created by the save above, and its private field
		// mServiceLooper is read by name, so renaming that field breaks this test.
		Audio586180_PlaylistManager manager = host.service(Audio586180_PlaylistManager.class);
		// The worker is held so that the cancel comes while the load and the expand wait their turn.
		Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();

		// All three intents wait on the paused looper. The load is expected to end as
		// CANCELLED_LOADING and the expand as CANCELLED_EXPANDING, and the playlist keeps its two
		// tracks because no expansion takes place.
		start(Audio586180_PlaylistManager.createLoadIntent(app, "mix"), expandIntent(), intent("CANCEL", null));

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), received.names());
		assertEquals("CANCELLED_LOADING", received.intents.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", received.intents.get(2).getStringExtra(EXTRA + "STATUS"));
		assertEquals(2, Audio586180_PlaylistManager.getCurrentPlaylist().files.size());
	}

	@Test
	public void statusIsReadByOtherComponents() {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		Audio586180_PlaylistManager.setCurrentPlaylist(playlist());
		start(expandIntent());
		assertEquals(PlaylistStatus.EXPANDED, status());
		assertFalse(Audio586180_PlaylistManager.isExpanding(app));

		for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
			// The status is written straight into the manager's shared preferences under key
			// STATUS, and commit is synchronous, so the next read sees it.
			app.getSharedPreferences("com.elnolor.music.Audio586180.PlaylistManager", 0).edit()
					.putString("STATUS", s.name()).commit();
			assertEquals(s, status());
			// LOADING makes only isLoadingOrExpanding true, SAVING makes only isSavingOrExpanding
			// true, and EXPANDING makes all three checks true.
			assertEquals(s != PlaylistStatus.SAVING, Audio586180_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(s != PlaylistStatus.LOADING, Audio586180_PlaylistManager.isSavingOrExpanding(app));
			assertEquals(s == PlaylistStatus.EXPANDING, Audio586180_PlaylistManager.isExpanding(app));
		}
	}
}
