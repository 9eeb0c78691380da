/*
 * Lists the tracks of the playlist that Audio586180_PlaylistManager holds. On first start it asks
 * the manager to load the saved playlist, and it redraws the list on every load or expand
 * broadcast. It binds to AudioCacheService so that a long press can queue a download and the menu
 * can list each track's cache status. A track-info request runs through showTrackInfo, which shows
 * dialog 3 and starts one background task; a callback object then fills the trackInfo fields and
 * calls showDialog(2), and onPrepareDialog copies those fields into the dialog's views. At most
 * one info task is kept at a time, and a new request or backing out of dialog 3 cancels it.
 */
package com.elnolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;

/**
 * The launcher activity. It lists the current playlist's tracks: a tap shows a track's info
 * (dialog 3 while it is fetched, then dialog 2), a long press queues its download into the audio
 * cache, and the options menu lists each track's cache status.
 */
public class Audio586180 extends Activity {
	/**
	 * The playlist is loaded from, expanded into and saved to this app file.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * The service is pointed at this cache file as soon as it is bound.
	 */
	static final String CACHE_FILE = "audio.cache";
	private static final int MENU_CACHE_STATUS = 1;

	/**
	 * Raw response of the last remote info request that came back as a stream that is down or as
	 * no status page.
	 */
	String lastBadHtml;
	/**
	 * The trackInfo fields are read only by onPrepareDialog for dialog 2, so each path sets all of
	 * them before it calls showDialog(2).
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true just before dialog 2 is shown and false when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;
	private Drawable trackInfoImage;
	/**
	 * The info task in flight, or null; cancelTrackInfoTask cancels it and clears this field.
	 */
	private AsyncTask<String, Void, ?> trackInfoTask;
	private AlertDialog statusListDialog;
	private ArrayAdapter<String> trackTitles;
	/**
	 * Null until the service connects and again after it disconnects, so every use checks for null
	 * first.
	 */
	AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.selectFile(CACHE_FILE, true);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Shows the tracks when a playlist is loaded or expanded. With no saved playlist it makes an
	 * empty one and expands it with the app's tracks, saving it for later starts.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String prefix = Audio586180_PlaylistManager.getActionPrefix();
			// LOADED and EXPANDED fall to the else branch and redraw the list; NOT_LOADED with any
			// status other than NOT_FOUND is ignored, so the list stays empty.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				if (PlaylistStatus.NOT_FOUND.name().equals(
						intent.getStringExtra("com.elnolor.music.PlaylistManager.extra.STATUS"))) {
					// An empty playlist named PLAYLIST_FILE is made current, then the manager is
					// asked to add the tracks from the four resource arrays and save the result;
					// its EXPANDED broadcast then brings this receiver to showTracks.
					Audio586180_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_FILE,
							Collections.<AudioItem>emptyList()).build());
					Intent expand = new Intent(prefix + "action.EXPAND", null, Audio586180.this,
							Audio586180_PlaylistManager.class);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
					expand.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
					startService(expand);
				}
			} else {
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Row positions equal indexes into the current playlist's files, because showTracks adds
		// titles in list order, and both click listeners rely on that.
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.track_list);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(Audio586180_PlaylistManager.getCurrentPlaylist().files.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Before the cache service connects, a long press does nothing but is still
				// consumed, so no click follows it.
				if (cacheService != null) {
					cacheService.queueDownload(Audio586180_PlaylistManager.getCurrentPlaylist().files.get(position).file);
				}
				return true;
			}
		});

		String prefix = Audio586180_PlaylistManager.getActionPrefix();
		// The receiver is registered before the load is started below, so that the load's result
		// cannot arrive unheard.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The service is started as well as bound, so it keeps running when this activity unbinds
		// in onDestroy.
		startService(new Intent("com.example.music.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// A playlist already in memory is shown at once; otherwise the list stays empty until a
		// playlist broadcast arrives.
		if (Audio586180_PlaylistManager.getCurrentPlaylist() == null) {
			startService(Audio586180_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		} else {
			showTracks();
		}
	}

	private void showTracks() {
		// Clearing first keeps repeated broadcasts from adding duplicate rows; with no current
		// playlist the list ends up empty.
		trackTitles.clear();
		Playlist pl = Audio586180_PlaylistManager.getCurrentPlaylist();
		if (pl != null) {
			for (AudioItem item : pl.files) {
				trackTitles.add(item.title);
			}
		}
	}

	/**
	 * Shows dialog 3 and asks a stream's status page or a file's tags; the callbacks show dialog 2.
	 */
	void showTrackInfo(AudioItem item) {
		// The earlier request's task is cancelled first, so only the newest request has a task.
		cancelTrackInfoTask();
		showDialog(3);
		// A track with an empty or null URL gets the toast at once and starts no task.
		if (item.file == null || item.file.length() == 0) {
			new ShowTrackInfoUnavailable(this).run();
		} else if (AudioItem.TRACK_TYPE_SHOUTCAST.equals(item.trackType)) {
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(new ShoutcastInfoCallback(this, item));
			trackInfoTask = task;
			task.execute(item.file);
		} else {
			String source = item.file;
			// A cached file's tags are read from its local copy rather than from the URL.
			if (cacheService != null && cacheService.isItemCached(item.file)) {
				source = cacheService.getItemPath(item.file);
			}
			TrackInfoTask task = new TrackInfoTask(new TrackTagsCallback(this, item));
			trackInfoTask = task;
			task.execute(source);
		}
	}

	/**
	 * A null result falls back to a dialog with only the title and description.
	 */
	void handleShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		if (info == null) {
			new ShowTitleAndDescription(this, item).run();
			return;
		}
		removeDialog(3);
		cancelTrackInfoTask();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// For a stream, artist, album and year stay blank and the status page's song title fills
		// the stream line.
		trackInfoShoutcast = info.songTitle;
		trackInfoDescription = item.description;
		loadTrackInfoImage();
		showingTrackInfo = true;
		dismissStatusListDialog();
		showDialog(2);
	}

	void cancelTrackInfoTask() {
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the task's thread; clearing the reference makes a second
			// call do nothing.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	/** The playlist's artwork when artworkUrl names a file that is there, else the placeholder. */
	void loadTrackInfoImage() {
		Playlist pl = Audio586180_PlaylistManager.getCurrentPlaylist();
		// Reset on each call so that artwork from an earlier call never carries over.
		trackInfoImage = null;
		if (pl != null && pl.artworkUrl != null && pl.artworkUrl.length() > 0) {
			String path = Uri.parse(pl.artworkUrl).getPath();
			if (path != null && new File(path).isFile()) {
				trackInfoImage = Drawable.createFromPath(path);
			}
		}
		// This also covers a file that exists but cannot be decoded, because createFromPath
		// returns null then.
		if (trackInfoImage == null) {
			trackInfoImage = getDrawable(R.drawable.artwork);
		}
	}

	/** Each track with its cache status; picking one asks its info and leaves the list open. */
	private void showStatusListDialog() {
		final Playlist pl = Audio586180_PlaylistManager.getCurrentPlaylist();
		if (pl == null) {
			return;
		}
		// Row i belongs to pl.files index i, which the click listener below uses.
		String[] rows = new String[pl.files.size()];
		for (int i = 0; i < rows.length; i++) {
			AudioItem item = pl.files.get(i);
			// Without the service every row shows the empty item's status, such as "Intro: READY".
			CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.file) : CacheItem.empty();
			rows[i] = item.title + ": " + cached.status;
		}
		// Any list already open is closed, so this field tracks only one dialog.
		dismissStatusListDialog();
		statusListDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.cache_status)
				.setItems(rows, null)
				.show();
		// The listener uses the captured pl, so a tap opens the track from the playlist shown even
		// if the current playlist changes later.
		statusListDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(pl.files.get(position));
			}
		});
	}

	void dismissStatusListDialog() {
		if (statusListDialog != null) {
			statusListDialog.dismiss();
			statusListDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CACHE_STATUS, Menu.NONE, R.string.cache_status);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CACHE_STATUS) {
			showStatusListDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate progress dialog, and backing out of it cancels the running
		// info task.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					cancelTrackInfoTask();
				}
			});
			return dialog;
		} else if (id == 2) {
			// The title is set here so that the dialog keeps a title view for onPrepareDialog, and
			// the dialog is created at once so that onPrepareDialog finds its views.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setView(R.layout.track_info)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public final void onDismiss(DialogInterface d) {
					// onDismiss clears the flag for any dismissal, whether by the OK button or by
					// back.
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			// This runs on every showDialog(2), so the dialog is built once and reused but always
			// shows the latest fields.
			dialog.setTitle(trackInfoTitle);
			((TextView) dialog.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
			((TextView) dialog.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
			((TextView) dialog.findViewById(R.id.track_info_year)).setText(trackInfoYear);
			((TextView) dialog.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
			((TextView) dialog.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
			((ImageView) dialog.findViewById(R.id.track_info_artwork)).setImageDrawable(trackInfoImage);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onDestroy() {
		// The receiver is dropped first, so no playlist broadcast reaches this activity once it is
		// destroyed; the cache service keeps running because it was also started.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelTrackInfoTask();
		dismissStatusListDialog();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Forwards remote track info for one item to its owner and keeps the raw response for two error
	 * codes.
	 */
	static final class ShoutcastInfoCallback implements RemoteTrackInfoTask.Callback {
		/**
		 * The callback holds a strong reference to the activity for as long as the task keeps it.
		 */
		final Audio586180 audio;
		final AudioItem item;
		
		ShoutcastInfoCallback(Audio586180 owner, AudioItem it) {
			this.audio = owner;
			this.item = it;
		}
		
		@Override
		public final void onInfo(ShoutcastInfo info) {
			// A null info goes on to the title-and-description fallback in handleShoutcastInfo.
			audio.handleShoutcastInfo(item, info);
		}

		@Override
		public final void onResponse(String response, int responseCode) {
			// the raw response is only kept when the stream is down or the answer is no status page
			if (responseCode == RemoteTrackInfoTask.STREAM_DOWN || responseCode == RemoteTrackInfoTask.NOT_A_STATUS_PAGE) {
				audio.lastBadHtml = response;
			}
		}
	}

	/**
	 * Fills dialog 2 from a file's tags for one item; a null result leaves artist, album and year
	 * blank, and the stream line is always blank.
	 */
	static final class TrackTagsCallback implements TrackInfoCallback {
		final Audio586180 audio;
		final AudioItem item;
		
		TrackTagsCallback(Audio586180 owner, AudioItem it) {
			this.audio = owner;
			this.item = it;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is removed and the task cancelled before any field is set, and every field is
			// set before showDialog(2).
			audio.removeDialog(3);
			audio.cancelTrackInfoTask();
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.loadTrackInfoImage();
			audio.showingTrackInfo = true;
			audio.dismissStatusListDialog();
			audio.showDialog(2);
		}
	}

	/**
	 * Shows track info with only the item's title and description, and clears every other field before
	 * showDialog(2).
	 */
	static final class ShowTitleAndDescription implements Runnable {
		final Audio586180 audio;
		final AudioItem item;
		
		ShowTitleAndDescription(Audio586180 owner, AudioItem it) {
			this.audio = owner;
			this.item = it;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.cancelTrackInfoTask();
			audio.dismissStatusListDialog();
			// Every field is cleared here, so nothing from an earlier track shows through.
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.loadTrackInfoImage();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast saying track info is unavailable.
	 */
	static final class ShowTrackInfoUnavailable implements Runnable {
		final Audio586180 audio;
		
		ShowTrackInfoUnavailable(Audio586180 owner) {
			this.audio = owner;
		}
		
		@Override
		public final void run() {
			// No task is cancelled here, because showTrackInfo starts none on this path.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
