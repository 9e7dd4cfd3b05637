/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info
 * message, leaving its track-info fields untouched.
 */
package com.cymelin.Hussain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio576853 owner;

    TrackInfoErrorRunnable(Audio576853 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
