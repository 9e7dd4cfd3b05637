package com.cymelin.Hussain;

final class Audio576861$16
implements MetadataFetchTask.LoadCallback
{
    final Audio576861 this$0;
    final AudioItem val$item;
    
    Audio576861$16(final Audio576861 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audio576861.access$2900(this.this$0, this.val$item, loadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the HTML. Other codes are dropped without any effect.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
