/*
 * Holds one playlist track, whose fields are fixed when it is built.
 */
package com.elnolor.music;

/**
 * One track of a playlist. The file URL is also the track's key in the audio cache.
 */
public class AudioItem {
	/** The value of trackType for a SHOUTcast stream; any other value is a plain file. */
	static final String TRACK_TYPE_SHOUTCAST = "shoutcast";

	/**
	 * The URL is null or empty when a track has no source, and showTrackInfo then shows the
	 * unavailable toast.
	 */
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
