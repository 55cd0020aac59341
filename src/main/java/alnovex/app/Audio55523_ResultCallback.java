/*
 * Bridges one metadata fetch back to the Audio55523 screen that started it. A result goes to
 * showTrackInfo with the item captured at creation, and some errors leave their page in
 * lastBadHtml.
 */
package alnovex.app;

/**
 * Receives a metadata fetch result for one audio item and shows it as track info.
 */
final class Audio55523_ResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio55523 owner;
    final AudioItem audioItem;

    Audio55523_ResultCallback(Audio55523 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // showTrackInfo chooses the not-found, listener or fallback path from this result.
        this.owner.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only an HTML page or an HTTP error status keeps the returned html in lastBadHtml. Other
        // errors are dropped.
        if (code == MetadataFetchTask.ERROR_HTML || code == MetadataFetchTask.ERROR_HTTP_STATUS) {
            this.owner.lastBadHtml = html;
        }
    }
}
