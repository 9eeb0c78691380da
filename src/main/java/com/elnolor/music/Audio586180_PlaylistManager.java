/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome as a local broadcast carrying the file name, playlist id or status. A
 * single current playlist lives in a static field; a successful load or expand replaces it and
 * notifies AudioService. Each job records a PlaylistStatus both in memory and in shared
 * preferences, so other components can poll it through readStatus without holding the service. A
 * cancel request arrives through onStartCommand on the main thread. It sets a volatile flag and
 * marks the active Store or Expander, and the worker checks these after its long step.
 */
package com.elnolor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586180_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance, which stops once its queue drains; other
	 * classes reach it through the package-level accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy mark these objects on the main thread while
	 * the worker thread uses them.
	 */
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	
	/**
	 * Only ever set to true, so for the rest of this instance's life later load and expand jobs
	 * take their cancelled paths.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.PLAYLIST_SAVED".
	 */
	static public String getActionPrefix() {
		return "com.elnolor.music.Audio586180.PlaylistManager.";
	}

	public Audio586180_PlaylistManager() {
		super("Audio586180_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio586180_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		Audio586180_PlaylistManager.currentPlaylist = pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = cw.getSharedPreferences("com.elnolor.music.Audio586180.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status any instance wrote,
     * even one that has since been destroyed.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return  s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return  s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return  s == PlaylistStatus.EXPANDING;
    }

    // keeps the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus s) {
        status = s;
        // commit writes synchronously on the calling thread, normally the worker, so the new
        // status is already stored by the time the following broadcast goes out.
        final SharedPreferences prefs
                = getSharedPreferences("com.elnolor.music.Audio586180.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                edit.commit();
            }
        }
    }

    /**
     * The intent carries the current status, so setStatus must come before this call. A null name
     * or id is left out of the intent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnolor.music.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.elnolor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context c, String playlistFileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null,
                c,
                Audio586180_PlaylistManager.class);
        intent.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.elnolor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	
	/**
	 * Returns null on cancellation, a failed store, staleness, a missing file or an I/O error. The
	 * status names the cause, except that the cancelled and FAILED returns leave it at LOADING.
	 * The Store is kept in the field so that a cancel can mark it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.Store();
        try {
            // Taken before the read, so the read time does not count toward the age. For example,
            // a file saved 25 hours ago with a 24-hour maximum is marked STALE, and null is
            // returned.
            long now = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            if (playlistStore.isCancelled()) {
                return null;
            }
            if (playlistStore.state == Playlist.Store.State.FAILED) {
                return null;
            }
            // a positive maximum age rejects playlists saved too long ago or in the future
            long age = now - playlistStore.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0
                    || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // AudioService hears of the playlist here, before onHandleIntent publishes it in
                // currentPlaylist and broadcasts it.
                playlist = new Playlist(playlistStore, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance, before any intent is handled; every broadcast in this class
		// goes through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy in onHandleIntent, which lets
		// a cancel reach a running job instead of waiting in the queue. The CANCEL intent is still
		// passed to super, which queues it like any other intent.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent
					.getAction())) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.Store.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any Store or Expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist pl;
                String playlistFileName = null;
                // The 24-hour default is replaced by the extra when one is present;
                // createLoadIntent sends 0, which disables the age check.
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;
                setStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra("com.elnolor.music.PlaylistManager.extra.FILENAME");
                maxAgeMillisecs = intent.getLongExtra("com.elnolor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                if (playlistFileName == null
                        || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                pl = loadPlaylist(playlistFileName, maxAgeMillisecs);
                // A cancel that lands after the load finished still turns the result into
                // CANCELLED_LOADING and leaves currentPlaylist as it was.
                if (cancelRequested
                        || (playlistStore != null
                            && playlistStore.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        Audio586180_PlaylistManager.currentPlaylist = pl;
                        broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.PLAYLIST_ID",
                                Audio586180_PlaylistManager.currentPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                        // and it reads LOADING when the store failed or was cancelled.
                        broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME", playlistFileName);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				String playlistFileName;
				boolean save;
                // Expanding appends tracks from four string-array resources to the current
                // playlist and builds a new Playlist; each resource-id extra defaults to 0 when
                // absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = Audio586180_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                	// Kept so the error broadcasts after the build can name the playlist that was
                	// being expanded.
                	String oldID = pl.id;
	                Playlist newPl = null;
	                int fileUrlsResId = intent.getIntExtra("com.elnolor.music.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.elnolor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra("com.elnolor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("com.elnolor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                playlistFileName = intent.getStringExtra("com.elnolor.music.PlaylistManager.extra.FILENAME");
	                // Saving needs the flag and a name other than "". A null name passes this
	                // test, and savePlaylist later rejects it with ERROR_SAVING.
	                save = !("".equals(playlistFileName)) && intent.getBooleanExtra("com.elnolor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                if (cancelRequested) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, pl.id);
	                    return;
	                } else {
	                    Resources r = getResources();
	                    if (r != null) {
	                        // The Expander starts from the current id and files and copies the
	                        // metadata, so the built playlist keeps the name, author, description
	                        // and artwork.
	                        playlistExpander = new Playlist.Expander(pl.id, pl.files);
	                        String[] fileUrlSet = r.getStringArray(fileUrlsResId);
	                        String[] titleSet = r.getStringArray(titlesResId);
	                        String[] descriptionSet = r.getStringArray(descriptionsResId);
	                        String[] trackTypeSet = r.getStringArray(trackTypesResId);
	                        playlistExpander.name = pl.name;
	                        playlistExpander.author = pl.author;
	                        playlistExpander.description = pl.description;
	                        playlistExpander.artworkUrl = pl.artworkUrl;
	                        newPl = playlistExpander.addTracks(fileUrlSet, titleSet, descriptionSet, trackTypeSet).build();
	                    }
	                }
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldID);
                    } else {
                    	if (newPl != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		
                    		// AudioService gets the new playlist before currentPlaylist is
                    		// replaced and the EXPANDED broadcast is sent.
                    		AudioService.onPlaylistExpanded(newPl);
                    		
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio586180_PlaylistManager.currentPlaylist = newPl;
                            broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.PLAYLIST_ID",
                                    Audio586180_PlaylistManager.currentPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                    		// The save runs after the EXPANDED broadcast, so status then moves
                    		// through SAVING to SAVED or ERROR_SAVING, with a broadcast of its
                    		// own.
                    		if (save) {
                        		savePlaylist(newPl, playlistFileName);
                            }
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldID);
                    	}
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING with no file written.
				setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra("com.elnolor.music.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio586180_PlaylistManager.getCurrentPlaylist(), playlistFileName);
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty name is rejected before any file is opened. Otherwise a
	 * fresh Store replaces the playlistStore field, and while status is SAVING, onDestroy leaves
	 * that Store's state alone.
	 */
	private void savePlaylist(Playlist pl,
            String playlistFileName) { 
        if (pl == null
                || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.Store(pl);
        DataOutputStream out = null;
        try {
            try {
                playlistStore.state = Playlist.Store.State.RUNNING;
                out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(playlistFileName, MODE_PRIVATE))
                );
                playlistStore.write(out);
                playlistStore.state = Playlist.Store.State.FINISHED;
            } catch (IOException e) {
                playlistStore.state = Playlist.Store.State.FAILED;
                // Rethrown so the outer catch reports the failure; the inner finally still flushes
                // and closes whatever was opened.
                throw e;
            } finally {
                if (out != null) {
                    try {
                        // The nested finally closes the stream even when flush throws, and an
                        // exception from either call reaches the outer catch as ERROR_SAVING.
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elnolor.music.PlaylistManager.extra.FILENAME",
                playlistFileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
	
    @Override
    public void onDestroy() {
    	// A pending or running Store is marked cancelled unless a save is in progress, while an
    	// Expander in either state is cancelled regardless.
    	if (status != PlaylistStatus.SAVING 
    			&& playlistStore != null 
    			&& (playlistStore.state == Playlist.Store.State.PENDING
                || playlistStore.state == Playlist.Store.State.RUNNING)) {
    		playlistStore.state = Playlist.Store.State.CANCELLED;
    	}
    	if (playlistExpander != null 
    			&& (playlistExpander.state == Playlist.Expander.State.PENDING
    			|| playlistExpander.state == Playlist.Expander.State.RUNNING)) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
}
