package com.cymelin.Hussain;

import android.app.Activity;

public class Audio576855Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576855.class;
	}
}
