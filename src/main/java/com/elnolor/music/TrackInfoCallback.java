/*
 * Lets TrackInfoTask hand its result back from onPostExecute.
 */
package com.elnolor.music;

/**
 * Receives a track's tags on the main thread, or null when its source could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
