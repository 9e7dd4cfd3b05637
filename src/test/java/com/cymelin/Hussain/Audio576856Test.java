package com.cymelin.Hussain;

import android.app.Activity;

public class Audio576856Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576856.class;
	}
}
