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
        Audio576861.access$4500(this.this$0);
        // Unlike the TrackInfoCallback path, access$4700 runs here before the fields are filled
        // rather than after.
        Audio576861.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackNotes = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio576861.access$4300(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
