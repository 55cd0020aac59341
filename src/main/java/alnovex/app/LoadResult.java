/*
 * Wraps the bytes a metadata fetch kept from the end of a track and parses them as an ID3v1 tag
 * when one is there.
 */
package alnovex.app;

import java.nio.charset.StandardCharsets;

/**
 * What a metadata fetch read of a track: the last bytes of its file, where an ID3v1 tag stands.
 */
final class LoadResult {
	/** The size of an ID3v1 tag, which fills the last bytes of the file. */
	static final int TAG_SIZE = 128;

	private final byte[] tail;

	LoadResult(byte[] tail) {
		this.tail = tail;
	}

	/**
	 * Returns the tag's artist, album and year, or null when the file ends with no ID3v1 tag. The
	 * tag starts with "TAG", then title, artist and album of 30 bytes each and a year of 4.
	 */
	TrackInfo getTrackInfo() {
		// A tail shorter than the tag, or one without "TAG" exactly 128 bytes from its end, gives
		// null.
		if (tail.length < TAG_SIZE || tail[tail.length - TAG_SIZE] != 'T'
				|| tail[tail.length - TAG_SIZE + 1] != 'A' || tail[tail.length - TAG_SIZE + 2] != 'G') {
			return null;
		}
		// Field offsets after the three marker bytes are title at 0, artist at 30, album at 60 and
		// year at 90; the title is skipped.
		int start = tail.length - TAG_SIZE + 3;
		return new TrackInfo(field(start + 30, 30), field(start + 60, 30), field(start + 90, 4));
	}

	/**
	 * Reads at most length bytes from offset and stops at the first zero byte. It decodes them as
	 * ISO-8859-1 and trims, so "Blue" followed by zero padding gives "Blue".
	 */
	private String field(int offset, int length) {
		int end = offset;
		while (end < offset + length && tail[end] != 0) {
			end++;
		}
		return new String(tail, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
