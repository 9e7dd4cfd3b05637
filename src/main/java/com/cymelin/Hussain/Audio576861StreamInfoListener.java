package com.cymelin.Hussain;

/**
 * Hands the stream info result for the item fixed at construction to the owner's loadTrackInfo.
 */
final class Audio576861StreamInfoListener
implements InfoCallback
{
    final Audio576861 owner;
    final AudioItem item;
    
    Audio576861StreamInfoListener(final Audio576861 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onComplete(final LoadResult loadResult) {
        this.owner.loadTrackInfo(this.item, loadResult);
    }
    
    @Override
    public final void infoNotFound(final String uri) {
        // The page that failed is recorded, so it is not asked for again.
        this.owner.lastBadHtml = uri;
    }
}
