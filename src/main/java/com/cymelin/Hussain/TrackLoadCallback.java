package com.cymelin.Hussain;

/**
 * Receives track load results for one item and hands them back to the activity.
 */
final class TrackLoadCallback implements TrackLoader.LoadCallback {
	
	final Audio576850 activity;
	final AudioItem item;
	
	TrackLoadCallback(Audio576850 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String html, int reason) {
		// Only reasons -3 and -1 keep the returned html on the activity; other failures are
		// dropped silently.
		if (reason == -3
				|| reason == -1) {
			
			activity.lastBadHtml = html;
		}

	}

}
