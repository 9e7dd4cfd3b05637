package com.cymelin.Hussain;

final class TrackLoadListener implements InfoCallback
{
    final Audio576853 owner;
    final AudioItem item;

    TrackLoadListener(Audio576853 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onComplete(LoadResult trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void infoNotFound(String uri)
    {
        // The page that failed is kept, so it is not asked for again.
        owner.lastBad7Html = uri;
    }
}
