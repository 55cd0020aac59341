package alnovex.app;

/**
 * The player's side of the playlist managers: it keeps the playlist that a manager last handed
 * over when a load or an expansion succeeded.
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
