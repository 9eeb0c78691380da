/*
 * Holds the artist, album and year read from a track's tags, set once.
 */
package com.elnolor.music;

/**
 * The tags of a track file; a tag the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
