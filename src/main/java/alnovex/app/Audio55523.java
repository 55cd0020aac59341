/*
 * Plugs this screen's own four track-info classes into Audio64820 by overriding its factory
 * methods. fetchTrackInfo and showTrackInfo call these methods, so every fetch started here
 * reports through the Audio55523 classes.
 */
package alnovex.app;

/**
 * The track list screen of Audio64820 under another name, with its own track-info callbacks.
 */
public class Audio55523 extends Audio64820 {
	@Override
	MetadataFetchTask.ResultCallback createResultCallback(AudioItem item) {
		return new Audio55523_ResultCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio55523_TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallback(AudioItem item) {
		return new Audio55523_TrackInfoFallback(this, item);
	}

	@Override
	Runnable createNotFound() {
		return new Audio55523_TrackInfoNotFound(this);
	}
}
