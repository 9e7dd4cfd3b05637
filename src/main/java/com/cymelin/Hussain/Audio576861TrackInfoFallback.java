package com.cymelin.Hussain;

final class Audio576861$18
implements Runnable
{
    final Audio576861 this$0;
    final AudioItem val$item;
    
    Audio576861$18(final Audio576861 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's own title and description, clearing
        // the other fields.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        // Unlike the TrackInfoCallback path, pendingItem is reset here before the fields are filled
        // rather than after.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
