/*
 * The base screen's fetch callback. A result goes to owner.showTrackInfo for the captured item,
 * and errors are only recorded.
 */
package alnovex.app;

final class Audio64820_ResultCallback implements MetadataFetchTask.ResultCallback {
	final Audio64820 owner;
	final AudioItem item;

	Audio64820_ResultCallback(Audio64820 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		this.owner.showTrackInfo(this.item, loadResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only an HTML page or an HTTP error status keeps the raw string. Other codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTML:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			// A later error of these kinds replaces the stored page. Nothing here clears it.
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
