/*
 * showTrackInfo runs this when the fetch result is null. The progress dialog is removed and a long
 * toast reports that no track info was found.
 */
package alnovex.app;

import android.widget.Toast;

/**
 * Failure path for the track-info lookup.
 */
final class Audio56305_TrackInfoNotFound
    implements Runnable
{
    final Audio56305 owner;

    Audio56305_TrackInfoNotFound(Audio56305 audio56305)
    {
        owner = audio56305;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        // The track fields are left as they were.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
