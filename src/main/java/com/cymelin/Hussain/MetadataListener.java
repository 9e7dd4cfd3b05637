package com.cymelin.Hussain;

final class MetadataListener implements TrackMetadataRetriever.TrackListener {
    
    final Audio576855 owner;
    final AudioItem item;
    
    MetadataListener(final Audio576855 owner, final AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override public final void onTrackMetadata(TrackMetadata
            metadata) {
        this.owner.showTrackMetadata(this.item, metadata);
    }
    
    @Override public final void onError(String message, int fatal) {
        // Only codes -3 and -1 are kept as the owner's error message; others are ignored.
        if (fatal == -3 || fatal == -1) {
            this.owner.errorMessage = message;
        }
    }
    
}
