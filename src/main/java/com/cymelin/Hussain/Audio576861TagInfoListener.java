package com.cymelin.Hussain;

/**
 * Tag lookup callback for one Audio576861 item. It fills the owner's track info fields and shows
 * dialog 2.
 */
final class Audio576861TagInfoListener
implements InfoCallback
{
    final Audio576861 owner;
    final AudioItem item;
    
    Audio576861TagInfoListener(final Audio576861 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 shows the results.
        this.owner.removeDialog(3);
        // The finished task is no longer referenced.
        this.owner.currentTask = null;
        // The title always comes from the item. Only artist, album and year come from the fetched
        // info.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null, so a missing lookup result clears values left from a
            // previous track.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream status section is always cleared; neither source supplies it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll is reset so the dialog starts at the top for this item.
        this.owner.trackInfoScrollY = 0;
        // Set only after every field the dialog shows has been filled, and before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
