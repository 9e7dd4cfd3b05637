package com.cymelin.Hussain;

/**
 * Lightweight callback that shows the track info dialog once track info is available.
 */
final class TrackInfoCallbackAlt implements TrackInfoListener {

	final Audio576852 owner;
	final AudioItem item;

	TrackInfoCallbackAlt(Audio576852 audio576852, AudioItem item) {
		owner = audio576852;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never up together.
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, whatever the track info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.tryLoadTrackArt();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDisplay();
		owner.showDialog(2);
	}
}
