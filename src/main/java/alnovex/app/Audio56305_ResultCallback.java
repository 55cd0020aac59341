/*
 * Ties one metadata fetch to the item tapped on Audio56305. The fetch task calls onResult or
 * onError, and only onResult leads on to a dialog or a toast.
 */
package alnovex.app;

/**
 * Callback for loading one item's result; holds the activity and the item so the result can be
 * shown against that item.
 */
final class Audio56305_ResultCallback implements MetadataFetchTask.ResultCallback
{
    final Audio56305 owner;
    final AudioItem item;

    Audio56305_ResultCallback(Audio56305 audio56305, AudioItem audioitem)
    {
        owner = audio56305;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // showTrackInfo picks the path: a null result, a result with track info, or a result
        // without it.
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only an HTML page or an HTTP error status keeps the returned HTML; any other error code
        // is ignored.
        if (errorCode == MetadataFetchTask.ERROR_HTML || errorCode == MetadataFetchTask.ERROR_HTTP_STATUS)
        {
            owner.lastBadHtml = html;
            return;
        }
    }
}
