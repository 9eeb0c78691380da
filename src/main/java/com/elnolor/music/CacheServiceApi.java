/*
 * Describes how a bound client reads and sets per-track cache state, keyed by the track URL.
 */
package com.elnolor.music;

/**
 * What a bound client may ask of the audio cache: the state of each item, keyed by track URL.
 */
public interface CacheServiceApi {

	/**
	 * Receives the key and the new status on each status change, as AudioCacheMap.setStatus shows.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemStatus(String key, CacheItem.Status status);

	void setItemCached(String key, boolean value);

	void setProgress(String key, int value);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);

	/**
	 * The boolean reports whether the item was deleted.
	 */
	boolean deleteItem(String key);
}
