/*
 * Fetches a stream server's status page on a worker thread and parses it into ShoutcastInfo.
 * doInBackground leaves the body and a code in the response and responseCode fields. AsyncTask
 * then runs onPostExecute on the main thread, which hands those fields to the callback before the
 * info, so onResponse always comes first.
 */
package com.elnolor.music;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page of a stream off the main thread. On the main thread it reports
 * the raw answer with the HTTP code, or a code of its own, and then the parsed info or null.
 */
class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> {
	/** The answer is not a status page. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** No answer came. */
	static final int NO_ANSWER = -2;
	/** The status page says the stream is down. */
	static final int STREAM_DOWN = -3;

	interface Callback {
		void onInfo(ShoutcastInfo info);

		void onResponse(String response, int responseCode);
	}

	private final Callback callback;
	private String response;
	private int responseCode;

	RemoteTrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
			// A SHOUTcast server sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			responseCode = connection.getResponseCode();
			// Codes of 400 and up read the error body, which may be absent; the response is then
			// empty.
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[4096];
					for (int n; (n = stream.read(buffer)) != -1; ) {
						body.write(buffer, 0, n);
					}
				}
			}
			response = body.toString("UTF-8");
		} catch (IOException e) {
			// A failed connection or read puts the exception text where the page would go.
			response = e.toString();
			responseCode = NO_ANSWER;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Any code but 200 keeps its HTTP code and body and gives no info.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return null;
		}
		ShoutcastInfo info = ShoutcastInfo.parse(response);
		if (info == null) {
			// The info returned here is null, so the callback gets this code and no info.
			responseCode = NOT_A_STATUS_PAGE;
		} else if (!info.streamUp) {
			responseCode = STREAM_DOWN;
			return null;
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		callback.onResponse(response, responseCode);
		callback.onInfo(info);
	}
}
