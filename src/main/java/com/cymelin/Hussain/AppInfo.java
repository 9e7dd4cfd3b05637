package com.cymelin.Hussain;

import android.content.Context;

/**
 * The app's name for share texts: getAppNameId gives the resource id of the app's label, which
 * getAppName turns into text.
 */
public class AppInfo {

	static int getAppNameId(Context context) {
		// labelRes is 0 when the label is a literal string rather than a resource, and getAppName
		// then falls back to loadLabel.
		return context.getApplicationInfo().labelRes;
	}

	/** The string of the given id, or the app's label when the id is 0 or less. */
	static String getAppName(Context context, int id) {
		return id > 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
