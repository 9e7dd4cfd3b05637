package com.cymelin.Hussain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio576854 owner;


    TrackInfoErrorRunnable(Audio576854 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and reports the failure with a long toast instead of showing the info
        // dialog.
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
