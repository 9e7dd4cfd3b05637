package com.cymelin.Hussain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the control bar, read from the toolbar theme the app's theme names.
 */
public class ThemeAttributes {

	/** The resource a theme attribute points to, 0 if the theme has none. */
	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so the id is that of the final resource rather than an
		// intermediate attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context styled with the given theme. */
	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** Colour of active controls: the theme's primary text colour. */
	static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	/** Colour of inactive controls: the theme's secondary text colour, else the active one at half alpha. */
	static int getInactiveColor(Context themed, int activeColor) {
		// This is the fallback when the theme has no secondary colour. E.g. opaque white
		// 0xFFFFFFFF gives 0x7FFFFFFF (alpha 255 / 2 = 127).
		int halfAlpha = Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = values.getColor(0, halfAlpha);
		// The array must not be read after recycle.
		values.recycle();
		return color;
	}

	static int getActiveColor(int textColor) {
		return textColor;
	}

	/** The colour a theme attribute gives, 0 if it gives none. */
	static int getColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// A missing attribute and a transparent colour both give 0, so callers cannot tell them
		// apart.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
