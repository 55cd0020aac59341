/*
 * Chosen by showTrackInfo when result.getTrackInfo() is null. run removes the progress dialog and
 * rebuilds the track-info dialog for the captured item.
 */
package alnovex.app;

final class Audio64820_TrackInfoFallback implements Runnable {
	final Audio64820 owner;
	final AudioItem item;

	Audio64820_TrackInfoFallback(Audio64820 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Every other field is blanked.
		this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
		this.owner.clearTrackInfoState();
		// Comes before the fields are set, so trackInfoView is null, the refresh below returns at
		// once, and onCreateDialog fills the new dialog.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
	}
}
