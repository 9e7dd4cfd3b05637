package com.cymelin.Hussain;

final class Audio576856TrackInfoFallback
    implements Runnable {

    final Audio576856 this$0;
    final AudioItem val$item;

    /**
     * Shows the info dialog with only the item title and description, clearing the artist, album,
     * year and shoutcast fields so none remain from an earlier item.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, the same order as in the track info
        // listener.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio576856TrackInfoFallback(Audio576856 audio576856, AudioItem audioitem) {
        this$0 = audio576856;
        val$item = audioitem;
    }
}
