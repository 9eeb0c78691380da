/*
 * Runs one download at a time on the IntentService worker thread. It sends DOWNLOADING first, then
 * streams the body to TO_PATH, sending PROGRESS no more often than the interval, and ends with
 * exactly one of DOWNLOADED, CANCELLED or ERROR. An HTTP status of 400 or more, or an unacceptable
 * content type, becomes an IOException, so it takes the same path as a network failure: the file
 * is deleted and ERROR carries the message. onDestroy sets a flag that the copy loop checks, which
 * turns a stopped service into a cancelled download.
 */
package com.elnolor.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. Every broadcast, DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, carries the extras of the intent that started it; a
 * download that does not end in DOWNLOADED keeps no file.
 */
public class FileDownloader extends IntentService {
	/** PROGRESS goes out at most this often. */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
	 */
	private volatile boolean destroyed;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		File file = new File(intent.getStringExtra("com.example.music.extra.TO_PATH"));
		// The list holds lower-case media types without parameters, matched against the response's
		// type.
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
		broadcast("DOWNLOADING", extras);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.music.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Status codes below 400, such as a 3xx that was not followed, still go on to read the
			// body.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// total is -1 when the server sends no length, and the done == total check is then
			// never true.
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The stop check comes after a read, so the chunk just read is dropped rather
					// than written.
					if (destroyed) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// The chunk that brings done up to total is always reported, so a known-length
					// download ends with PROGRESS at 100%; at 8 KB chunks, 1 MB sent within 250 ms
					// gives a single PROGRESS.
					if (now - reported >= PROGRESS_INTERVAL_MILLIS || done == total) {
						reported = now;
						Intent progress = broadcastIntent("PROGRESS", extras);
						progress.putExtra("com.example.music.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.example.music.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// A download stopped part way is deleted and sent as CANCELLED rather than DOWNLOADED.
			if (destroyed) {
				file.delete();
				broadcast("CANCELLED", extras);
			} else {
				broadcast("DOWNLOADED", extras);
			}
		} catch (IOException e) {
			// A partial file is removed on any I/O failure.
			file.delete();
			Intent error = broadcastIntent("ERROR", extras);
			error.putExtra("com.example.music.extra.ERROR_MESSAGE", e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(String name, Bundle extras) {
		Intent intent = new Intent("com.example.music.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		return intent;
	}

	private void broadcast(String name, Bundle extras) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, extras));
	}

	@Override
	public void onDestroy() {
		// The flag is set before super.onDestroy, so the running loop sees it on its next read.
		destroyed = true;
		super.onDestroy();
	}
}
