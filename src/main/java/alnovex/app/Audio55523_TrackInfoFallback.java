package alnovex.app;

/**
 * Shows track info built only from the item's own title and description, with every fetched field
 * left blank.
 */
final class Audio55523_TrackInfoFallback implements Runnable {
    final Audio55523 this$0;
    final AudioItem audioItem;

    Audio55523_TrackInfoFallback(Audio55523 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
