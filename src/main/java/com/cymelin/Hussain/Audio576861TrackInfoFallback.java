/*
 * Shows track info for an item when no fetched details are available. It closes dialog 3, clears
 * the running task and fills the owner's fields with the item's title and description, leaving
 * artist, album, year and stream blank. It then resets scrolling and opens dialog 2.
 */
package com.cymelin.Hussain;

final class Audio576861TrackInfoFallback
implements Runnable
{
    final Audio576861 owner;
    final AudioItem item;
    
    Audio576861TrackInfoFallback(final Audio576861 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        // Unlike Audio576861TagInfoListener, pendingItem is reset here before the fields are filled
        // rather than after.
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
