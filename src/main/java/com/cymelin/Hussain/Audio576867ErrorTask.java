package com.cymelin.Hussain;

import android.widget.Toast;

final class Audio576867ErrorTask implements Runnable {
    final Audio576867 owner;

    Audio576867ErrorTask(Audio576867 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 means Toast.LENGTH_LONG. The progress dialog is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
