package com.cymelin.Hussain;

final class EmptyTrackInfoRunnable implements Runnable
{

    final Audio576853 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio576853 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike TrackInfoLoadListener, this clears the pending item before the fields are filled
        // and before showingTrackInfo is set.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
