/*
 * Runs each load on the IntentService worker thread, one intent at a time, so reading the file
 * never blocks the main thread. The map is registered only after the whole file has been read, so
 * a failed read registers nothing. The broadcast's last word is the result, and MERGE_AND_DELETE
 * is not used here but passed back so the receiver can decide what to do with the loaded map.
 */
package com.elnolor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map and registers it with AudioCacheService
 * under that name. The result, LOADED, FILE_NOT_FOUND or ERROR, carries FILENAME and the
 * MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
		String result;
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			// A bad marker or a short file ends here as ERROR, and no map is registered.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.music.extra.FILENAME", filename);
		broadcast.putExtra("com.example.music.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
