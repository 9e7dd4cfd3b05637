/*
 * Checks Audio576854's track info: a bundled file shows its playlist title and description but
 * never its tags, a file that cannot be opened gets the error_retrieving_mp3 string as its title,
 * and the progress dialog shown with nothing pending closes without a toast.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

public class Audio576854Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576854.class;
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTitleAndDescriptionButNotItsTags() {
		// Only the artist tag is set; a null artist text shows tags are not read for bundled
		// files.
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAFileThatCannotBeOpenedIsTitledWithTheError() {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.getItem(FIRST_TONE).uri = "missing.wav";
		Dialog dialog = trackInfo(FIRST_TONE);
		// The error string is formatted with the playlist title followed by a colon.
		assertEquals(activity.getString(R.string.error_retrieving_mp3, "First tone:"), dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void theProgressDialogWithNoTrackPendingJustCloses() {
		// as when it is shown again after its track's result was handed over; Robolectric's
		// removeDialog forgets the dialog without dismissing it
		activity.showDialog(3);
		host.settle();
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		// This screen closes quietly, so no toast may appear.
		assertNull(toast());
	}
}
