package com.cymelin.Hussain;

final class TrackLoadListener implements TrackMetadataLoader.TrackListener
{
    final Audio576853 owner;
    final AudioItem item;

    TrackLoadListener(Audio576853 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio576853.loadTrackInfo(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the error codes -3 and -1 store the message; every other code is ignored.
        if(i == -3 || i == -1)
            owner.lastBad7Html = s;
    }
}
