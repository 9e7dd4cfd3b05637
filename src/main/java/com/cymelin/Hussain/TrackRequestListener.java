package com.cymelin.Hussain;

/**
 * Lightweight listener for receiving track metadata callbacks.
 */
final class TrackRequestListener implements InfoCallback {

	final Audio576851 owner;
	final AudioItem item;

	TrackRequestListener(Audio576851 audio576851, AudioItem item) {
		owner = audio576851;
		this.item = item;
	}

	@Override
	public final void onComplete(LoadResult metadata) {
		// Forwards the metadata together with the item this listener was built for.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void infoNotFound(String uri) {
		// The page that failed is kept on the owner, so it is not asked for again.
		owner.lastBadHtml = uri;
	}
}
