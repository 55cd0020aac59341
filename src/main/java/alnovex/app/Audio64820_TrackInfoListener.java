/*
 * Chosen by showTrackInfo when the fetched result has track info. onTrackInfo merges that info
 * with the captured item's title and description and shows them in a newly built dialog.
 */
package alnovex.app;

final class Audio64820_TrackInfoListener implements TrackInfoListener {
	final Audio64820 owner;
	final AudioItem item;

	Audio64820_TrackInfoListener(Audio64820 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens.
		this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
		this.owner.clearTrackInfoState();
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year so values from the previous track do not
		// show. Title and description always come from the item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Removing the earlier dialog makes showDialog call onCreateDialog again, which inflates
		// new views and fills them from the fields set above.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
	}
}
