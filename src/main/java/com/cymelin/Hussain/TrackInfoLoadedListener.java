/*
 * Handles track info arriving for an item by clearing the owner's pending task, removing dialog 3
 * and filling the owner's track info fields. Title and description come from the item, while
 * artist, album and year come from the info, or are blank when it is null. The scroll position is
 * reset before dialog 2 is shown.
 */
package com.cymelin.Hussain;

final class TrackInfoLoadedListener implements InfoCallback {
    
    final Audio576855 owner;
    final AudioItem item;
    
    TrackInfoLoadedListener(final Audio576855 owner,
            final AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackItem = null;
        this.owner.showDialog(2);
    }
    
}
