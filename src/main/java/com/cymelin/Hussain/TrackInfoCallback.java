/*
 * Receives track info and copies it, together with the item's title and description, into the
 * activity's track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.cymelin.Hussain;

final class TrackInfoCallback implements InfoCallback {

	final AudioItem item;
	final Audio576850 activity;
	TrackInfoCallback(Audio576850 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year instead of
		// nulls.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
