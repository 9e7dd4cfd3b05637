package com.cymelin.Hussain;

/**
 * Shows the stream info result in the owner's dialog for the item fixed at construction.
 */
final class Audio576856StreamInfoListener implements InfoCallback {
	
	final Audio576856 owner;
	final AudioItem item;
	
	@Override
	public final void onComplete(LoadResult trackmetadata) {
		owner.showTrackInfoDialog(item, trackmetadata);
	}

	@Override
	public final void infoNotFound(String uri) {
		// The page that failed is kept as lastBadHtml, so it is not asked for again.
		owner.lastBadHtml = uri;
	}
	
	Audio576856StreamInfoListener(Audio576856 audio576856, AudioItem audioitem) {
		owner = audio576856;
		item = audioitem;
	}
}
