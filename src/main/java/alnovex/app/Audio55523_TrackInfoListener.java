/*
 * Runs when a fetch yields track info. It swaps the progress dialog for the track-info dialog of
 * one item, taking artist, album and year from the lookup and the rest from the item.
 */
package alnovex.app;

/**
 * Fills the track info fields for one item and opens dialog 2 after dismissing dialog 3.
 */
final class Audio55523_TrackInfoListener implements TrackInfoListener {
    final Audio55523 owner;
    final AudioItem audioItem;

    Audio55523_TrackInfoListener(Audio55523 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        // Resets every field and showingTrackInfo, so any value not set below is blank instead of
        // left over from the previous track.
        this.owner.clearTrackInfoState();
        // Title and description always come from the audio item. A null trackInfo leaves artist,
        // album and year blank.
        this.owner.trackInfoTitle = this.audioItem.title;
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
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.refreshTrackInfoViews();
        // Fields are set and the views refreshed before the dialog is shown, so it opens with
        // current values.
        this.owner.showingTrackInfo = true;
        // Drops the built dialog so that showDialog creates a new one. onCreateDialog then
        // refreshes the new views from the fields set above.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
    }
}
