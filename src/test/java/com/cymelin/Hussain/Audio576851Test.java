/*
 * Checks Audio576851's track info dialog: for a bundled asset it shows the playlist title and
 * description and ignores the tags the retriever holds, an asset that cannot be opened still gets
 * its title, and the loading dialog shown with no pending track closes with an error toast.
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

public class Audio576851Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576851.class;
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescriptionButNotItsTags() {
		// Only the artist tag is registered, so a null artist text proves the screen does not read
		// tags.
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
		assertEquals(null, dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitle() {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		// No missing.wav is provided, so opening the item fails; the title must still come from
		// the playlist.
		playlist.getItem(SECOND_TONE).uri = "missing.wav";
		Dialog dialog = trackInfo(SECOND_TONE);
		assertEquals("Second tone", dialogText(dialog, R.id.title_text));
		assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
	}

	@Test
	public void theLoadingDialogWithNoTrackPendingClosesWithAToast() {
		// as when it comes back after a recreation once its track info had arrived
		activity.showDialog(3);
		host.settle();
		assertEquals(string("error_could_not_get_selected_item"), toast());
		// removed from the screen's dialogs (Robolectric's removeDialog does not dismiss it)
		assertNull(shadowOf(activity).getDialogById(3));
	}
}
