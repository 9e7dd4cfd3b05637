package com.cymelin.Hussain;

import android.widget.Toast;

final class Audio576856TrackInfoErrorToast
    implements Runnable {

    final Audio576856 owner;

    @Override
    public final void run() {
        // pendingTask and pendingItem are left as they are here.
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio576856TrackInfoErrorToast(Audio576856 audio576856) {
        owner = audio576856;
    }
}
