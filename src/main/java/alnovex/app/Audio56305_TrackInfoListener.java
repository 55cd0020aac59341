/*
 * Turns a found TrackInfo into the track-info dialog for one item. All state is cleared first,
 * then rebuilt from the lookup and the item, and the dialog is created anew.
 */
package alnovex.app;

/**
 * Fills the track-info fields from the lookup result and opens dialog 2.
 */
final class Audio56305_TrackInfoListener implements TrackInfoListener
{
    final Audio56305 owner;
    final AudioItem item;

    Audio56305_TrackInfoListener(Audio56305 audio56305, AudioItem audioitem)
    {
        owner = audio56305;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio64820.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so the previous track's values never remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whatever the lookup returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Without this, showDialog would reuse the dialog built for an earlier track. Removing it
        // makes onCreateDialog inflate new views and copy in the fields set above.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio64820.DIALOG_TRACK_INFO);
    }
}
