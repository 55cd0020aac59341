/*
 * Holds one playlist track as four final strings; as a Serializable it is written inside a saved
 * Playlist.
 */
package alnovex.app;

import java.io.Serializable;

/**
 * One track of a playlist: the URL of its file, its title, description and track type.
 */
public class AudioItem implements Serializable {
	/**
	 * Fixed, because changing it would make playlist files saved earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
