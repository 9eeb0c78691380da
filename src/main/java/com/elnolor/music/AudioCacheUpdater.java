/*
 * Records a finished download in a cache file other than the current one, on the worker thread and
 * in the foreground. The registered map is used when there is one, so that memory and the file
 * agree; otherwise the file is read, or a new map is made if the file is missing. Any other action
 * is ignored and sends no broadcast.
 */
package com.elnolor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one, in the foreground: SET_DOWNLOADED
 * marks KEY cached at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file) and writes
 * the file. SAVED or ERROR carries all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Differs from the saver's id 2, so the two notifications do not replace each other.
	 */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.music.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A missing file starts an empty map, while a bad or unreadable file ends as ERROR and
			// nothing is written.
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setTempPath(key, intent.getStringExtra("com.example.music.extra.PATH"));
			map.setCached(key, true);
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.example.music.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras are copied back, such as KEY, PATH and the file name, so a
		// receiver can match the result to its request.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
