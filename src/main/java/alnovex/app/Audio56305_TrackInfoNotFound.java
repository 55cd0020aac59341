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
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the track fields are left as they were.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
