package com.cymelin.Hussain;

final class EmptyTrackInfoRunnable implements Runnable {
    
    final Audio576855 owner;
    final AudioItem item;
    
    EmptyTrackInfoRunnable(final Audio576855 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTimeUpdates();
        this.owner.setAlbumArt();
        this.owner.trackTitle = this.item.title;
        // Fields are blanked so details of a previous track do not remain.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.clearCurrentTimeViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
}
