/*
 * Chosen by showTrackInfo for a null result. It removes the progress dialog and shows a long
 * failure toast.
 */
package alnovex.app;

import android.widget.Toast;

final class Audio64820_TrackInfoNotFound implements Runnable {
	final Audio64820 owner;

	Audio64820_TrackInfoNotFound(Audio64820 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
