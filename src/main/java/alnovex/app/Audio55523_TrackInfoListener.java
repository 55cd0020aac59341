package alnovex.app;

/**
 * Fills the track info fields for one item and opens dialog 2 after dismissing dialog 3.
 */
final class Audio55523_TrackInfoListener implements TrackInfoListener {
    final Audio55523 this$0;
    final AudioItem audioItem;

    Audio55523_TrackInfoListener(Audio55523 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        // Title and description always come from the audio item. A null trackInfo leaves artist,
        // album and year blank.
        this.this$0.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.refreshTrackInfoViews();
        // Fields are set and the views refreshed before the dialog is shown, so it opens with
        // current values.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
