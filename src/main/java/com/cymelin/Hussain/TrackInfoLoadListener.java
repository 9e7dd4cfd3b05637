package com.cymelin.Hussain;

final class TrackInfoLoadListener implements TrackInfoListener
{

    final Audio576853 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio576853 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info dialog 2 is shown, so both never stay open together.
        owner.removeDialog(3);
        Audio576853.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This listener always clears the shoutcast field, even when track info is returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio576853.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // The panel is refreshed after showingTrackInfo is set, so it sees the new state.
        Audio576853.refreshTrackInfoPanel(owner);
        owner.showDialog(2);
    }
}
