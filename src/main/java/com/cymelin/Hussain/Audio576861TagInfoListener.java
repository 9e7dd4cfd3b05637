package com.cymelin.Hussain;

final class Audio576861$17
implements InfoCallback
{
    final Audio576861 this$0;
    final AudioItem val$item;
    
    Audio576861$17(final Audio576861 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 shows the results.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        // The title always comes from the item. Only artist, album and genre come from the fetched
        // info.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null, so a missing lookup result clears values left from a
            // previous track.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Notes are always cleared; neither source supplies them.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
