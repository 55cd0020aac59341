/*
 * Has a single method, so a lambda can receive the parsed TrackInfo.
 */
package alnovex.app;

/**
 * Receives the track info read from a track's tag.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
