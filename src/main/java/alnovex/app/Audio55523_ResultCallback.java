package alnovex.app;

/**
 * Receives a metadata fetch result for one audio item and shows it as track info.
 */
final class Audio55523_ResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio55523 this$0;
    final AudioItem audioItem;

    Audio55523_ResultCallback(Audio55523 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.this$0.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
