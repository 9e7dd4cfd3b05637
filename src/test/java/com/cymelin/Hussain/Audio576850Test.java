/*
 * Binds the inherited ExpandableScreenTest checks to Audio576850 and the status its playlist
 * manager reports.
 */
package com.cymelin.Hussain;

import android.app.Activity;

public class Audio576850Test extends ExpandableScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576850.class;
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio576850_PlaylistManager.getStatus(activity);
	}
}
