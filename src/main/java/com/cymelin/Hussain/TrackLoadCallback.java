package com.cymelin.Hussain;

/**
 * Receives track load results for one item and hands them back to the activity.
 */
final class TrackLoadCallback implements InfoCallback {
	
	final Audio576850 activity;
	final AudioItem item;
	
	TrackLoadCallback(Audio576850 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(LoadResult result) {
		
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void infoNotFound(String uri) {
		// The page that failed is kept on the activity, so it is not asked for again.
		activity.lastBadHtml = uri;

	}

}
