/*
 * Checks Audio576861 as an expandable screen plus its track info flow: a file shows only its
 * playlist title and description, a remote track whose tags cannot be read gets a not-found toast
 * and still a titled dialog, a missing file gets a file-not-found toast while the progress dialog
 * stays latest, and the progress dialog shown with no item gives an error toast.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Audio576861Test extends ExpandableScreenTest {

	/**
	 * Row index of the track served from the loopback URL below.
	 */
	static final int REMOTE_TONE = 3;

	@Override
	Class<? extends Activity> screen() {
		return Audio576861.class;
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio576861_PlaylistManager.getStatus(activity);
	}

	@Test
	public void trackInfoOfAFileShowsItsTitleAndDescriptionOnly() {
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAFileWithoutTagsSaysSoAndShowsTheTitle() {
		// Tag reading throws for that remote URL alone, which leads to the not-found toast.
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
		// The latest dialog is still the progress dialog, so no info dialog opened for the missing
		// file.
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
