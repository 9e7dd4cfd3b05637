package com.cymelin.Hussain;

import android.widget.Toast;

final class Audio576856TrackInfoErrorToast
    implements Runnable {

    final Audio576856 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay
        // open behind the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio576856TrackInfoErrorToast(Audio576856 audio576856) {
        this$0 = audio576856;
    }
}
