/*
 * Reads the first source with MediaMetadataRetriever to build a TrackInfo in the background. The
 * callback then gets it in onPostExecute, or gets null when reading throws a runtime exception.
 */
package com.elnolor.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track file, given as a local path or a URL, off the main thread.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
	private final TrackInfoCallback callback;

	TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A leading slash marks a local file path; anything else is opened as a URL with an
			// empty header map.
			if (sources[0].startsWith("/")) {
				retriever.setDataSource(sources[0]);
			} else {
				retriever.setDataSource(sources[0], new HashMap<String, String>());
			}
			return new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// A source that can't be opened or read ends here as null info.
			return null;
		} finally {
			// release runs on every path, and its own failure is ignored so it can't replace the
			// result.
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
