package com.cymelin.Hussain;

final class Audio576867LoadCallback implements PageLoader.LoadCallback {
    final Audio576867 owner;
    final AudioItem item;

    Audio576867LoadCallback(Audio576867 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio576867.access$2900(this.owner, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes keep the message; any other error is dropped silently.
        if (code == -3 || code == -1) {
            this.owner.lastHtml = message;
        }
    }
}
