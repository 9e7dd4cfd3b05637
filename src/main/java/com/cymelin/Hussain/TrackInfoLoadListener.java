/*
 * Receives a TrackInfo lookup result and fills the owning Audio576853's track-info fields before
 * showing dialog 2. Title and description always come from the AudioItem; artist, album and year
 * come from the result, or become empty strings when it is null. The shoutcast text and scroll
 * position are reset, and trackInfoTask is cleared so the lookup counts as finished.
 */
package com.cymelin.Hussain;

final class TrackInfoLoadListener implements InfoCallback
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
        owner.removeDialog(3);
        owner.trackInfoTask = null;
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
