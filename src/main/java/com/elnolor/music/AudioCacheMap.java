/*
 * Keeps one cache file's items in a ConcurrentHashMap, so that service callbacks and the UI can
 * read and write them from different threads. The setters create an item on demand with default
 * values, while the getters never create one and return a fresh empty item instead. Every status
 * change also goes to the volatile statusListener. load and save use the same layout, with MARKER
 * written first.
 */
package com.elnolor.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by track URL. Its file form, shared by the loader, the saver
 * and the updater, is a marker, the count and then each item's key, path and cached flag.
 */
public class AudioCacheMap {

	public interface Callback {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * EMPTY has no callback and starts with no items.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The marker is checked on load, so that another app file is not read as a cache.
	 */
	private static final int MARKER = 0x41434d31;

	volatile Callback callback;
	volatile CacheServiceApi.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(Callback callback) {
		this.callback = callback;
	}

	private CacheItem item(String key) {
		// Every setter goes through here, so setting any field of an unknown key adds that key
		// with default values.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	/** Every call is handed to the status listener, if one is set. */
	void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		CacheServiceApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	void setCached(String key, boolean value) {
		item(key).cached = value;
	}

	void setProgress(String key, int value) {
		item(key).progress = value;
	}

	void setTempPath(String key, String path) {
		item(key).path = path;
	}

	/** An item that is not in the map is the empty item. */
	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A fresh empty item is returned on each miss, so changes made to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	boolean contains(String key) {
		// The null check matters because a ConcurrentHashMap throws on a null key.
		return key != null && items.containsKey(key);
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	/** Takes in the other map's items that this one lacks; its own items win. */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// When both maps hold key K, this map keeps its own K and the other map's item is
			// dropped.
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/** The folder downloads go to: audio_cache in the temporary folder, the app's cache folder on Android. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	String createTempPath(String key) {
		// Each temporary path gets a random name, so two downloads of the same key never share a
		// file.
		return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
	}

	/** Reads a map from the app's file; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(filename)))) {
			if (in.readInt() != MARKER) {
				throw new IOException(filename + " is not an audio cache");
			}
			// The count is read first, and a count of zero or less reads no items.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
			}
		}
		return map;
	}

	void save(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Writing from a snapshot keeps the count equal to the number of entries written, even
			// if items change during the write.
			Map<String, CacheItem> copy = new HashMap<>(items);
			out.writeInt(MARKER);
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().cached);
			}
		}
	}
}
