package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a screen whose list holds an m3u entry: its playlist manager expands the list,
 * saves it and hands it back.
 */
public abstract class ExpandableScreenTest extends ScreenTest {

	/** The status the screen's playlist manager reports. */
	abstract PlaylistStatus managerStatus();

	@Test
	public void theExpandedListHoldsTheTracksOfItsM3u() {
		// Seven rows: the m3u entry is replaced by the tracks it lists. Row 6 is the last of them.
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Listed tone two", rowTitle(6));
	}

	@Test
	public void refreshExpandsTheListAgainWithASpinner() {
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The refresh item's action view stays expanded as a spinner while the expand runs. It
		// collapses once the manager has saved the list.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertEquals(7, list().getAdapter().getItemCount());
	}

	/** The progress dialog comes back with the turned screen before its list does, and asks again. */
	@Test
	public void aTurnWhileTrackInfoLoadsAsksAgainBeforeTheListIsBack() {
		// The pending item is set before the recreate, so the recreated screen has a track to show
		// in its dialog.
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		ReflectionHelpers.setField(activity, "pendingItem", playlist.getItem(FIRST_TONE));
		controller.recreate();
		activity = controller.get();
		activity.showDialog(3);
		// The title is filled in later, once the track info arrives, so the check waits for it
		// instead of reading at once.
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("First tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void skippingBeforeTheListArrivesSaysThereIsNone() {
		// A second screen that has only been set up has no playlist yet, so skipping back is
		// refused with a toast.
		Activity second = Robolectric.buildActivity(screen()).setup().get();
		second.findViewById(R.id.prev).performClick();
		assertEquals(string("error_no_playlist"), toast());
	}
}
