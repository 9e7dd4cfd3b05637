/*
 * Checks Audio576856's track info dialog: for a bundled asset it shows the playlist title and
 * description and not the tags, it keeps that text when the asset cannot be opened, and its
 * progress dialog shown with no pending item closes without a toast.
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

public class Audio576856Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576856.class;
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescriptionButNotItsTags() {
		// The artist tag exists, so its absence in the dialog shows tags are not read.
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
		((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(SECOND_TONE).uri = "missing.wav";
		Dialog dialog = trackInfo(SECOND_TONE);
		assertEquals("Second tone", dialogText(dialog, R.id.title_text));
		assertEquals("A middle tone", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void theProgressDialogWithoutAPendingItemJustCloses() {
		activity.showDialog(3);
		host.settle();
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		assertNull(toast());
	}
}
