/*
 * Used by showTrackInfo when the fetch result is null. The track-info fields and showingTrackInfo
 * stay as they were, and no track-info dialog opens.
 */
package alnovex.app;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be found.
 */
final class Audio55523_TrackInfoNotFound implements Runnable {
    final Audio55523 owner;

    Audio55523_TrackInfoNotFound(Audio55523 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
