package com.cymelin.Hussain;

final class ClearTrackInfoRunnable implements Runnable
{
    final Audio576854 owner;
    final AudioItem currentTrack;

    ClearTrackInfoRunnable(Audio576854 owner, AudioItem currentTrack)
    {
        super();
        this.owner = owner;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only title and description; the pending item is cleared before
        // the fields are set.
        owner.removeDialog(3);

        owner.currentAsyncTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = currentTrack.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = currentTrack.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
