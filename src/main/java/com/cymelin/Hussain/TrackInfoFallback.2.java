package com.cymelin.Hussain;

/**
 * Lightweight fallback that shows the track info dialog without extra track details.
 */
final class TrackInfoFallback implements Runnable {

	final Audio576851 owner;
	final AudioItem item;

	TrackInfoFallback(Audio576851 audio576851, AudioItem item) {
		owner = audio576851;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the callback path, but every detail field is forced empty.
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		// Display is refreshed before the new title and description are set; the dialog shows with
		// them afterwards.
		owner.updateTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.tryLoadTrackArt();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
