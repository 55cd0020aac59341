/*
 * Keeps a playlist immutable once built. The Builder collects metadata and tracks, and the
 * constructor copies the track list into an unmodifiable one. The Builder reports progress through
 * volatile flags, so another thread can watch or cancel an addTracks in progress. PlaylistLoader
 * holds one playlist and serializes it whole with Java object streams to an app-private file. It
 * tracks its progress in a volatile state that another thread can set to CANCELLED.
 */
package alnovex.app;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of tracks with the metadata that the playlist managers copy when expanding. It is
 * saved to and read from an app-private file by {@link PlaylistLoader}.
 */
public class Playlist implements Serializable {
	/**
	 * Fixed, because saved files hold every field below, and changing this value would make them
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	final String id;
	final String title;
	final String description;
	final String thumbnail;
	final String artwork;
	final String sortOrder;
	final String creator;
	final String location;
	final String comment;
	final String album;
	final String artist;
	final String fileListPath;
	final String descriptionsPath;
	final String titlesPath;
	final String trackTypesPath;
	final List<AudioItem> tracks;

	private Playlist(Builder builder) {
		id = builder.id;
		title = builder.title;
		description = builder.description;
		thumbnail = builder.thumbnail;
		artwork = builder.artwork;
		sortOrder = builder.sortOrder;
		creator = builder.creator;
		location = builder.location;
		comment = builder.comment;
		album = builder.album;
		artist = builder.artist;
		fileListPath = builder.fileListPath;
		descriptionsPath = builder.descriptionsPath;
		titlesPath = builder.titlesPath;
		trackTypesPath = builder.trackTypesPath;
		// The copy keeps later additions to the builder out of the built playlist.
		tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
	}

	/**
	 * Builds a playlist from its metadata and tracks. Another thread may cancel a build in
	 * progress; build() then gives null.
	 */
	static class Builder {
		private final String id;
		private final String title;
		String description;
		String thumbnail;
		String artwork;
		String sortOrder;
		String creator;
		String location;
		String comment;
		String album;
		String artist;
		String fileListPath;
		String descriptionsPath;
		String titlesPath;
		String trackTypesPath;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile so that a watching or cancelling thread sees their changes.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean built;

		Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per index of the four arrays, until the build is cancelled.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			// Cancel is checked before each track, so it stops after the current one. Tracks added
			// so far stay in the list, but build then gives null. The other three arrays are
			// indexed by the files array's positions.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		Playlist build() {
			if (cancelled) {
				return null;
			}
			// Set before construction, so isStarted turns false once a playlist exists.
			built = true;
			return new Playlist(this);
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True from the first track added until the playlist is built.
		 */
		boolean isStarted() {
			// Example: false for a new builder, true after addTracks, false again after build.
			return started && !built;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, an app-private file. Setting state to CANCELLED
	 * from another thread drops what a load in progress reads.
	 */
	static class PlaylistLoader {
		enum LoadState {
			NOT_LOADING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		volatile LoadState state = LoadState.NOT_LOADING;
		/** The file's last modification time, in milliseconds since the epoch. */
		long lastModified;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String fileName) throws IOException {
			// A cancel made before load keeps CANCELLED, so the file is still read but its result
			// is dropped and isLoading stays false.
			if (state != LoadState.CANCELLED) {
				state = LoadState.LOADING;
			}
			File file = context.getFileStreamPath(fileName);
			if (!file.isFile()) {
				state = LoadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			// Taken before reading, so it is updated even when the read then fails.
			lastModified = file.lastModified();
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
				Playlist read = (Playlist) in.readObject();
				// A cancel that arrives during readObject also drops the result, and the previous
				// playlist, possibly null, stays.
				if (state != LoadState.CANCELLED) {
					playlist = read;
					state = LoadState.LOADED;
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				state = LoadState.FAILED;
				// ClassNotFoundException and ClassCastException are wrapped as
				// InvalidObjectException, so callers need to catch only IOException.
				throw e instanceof IOException ? (IOException) e : new InvalidObjectException(e.toString());
			}
		}

		/**
		 * The context is not used; this gives the last loaded or given playlist, or null when
		 * there is none.
		 */
		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String fileName) throws IOException {
			// SAVING replaces any state, CANCELLED included.
			state = LoadState.SAVING;
			try (ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
				out.writeObject(playlist);
				state = LoadState.SAVED;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		boolean isLoading() {
			return state == LoadState.LOADING;
		}

		boolean isSaving() {
			return state == LoadState.SAVING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoadState.FAILED;
		}
	}
}
