package com.cymelin.Hussain;

final class Audio576861$16
implements InfoCallback
{
    final Audio576861 this$0;
    final AudioItem val$item;
    
    Audio576861$16(final Audio576861 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onComplete(final LoadResult loadResult) {
        this.this$0.loadTrackInfo(this.val$item, loadResult);
    }
    
    @Override
    public final void infoNotFound(final String lastBadHtml) {
        // The page that failed is recorded, so it is not asked for again.
        {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
