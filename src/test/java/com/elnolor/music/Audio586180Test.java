/*
 * Drives the main activity against a local HttpServer and Robolectric shadows, with Host running
 * the services and tasks it starts. setUp clears the current playlist and the cache map. Every
 * path is served 1000 bytes as audio/wav, except /7.html, which returns whatever statusPage holds
 * at that moment. Tests set a playlist when they need one, start the app, tap or long-press rows
 * and read the dialogs and toasts that follow.
 */
package com.elnolor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio586180Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's thread reads it while the test thread changes it between taps.
	 */
	private volatile String statusPage = "";

	@Before
	public void setUp() throws IOException {
		// Both are set through static methods, so each test clears them before the app starts.
		Audio586180_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap(Audio586180.CACHE_FILE, null);
		host = new Host();
		// Port 0 picks a free loopback port, read back into base once the server runs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			// Any other path gets 1000 zero bytes.
			byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[1000];
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A file, a stream and a track with no URL, on the local server. */
	private void playlist() {
		// By index, the arrays give URL, title, description and type: row 0 is a file, row 1 a
		// shoutcast stream, row 2 an empty URL.
		Audio586180_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", Collections.<AudioItem>emptyList())
				.addTracks(new String[] {base + "/song.wav", base + "/stream", ""},
						new String[] {"Song", "Radio", "Nothing"},
						new String[] {"a file", "a stream", "no URL"},
						new String[] {"file", "shoutcast", "file"}).build());
	}

	private Audio586180 startApp() {
		// setup carries the activity through create, start and resume; run then waits for the
		// loading this triggers.
		Audio586180 activity = Robolectric.buildActivity(Audio586180.class).setup().get();
		host.run();
		return activity;
	}

	private static ListView list(Audio586180 activity) {
		return (ListView) activity.findViewById(R.id.track_list);
	}

	private static List<String> shown(Audio586180 activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(activity).getCount(); i++) {
			titles.add((String) list(activity).getItemAtPosition(i));
		}
		return titles;
	}

	private void tap(Audio586180 activity, int position) {
		// Robolectric prepares a managed dialog only when it creates it, so dialog 2 is made anew.
		activity.removeDialog(2);
		shadowOf(list(activity)).performItemClick(position);
		host.run();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartSavesTheAppTracksAndLaterStartsLoadThem() {
		Audio586180 first = startApp();
		// With no playlist set, the first start shows these four tracks.
		List<String> titles = Arrays.asList("Morning", "Evening", "Night", "Radio");
		assertEquals(titles, shown(first));
		assertTrue(app.getFileStreamPath(Audio586180.PLAYLIST_FILE).isFile());
		assertEquals(Audio586180.CACHE_FILE, host.service(AudioCacheService.class).currentFileName);
		// cacheService is filled once the bind that Host answers has reached the activity.
		assertNotNull(first.cacheService);

		// Clearing the playlist in memory makes the second start read the file the first start
		// wrote.
		Audio586180_PlaylistManager.setCurrentPlaylist(null);
		Received loaded = new Received(Audio586180_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_LOADED");
		Audio586180 later = startApp();
		// Exactly one load broadcast shows the list came from that file.
		assertEquals(1, loaded.intents.size());
		assertEquals(titles, shown(later));
	}

	@Test
	public void tappingAFileShowsItsTagsAndArtwork() {
		// The shadow retriever matches only a source equal to this URL with an empty header map,
		// which is what TrackInfoTask passes for a source that doesn't start with a slash.
		DataSource song = DataSource.toDataSource(base + "/song.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		playlist();
		Audio586180 activity = startApp();

		// A plain click instead of tap(), so the progress dialog can be seen before host.run lets
		// the task end.
		shadowOf(list(activity)).performItemClick(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Song", shadowOf(info).getTitle());
		// A file row leaves the shoutcast field empty, and the description comes from the
		// playlist.
		assertEquals(Arrays.asList("Ann", "First", "2001", "", "a file"), Arrays.asList(
				text(info, R.id.track_info_artist), text(info, R.id.track_info_album), text(info, R.id.track_info_year),
				text(info, R.id.track_info_shoutcast), text(info, R.id.track_info_description)));
		assertNotNull(((ImageView) info.findViewById(R.id.track_info_artwork)).getDrawable());
		assertTrue(activity.showingTrackInfo);
		info.dismiss();
		// Idling the main looper delivers the dismiss, which sets showingTrackInfo back to false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void streamShowsTheSongNowPlayingOrWhatItHas() {
		playlist();
		Audio586180 activity = startApp();

		// The title holds a comma, kept whole by the seven-field split.
		statusPage = "<html><body>2,1,3,32,3,128,Song A, live</body></html>";
		tap(activity, 1);
		assertEquals("Song A, live", text(ShadowDialog.getLatestDialog(), R.id.track_info_shoutcast));

		// A stream that reports status 0 and a page without the numbers both fall back to the
		// title and description, with the raw page kept in lastBadHtml.
		for (String page : new String[] {"<html><body>0,0,3,32,3,128,</body></html>", "<html>Not here</html>"}) {
			statusPage = page;
			tap(activity, 1);
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals(page, activity.lastBadHtml);
			assertEquals("Radio", shadowOf(info).getTitle());
			assertEquals("", text(info, R.id.track_info_shoutcast));
			assertEquals("a stream", text(info, R.id.track_info_description));
		}

		// Row 2's empty URL yields no track info, and the activity reports that with a toast.
		tap(activity, 2);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDownloadsTheTrackWhoseInfoThenComesFromTheCache() {
		playlist();
		Audio586180 activity = startApp();
		ListView list = list(activity);

		// Long-pressing row 0 queues its download; run waits until the file is stored.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		host.run();

		AudioCacheService cache = activity.cacheService;
		assertTrue(cache.isItemCached(base + "/song.wav"));
		// The metadata is keyed on the cached file's path, so "Cached" shows only if the info is
		// read from the local copy.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cache.getItemPath(base + "/song.wav")),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached");
		tap(activity, 0);
		assertEquals("Cached", text(ShadowDialog.getLatestDialog(), R.id.track_info_artist));
	}

	@Test
	public void statusListShowsEachTrackAndAsksTheInfoOfThePickedOne() {
		playlist();
		Audio586180 activity = startApp();
		// The other rows report READY, which getCacheItem gives a key it doesn't hold.
		activity.cacheService.setItemStatus(base + "/stream", CacheItem.Status.ERROR);

		// Menu item 1 opens the list of track statuses.
		shadowOf(activity).clickMenuItem(1);
		AlertDialog statusList = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] {"Song: READY", "Radio: ERROR", "Nothing: READY"}, shadowOf(statusList).getItems());

		statusPage = "<html><body>1,1,1,32,1,128,Song B</body></html>";
		// Picking row 1 closes the list and fetches the stream's status page, as a tap on the row
		// would.
		statusList.getListView().performItemClick(null, 1, 1);
		host.run();
		assertFalse(statusList.isShowing());
		assertEquals("Song B", text(ShadowDialog.getLatestDialog(), R.id.track_info_shoutcast));
	}

	@Test
	public void artworkKeepsItsRatioWithinItsAnchor() {
		View root = LayoutInflater.from(app).inflate(R.layout.track_info, null);
		FrameLayout frame = new FrameLayout(app);
		frame.addView(root, new FrameLayout.LayoutParams(400, 600));
		ImageView artwork = (ImageView) root.findViewById(R.id.track_info_artwork);
		// Each case is intrinsic width and height, then the expected measured width and height:
		// 100x100 is held to 300x300 by the height, while 100x50 fills the 368 width at 184 high.
		int[][] cases = {{100, 100, 300, 300}, {100, 50, 368, 184}};
		for (int[] c : cases) {
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(c[0]);
			drawable.setIntrinsicHeight(c[1]);
			artwork.setImageDrawable(drawable);
			frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			// the content is 368 wide; half the anchor's 600 limits the height to 300
			assertEquals(Arrays.asList(c[2], c[3]), Arrays.asList(artwork.getMeasuredWidth(), artwork.getMeasuredHeight()));
		}

		// with no anchor among its ancestors in a window, the sizes stay as given
		((ViewGroup) root).removeView(artwork);
		// The artwork becomes the whole content view, so no ancestor is the anchor.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(artwork);
		artwork.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// The last drawable, 100 by 50, is still set, and 200 wide at that ratio gives 100 high.
		assertEquals(Arrays.asList(200, 100), Arrays.asList(artwork.getMeasuredWidth(), artwork.getMeasuredHeight()));
	}
}
