/*
 * When a track-info lookup finishes, fills the owner's track-info fields from the result and the
 * current track, then removes dialog 3 and shows dialog 2.
 */
package com.cymelin.Hussain;

final class TrackInfoLoadCallback implements InfoCallback
{
    final Audio576855 owner;
    final AudioItem currentTrack;

    TrackInfoLoadCallback(Audio576855 owner, AudioItem currentTrack)
    {
        super();
        this.owner = owner;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);

        owner.infoTask = null;
        owner.trackInfoTitle = currentTrack.title;
        // A null result sets artist, album and year to empty strings; title and description always
        // come from currentTrack.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = currentTrack.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // The pending task and item are cleared before the dialog is shown.
        owner.trackItem = null;

        owner.showDialog(2);
    }
}
