/*
 * Fills the owner's track info fields for one item and replaces dialog 3 with dialog 2 once the
 * track info arrives. Title and description always come from the item, while artist, album and
 * year come from the TrackInfo or become empty when it is null.
 */
package com.cymelin.Hussain;

final class Audio576856TagInfoListener implements InfoCallback {

    final Audio576856 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // Clearing the pending task and item marks this request as finished.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    Audio576856TagInfoListener(Audio576856 audio576856, AudioItem audioitem) {
        owner = audio576856;
        item = audioitem;
    }
}
