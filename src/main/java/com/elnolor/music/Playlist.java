/*
 * Holds a fixed playlist with its tracks in a read-only list. Store reads a playlist file and
 * writes one: load fills the Store's fields, Playlist(Store, Context) copies them, and write takes
 * the fields back out. Expander starts from an id and a list of tracks, adds tracks from parallel
 * arrays and builds a new Playlist. Store and Expander both have a volatile state that a cancel
 * from another thread sets, and they check it between tracks.
 */
package com.elnolor.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its id, name, author, description and artwork. Playlists do not
 * change: a Store reads and writes one, an Expander builds a longer one.
 */
public class Playlist {
	final String id;
	final String name;
	final String author;
	final String description;
	final String artworkUrl;
	final List<AudioItem> files;

	/**
	 * The context is not used; the fields are taken from the store as load left them.
	 */
	Playlist(Store store, Context context) {
		this(store.id, store.name, store.author, store.description, store.artworkUrl, store.files);
	}

	private Playlist(String id, String name, String author, String description, String artworkUrl,
			List<AudioItem> files) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.description = description;
		this.artworkUrl = artworkUrl;
		// The tracks are copied and then wrapped read-only, so later changes to a Store's or
		// Expander's list never show through.
		this.files = Collections.unmodifiableList(new ArrayList<>(files));
	}

	/**
	 * Reads and writes the file form of a playlist: a marker, the time it was saved, the texts and
	 * then each track. Empty texts stand for null ones.
	 */
	static class Store {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final int MARKER = 0x504c5331;

		/**
		 * PENDING until load starts, then FINISHED, FAILED or CANCELLED.
		 */
		volatile State state = State.PENDING;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private String id;
		private String name;
		private String author;
		private String description;
		private String artworkUrl;
		private final List<AudioItem> files = new ArrayList<>();

		Store() {
		}

		Store(Playlist pl) {
			id = pl.id;
			name = pl.name;
			author = pl.author;
			description = pl.description;
			artworkUrl = pl.artworkUrl;
			files.addAll(pl.files);
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it is not
		 * a playlist. A cancel while it reads stops it there.
		 */
		void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(fileName)))) {
				if (in.readInt() != MARKER) {
					throw new IOException(fileName + " is not a playlist");
				}
				// A loaded playlist gets back "" for any text that was written as null.
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				author = in.readUTF();
				description = in.readUTF();
				artworkUrl = in.readUTF();
				for (int n = in.readInt(); n > 0; n--) {
					// A cancel leaves files with only the tracks read so far, and the state stays
					// CANCELLED.
					if (isCancelled()) {
						return;
					}
					files.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			} catch (IOException e) {
				// Only a running load turns into FAILED, so a read that was cancelled keeps
				// CANCELLED even when it throws.
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
				throw e;
			}
			// A cancel that came during the read keeps its CANCELLED state here.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			out.writeInt(MARKER);
			// The save time is written on every write, and load reads it back into timestamp.
			out.writeLong(System.currentTimeMillis());
			for (String s : new String[] {id, name, author, description, artworkUrl}) {
				out.writeUTF(s == null ? "" : s);
			}
			out.writeInt(files.size());
			for (AudioItem item : files) {
				for (String s : new String[] {item.file, item.title, item.description, item.trackType}) {
					out.writeUTF(s == null ? "" : s);
				}
			}
		}
	}

	/**
	 * Builds a new playlist from an id and tracks, with tracks added from string arrays.
	 */
	static class Expander {
		/**
		 * Has no FAILED state, because adding tracks from arrays cannot fail on I/O.
		 */
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;
		String name;
		String author;
		String description;
		String artworkUrl;
		private final String id;
		private final List<AudioItem> files;

		Expander(String id, List<AudioItem> files) {
			this.id = id;
			// The list is copied, so an immutable list such as Collections.emptyList can be passed
			// in and still be added to.
			this.files = new ArrayList<>(files);
		}

		/** Adds one track for each URL; the other arrays hold its title, description and type. */
		Expander addTracks(String[] fileUrls, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Calling addTracks again while RUNNING leaves the state unchanged.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// The other three arrays need at least fileUrls.length entries, and the loop stops
			// adding at the first cancel.
			for (int i = 0; i < fileUrls.length && !isCancelled(); i++) {
				files.add(new AudioItem(fileUrls[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/** Returns null once cancelled. */
		Playlist build() {
			// A cancel after the last addTracks call still yields null, so a partly expanded list
			// is never built.
			if (isCancelled()) {
				return null;
			}
			state = State.FINISHED;
			return new Playlist(id, name, author, description, artworkUrl, files);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
