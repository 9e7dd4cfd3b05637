package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Audio576861Test extends ScreenTest {

	static final int REMOTE_TONE = 3;

	@Override
	Class<? extends Activity> screen() {
		return Audio576861.class;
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
		assertEquals(PlaylistStatus.SAVED, Audio576861_PlaylistManager.getStatus(activity));
		assertEquals(7, list().getAdapter().getItemCount());
	}

	@Test
	public void skippingBeforeTheListArrivesSaysThereIsNone() {
		Activity second = Robolectric.buildActivity(Audio576861.class).setup().get();
		second.findViewById(R.id.prev).performClick();
		assertEquals(string("error_no_playlist"), toast());
	}

	@Test
	public void trackInfoOfAFileShowsItsTitleAndDescriptionOnly() {
		contextItem(TRACK_INFO, FIRST_TONE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAFileWithoutTagsSaysSoAndShowsTheTitle() {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/remote.wav"),
				new IllegalArgumentException("no tags"));
		contextItem(TRACK_INFO, REMOTE_TONE);
		assertEquals(string("error_track_information_not_found"), toast());
		assertEquals("Remote tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoOfAMissingFileSaysItWasNotFound() {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.getItem(FIRST_TONE).uri = "gone.wav";
		contextItem(TRACK_INFO, FIRST_TONE);
		assertEquals(string("error_track_file_not_found"), toast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** The progress dialog comes back with the screen (after a turn) when its answer had already come. */
	@Test
	public void aTrackInfoDialogBackWithoutItsItemSaysSo() {
		activity.showDialog(3);
		host.settle();
		assertEquals(string("error_could_not_get_selected_item"), toast());
	}
}
