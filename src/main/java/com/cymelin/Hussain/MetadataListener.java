package com.cymelin.Hussain;

final class MetadataListener implements InfoCallback {
    
    final Audio576855 owner;
    final AudioItem item;
    
    MetadataListener(final Audio576855 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override public final void onComplete(LoadResult
            metadata) {
        this.owner.onTrackInfoLoaded(this.item, metadata);
    }
    
    @Override public final void infoNotFound(String uri) {
        // The URL that failed is kept, so it is not asked for again.
        this.owner.lastBad7Html = uri;
    }
    
}
