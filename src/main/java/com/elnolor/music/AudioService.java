/*
 * Keeps the playlist that the playlist manager hands over after a load or an expand, and plays
 * nothing.
 */
package com.elnolor.music;

/**
 * Stand-in for the playback service, which is not part of this app's code: it only keeps the
 * playlist it would play from, as the playlist manager hands it over. There is no player.
 */
final class AudioService {
	/**
	 * Volatile because the manager may hand a playlist over from a thread other than the reader's.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist pl) {
		playlist = pl;
	}

	static void onPlaylistExpanded(Playlist pl) {
		playlist = pl;
	}
}
