/*
 * Holds the three ID3v1 fields that LoadResult parses, as trimmed strings that can be empty.
 */
package alnovex.app;

/**
 * Artist, album and year of a track, as its tag gives them.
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
