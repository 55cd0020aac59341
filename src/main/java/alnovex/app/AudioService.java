package alnovex.app;

/**
 * Stand-in for the app's audio player service, which is not part of this code: it only takes the
 * two calls the playlist managers make, and keeps the playlist that a manager last handed over
 * when a load or an expansion succeeded.
 */
final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Receives the playlist that was expanded, before the manager replaces it by the result.
	 */
	static void onPlaylistExpanded(Playlist prototype) {
		playlist = prototype;
	}
}
