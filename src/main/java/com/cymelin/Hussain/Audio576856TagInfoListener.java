package com.cymelin.Hussain;

final class Audio576856TagInfoListener implements InfoCallback {

    final Audio576856 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before showing dialog 2 with the fetched details.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with only the item title and description filled
        // in.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, so text from an earlier item never appears in the dialog.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before the dialog is shown, after the fields it displays have been filled.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    Audio576856TagInfoListener(Audio576856 audio576856, AudioItem audioitem) {
        this$0 = audio576856;
        val$item = audioitem;
    }
}
