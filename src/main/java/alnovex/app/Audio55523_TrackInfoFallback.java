/*
 * Runs when a fetched result carries no track info, and rebuilds the track-info dialog for one
 * item from that item's own fields.
 */
package alnovex.app;

/**
 * Shows track info built only from the item's own title and description, with every fetched field
 * left blank.
 */
final class Audio55523_TrackInfoFallback implements Runnable {
    final Audio55523 owner;
    final AudioItem audioItem;

    Audio55523_TrackInfoFallback(Audio55523 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        this.owner.clearTrackInfoState();
        // Dropping the old dialog first nulls its view, so refreshTrackInfoViews below returns at
        // once. showDialog then builds a fresh dialog, and onCreateDialog fills it from the fields
        // set here.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
    }
}
