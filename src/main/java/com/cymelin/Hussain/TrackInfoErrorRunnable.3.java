package com.cymelin.Hussain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio576855 owner;
    
    TrackInfoErrorRunnable(final Audio576855 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and tells the user the track info could not be fetched.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
