package com.cymelin.Hussain;

final class TrackMetadataCallback implements InfoCallback
{
    final Audio576854 owner;
    final AudioItem currentTrack;


    TrackMetadataCallback(Audio576854 owner, AudioItem currentTrack)
    {
        super();
        this.owner = owner;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void onComplete(LoadResult loadResult)
    {
        owner.showTrackInfo(currentTrack, loadResult);
    }

    @Override
    public final void infoNotFound(String url)
    {
        // The URL that failed is recorded, so it is not asked for again.
        owner.lastBad7Html = url;
    }
}
