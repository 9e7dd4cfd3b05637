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
        Audio576853.resetTrackInfo(owner);
        // Unlike TrackInfoLoadListener, this refreshes the panel before the fields are filled and
        // before showingTrackInfo is set.
        Audio576853.refreshTrackInfoPanel(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio576853.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
