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
	public final void onError(String str, int i) {
		// Only codes -3 and -1 keep the raw string. Other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this.owner.lastBadHtml = str;
			break;
		}
	}
}
