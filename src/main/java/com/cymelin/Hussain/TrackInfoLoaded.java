/*
 * Receives the track info for an item, closes dialog 3, fills the activity's track-info fields,
 * and shows dialog 2. Artist, album and year are left blank when trackInfo is null. Title and
 * description always come from the item.
 */
package com.cymelin.Hussain;

final class TrackInfoLoaded implements InfoCallback {
	final Audio576857 outer;
	final AudioItem item;

	TrackInfoLoaded(Audio576857 audio576857, AudioItem audioitem) {
		outer = audio576857;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        outer.showDialog(2);
	}
}
