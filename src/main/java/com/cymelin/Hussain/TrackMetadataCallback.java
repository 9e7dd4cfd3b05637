package com.cymelin.Hussain;

final class TrackMetadataCallback implements MetadataLoader.LoadCallback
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
    public final void onLoaded(LoadResult loadResult)
    {
        Audio576854.showTrackInfo(owner, currentTrack, loadResult);
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only status codes -3 and -1 record the URL; other errors are ignored.
        if (status == -3 || status == -1)
        {
            owner.lastBad7Html = url;
        }
    }
}
