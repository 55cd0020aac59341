package alnovex.app;

import android.widget.Toast;

final class Audio64820_TrackInfoNotFound implements Runnable {
	final Audio64820 owner;

	Audio64820_TrackInfoNotFound(Audio64820 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
