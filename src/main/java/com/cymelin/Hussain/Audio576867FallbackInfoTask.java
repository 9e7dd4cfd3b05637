package com.cymelin.Hussain;

final class Audio576867FallbackInfoTask implements Runnable {
    final Audio576867 owner;
    final AudioItem item;

    Audio576867FallbackInfoTask(Audio576867 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Every looked-up field is cleared.
        this.owner.removeDialog(3);
        Audio576867.access$4500(this.owner);
        Audio576867.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio576867.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
