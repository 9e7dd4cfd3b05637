package com.cymelin.Hussain;

/**
 * Lightweight listener for receiving track metadata callbacks.
 */
final class TrackRequestListener implements RemoteInfoTask.TrackListener {

	final Audio576851 owner;
	final AudioItem item;

	TrackRequestListener(Audio576851 audio576851, AudioItem item) {
		owner = audio576851;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Forwards the metadata together with the item this listener was built for.
		owner.handleTrackRadioChange(item, metadata);
	}

	@Override
	public final void onError(String html, int i) {
		// Error codes -3 and -1 are the only ones that keep the HTML on the owner; any other code
		// is dropped without effect.
		if (i == -3 || i == -1) {
			owner.lastBadHtml = html;
		}
	}
}
