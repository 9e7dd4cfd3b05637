/*
 * Shows the track-info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields and resetting the scroll position to the top.
 */
package com.cymelin.Hussain;

final class TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio576850 act;
	
	TrackInfoFallback(Audio576850 act, AudioItem item) {
		this.act = act;
		this.item = item;
	}
	@Override
	public final void run() {
		
		// show fallback track info
		act.removeDialog(3);
		act.stopTimeBlink();
		act.pendingItem = null;
		act.trackInfoTitle = item.title;
		act.trackInfoArtist = "";
		act.trackInfoAlbum = "";
		act.trackInfoYear = "";
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = item.description;
		act.trackInfoScrollY = 0;
		act.showingTrackInfo = true;
		act.showDialog(2);
	}

}
