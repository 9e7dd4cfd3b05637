/*
 * Runnable that shows dialog 2 with only the item's title and description after removing dialog 3,
 * blanking artist, album, year and shoutcast and clearing the pending task and item.
 */
package com.cymelin.Hussain;

final class Audio576856TrackInfoFallback
    implements Runnable {

    final Audio576856 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio576856TrackInfoFallback(Audio576856 audio576856, AudioItem audioitem) {
        owner = audio576856;
        item = audioitem;
    }
}
