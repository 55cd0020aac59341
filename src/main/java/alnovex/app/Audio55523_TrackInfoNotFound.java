package alnovex.app;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be found.
 */
final class Audio55523_TrackInfoNotFound implements Runnable {
    final Audio55523 this$0;

    Audio55523_TrackInfoNotFound(Audio55523 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
