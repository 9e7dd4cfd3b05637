package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A 100x50 image that fits half the width and a quarter of the height of its recycler ancestor. */
	private static AspectRatioImageView imageView(Context context) {
		// The view takes at most half the width and a quarter of the height of the ancestor with
		// id recycler, and fits both ways.
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		// A ShapeDrawable lets the test fix the intrinsic size, giving a 2:1 ratio.
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		return view;
	}

	/** Each of the four attributes changes the result, so each must sit at the index the view reads. */
	@Test
	public void fitsTheParentShareAndKeepsTheImageRatio() {
		Context app = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = imageView(app);
		FrameLayout parent = new FrameLayout(app);
		parent.setId(R.id.recycler);
		// The ancestor's layout size, not the measure spec, sets the room.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);

		// room: 400 x 0.5 = 200 wide, 400 x 0.25 = 100 high; the 100x50 image doubles to fill it
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	/** A parent id that no ancestor has leaves the spec's room, up to the top of the window. */
	@Test
	public void aParentIdOfNoAncestorKeepsTheSpecSize() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView view = imageView(activity);
		// No view above the content view has the recycler id.
		activity.setContentView(view);

		// The spec alone gives 300 wide, and the 2:1 image gives 300 / 2 = 150 high.
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
