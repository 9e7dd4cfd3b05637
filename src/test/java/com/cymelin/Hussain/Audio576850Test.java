package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio576850Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576850.class;
	}

	@Test
	public void theExpandedListHoldsTheTracksOfItsM3u() {
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Listed tone two", rowTitle(6));
	}

	@Test
	public void refreshExpandsTheListAgainWithASpinner() {
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio576850_PlaylistManager.getStatus(activity));
		assertEquals(7, list().getAdapter().getItemCount());
	}

	@Test
	public void skippingBeforeTheListArrivesSaysThereIsNone() {
		Activity second = Robolectric.buildActivity(Audio576850.class).setup().get();
		second.findViewById(R.id.next).performClick();
		assertEquals(string("error_no_playlist"), toast());
	}
}
