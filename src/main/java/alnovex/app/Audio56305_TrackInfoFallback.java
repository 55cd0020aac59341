/*
 * Runs when showTrackInfo gets a result whose getTrackInfo() is null. It opens the track-info
 * dialog with only the item's title and description.
 */
package alnovex.app;

/**
 * Shows dialog 2 for the item with only its title and description and blank other fields.
 */
final class Audio56305_TrackInfoFallback
    implements Runnable
{
    final Audio56305 owner;
    final AudioItem item;

    Audio56305_TrackInfoFallback(Audio56305 audio56305, AudioItem audioitem)
    {
        owner = audio56305;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        // Done before the fields are set. It removes the old dialog and nulls trackInfoView, so
        // the refresh below is a no-op and onCreateDialog fills the rebuilt dialog.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Every field is overwritten so nothing from the previous item shows.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
    }
}
