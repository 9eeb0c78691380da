/*
 * Holds one cache entry, with volatile fields because downloads and the UI touch it from different
 * threads.
 */
package com.elnolor.music;

/**
 * One track in the audio cache: where its file is, whether the file is complete, and how its
 * download goes.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path and READY are the defaults, both for a new item and for the empty item.
	 */
	volatile String path = "";
	volatile boolean cached;
	volatile int progress;
	volatile Status status = Status.READY;

	static CacheItem empty() {
		return new CacheItem();
	}
}
