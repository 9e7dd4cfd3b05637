/*
 * Lets one screen be opened from the command line and inspected outside a device. main hands the
 * screen name to the single test method open through a system property and runs it under JUnit.
 * open builds that activity, lays its window out at a fixed size, prints the visible texts and
 * saves a drawing of it.
 */
package com.cymelin.Hussain;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program in Robolectric, its host here: opens the screen named on the command line
 * (default Audio576850) through its real lifecycle, prints the texts it shows and writes a PNG
 * of it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// JUnit creates the test instance itself, so the name travels as a property; open repeats
		// the same default, so running the test directly also works.
		System.setProperty("screen", args.length > 0 ? args[0] : "Audio576850");
		Result result = new JUnitCore().run(Request.method(Start.class, "open"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The exit code is 0 when the run succeeded and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws Exception {
		String screen = System.getProperty("screen", "Audio576850");
		Host host = new Host();
		// The name must be the simple name of an Activity subclass in this package; otherwise the
		// lookup or asSubclass throws and the run fails.
		Activity activity = Robolectric.buildActivity(Class.forName("com.cymelin.Hussain." + screen)
				.asSubclass(Activity.class)).setup().get();
		host.settle();
		View root = activity.getWindow().getDecorView();
		// Exact 480 by 800 pixel specs fix the layout size, so the layout and the bitmap below
		// match.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream cannot be opened.
		try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/" + screen + ".png");
	}

	/**
	 * Walks the tree depth first in child order and skips a view that is not visible along with
	 * all of its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
