package com.cymelin.Hussain;

final class Audio576861$17
implements TrackInfoCallback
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
        Audio576861.access$4500(this.this$0);
        // The title always comes from the item. Only artist, album and genre come from the fetched
        // info.
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            // Empty strings rather than null, so a missing lookup result clears values left from a
            // previous track.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // Notes are always cleared; neither source supplies them.
        this.this$0.trackNotes = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio576861.access$4300(this.this$0);
        this.this$0.showTrackInfo = true;
        Audio576861.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
