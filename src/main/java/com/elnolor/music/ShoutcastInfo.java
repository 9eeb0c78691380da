/*
 * Parses a status page body into the stream's up flag and its song title.
 */
package com.elnolor.music;

/**
 * The SHOUTcast status page (/7.html): its body is
 * "listeners,status,peak,max,unique,bitrate,song title", status 1 while the stream is up.
 */
final class ShoutcastInfo {
	final boolean streamUp;
	final String songTitle;

	private ShoutcastInfo(boolean streamUp, String songTitle) {
		this.streamUp = streamUp;
		this.songTitle = songTitle;
	}

	/** Returns null when the page is not a status page. */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped first, and the limit of 7 keeps commas inside the title, so
		// "2,1,3,32,3,128,Song A, live" gives "Song A, live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		for (int i = 0; i < 6; i++) {
			if (!fields[i].trim().matches("\\d+")) {
				return null;
			}
		}
		// Any digit string but "0" counts as up, and the title keeps its spaces.
		return new ShoutcastInfo(!"0".equals(fields[1].trim()), fields[6]);
	}
}
