/*
 * Writes a registered cache map to its file on the worker thread, one intent at a time, while
 * running as a foreground service. If no map is registered under the name, it answers ERROR
 * without touching the file.
 */
package com.elnolor.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Each cache service that runs in the foreground has its own notification id; the updater uses
	 * 3.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification the cache's foreground services show on the "audio_cache" channel. */
	static Notification notification(Context context) {
		// setOnlyAlertOnce keeps repeated posts of this notification from sounding again.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start goes to the foreground before its intent is queued, so a save that is still
		// waiting also runs as a foreground service.
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// A name with no registered map yields ERROR and leaves the file as it is.
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.music.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
