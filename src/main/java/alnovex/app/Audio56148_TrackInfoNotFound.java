/*
 * Runs from showTrackInfo when the fetch result is null, and replaces the progress dialog with a
 * long toast built from a string resource.
 */
package alnovex.app;

import android.widget.Toast;

/**
 * Failure path for the track-info lookup.
 */
final class Audio56148_TrackInfoNotFound
    implements Runnable
{

    final Audio56148 owner;

    Audio56148_TrackInfoNotFound(Audio56148 audio56148)
    {
        owner = audio56148;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        // The track fields are left as they were.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
