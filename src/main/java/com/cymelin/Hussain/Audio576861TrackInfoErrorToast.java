package com.cymelin.Hussain;

import android.widget.Toast;

final class Audio576861$19
implements Runnable
{
    final Audio576861 this$0;
    
    Audio576861$19(final Audio576861 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG. This path only closes dialog 3 and reports
        // the failure, without opening dialog 2.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
