package com.cymelin.Hussain;

final class Audio576867TrackInfoCallback implements TrackInfoCallback {
    final Audio576867 owner;
    final AudioItem item;

    Audio576867TrackInfoCallback(Audio576867 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 opens, so the two are never shown together.
        this.owner.removeDialog(3);
        Audio576867.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            // When no info comes back, the fields are blanked so nothing left over from an earlier
            // track is shown.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio576867.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        Audio576867.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
