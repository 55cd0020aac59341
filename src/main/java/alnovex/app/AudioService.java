/*
 * Keeps, in one volatile static field, the playlist a manager last handed over after a load or an
 * expansion, so any thread reads the latest one.
 */
package alnovex.app;

/**
 * Stand-in for the app's audio player service, which is not part of this code: it only takes the
 * two calls the playlist managers make, and keeps the playlist that a manager last handed over
 * when a load or an expansion succeeded.
 */
final class AudioService {
	/**
	 * Null until the first handover; each call replaces the whole playlist.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Receives the expanded playlist, which the manager keeps from now on.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
