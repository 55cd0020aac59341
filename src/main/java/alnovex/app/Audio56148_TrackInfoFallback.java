/*
 * Used by showTrackInfo when the fetched result has no track info, so the dialog still opens with
 * what the item itself holds.
 */
package alnovex.app;

/**
 * Shows dialog 2 for the item with only its title and description and blank other fields.
 */
final class Audio56148_TrackInfoFallback
    implements Runnable
{

    final Audio56148 owner;
    final AudioItem item;

    Audio56148_TrackInfoFallback(Audio56148 audio56148, AudioItem audioitem)
    {
        owner = audio56148;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        // Removing the previous dialog here nulls trackInfoView, so refreshTrackInfoViews below
        // does nothing. The fields reach the screen when showDialog builds and fills a new dialog.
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
