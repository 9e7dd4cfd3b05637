package com.cymelin.Hussain;

final class TrackInfoLoadedListener implements TrackInfoListener {
    
    final Audio576855 owner;
    final AudioItem item;
    
    TrackInfoLoadedListener(final Audio576855 owner,
            final AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 and stops time updates before dialog 2 is shown with the new details.
        this.owner.removeDialog(3);
        this.owner.stopTimeUpdates();
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.clearCurrentTimeViews();
        this.owner.showingTrackInfo = true;
        this.owner.setAlbumArt();
        this.owner.showDialog(2);
    }
    
}
