package com.cymelin.Hussain;

import android.widget.Toast;

/**
 * Reports a failed lookup. currentTask and pendingItem are left unchanged here.
 */
final class Audio576861TrackInfoErrorToast
implements Runnable
{
    final Audio576861 owner;
    
    Audio576861TrackInfoErrorToast(final Audio576861 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // This path only closes dialog 3 and reports the failure, without opening dialog 2.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
