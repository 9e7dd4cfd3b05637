package com.cymelin.Hussain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: lays out the screen through the setContentView() hook, makes the
 * layout's toolbar the action bar and shows Up when a parent screen can be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether an activity has a parent screen to go up to; the style is not used. */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String style) {
			// True only for an AndromoActivity whose parent array names at least one class that
			// can be loaded.
			return activity instanceof AndromoActivity && parentClass((AndromoActivity) activity) != null;
		}
	}

	/** The first class named by the activity's parent array that can be loaded, or null. */
	static Class<?> parentClass(AndromoActivity activity) {
		// Names are tried in order and the first one that loads wins. The default empty array
		// gives null.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before this point, because findViewById(R.id.toolbar) looks the
		// toolbar up in it.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			// Up appears only when a screen overrides isParentReachable(), which is false by
			// default.
			if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from any image: -1 tells the screen to use its toolbar theme.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Toolbar colours for the screen's controls; -1 means none, use the toolbar theme. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Screens reload their banner here. */
	public void onDelayedAdLoad() {
	}

	/** Called by the screens at the end of onCreateOptionsMenu(Menu); the flag is not used. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = parentClass(this);
			// CLEAR_TOP brings back an existing parent instance in the task instead of stacking a
			// new one.
			if (parent != null) startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// This screen finishes even when no parent class loads, so Up always leaves it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
