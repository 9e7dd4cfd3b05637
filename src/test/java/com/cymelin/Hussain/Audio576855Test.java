/*
 * Checks Audio576855's track info dialog, which joins the playlist title and description with the
 * file's artist, album and year tags. A retriever exception leaves only the playlist text, a file
 * that cannot be opened gives an error toast naming its uri, and the wait dialog shown with
 * nothing pending closes with an error toast.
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

public class Audio576855Test extends ScreenTest {

	/**
	 * Id under which the screen shows its wait dialog while track info loads.
	 */
	static final int GET_TRACK_INFO_DIALOG = 3;

	@Override
	Class<? extends Activity> screen() {
		return Audio576855.class;
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		// No title tag is set, so the expected title is the playlist's.
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(assets(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("First tone", dialogText(dialog, R.id.title_text));
		assertEquals("Tone Maker", dialogText(dialog, R.id.artist_text));
		assertEquals("Tones", dialogText(dialog, R.id.album_text));
		assertEquals("2018", dialogText(dialog, R.id.year_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileWithoutReadableTagsShowsTitleAndDescription() {
		// The exception is registered for the asset source, so reading tags throws and the dialog
		// must still show the playlist text.
		ShadowMediaMetadataRetriever.addException(assets(), new IllegalArgumentException("no tags"));
		Dialog dialog = trackInfo(SECOND_TONE);
		assertEquals("Second tone", dialogText(dialog, R.id.title_text));
		assertEquals(null, dialogText(dialog, R.id.artist_text));
		assertEquals("A middle tone", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileThatCannotBeOpenedSaysSo() {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.getItem(THIRD_TONE).uri = "missing.wav";
		contextItem(TRACK_INFO, THIRD_TONE);
		// The toast is formatted with the item's uri, not its title.
		assertEquals(activity.getString(R.string.error_loading_file_asset, "missing.wav"), toast());
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(activity).getDialogById(GET_TRACK_INFO_DIALOG));
	}

	/**
	 * Android shows a recreated screen's wait dialog again (Robolectric leaves that out); when the
	 * state was saved just as the info arrived, the track is no longer pending.
	 */
	@Test
	public void aWaitDialogWithoutAPendingTrackClosesAndSaysSo() {
		// Shown directly because Robolectric does not show dialogs again on recreation.
		activity.showDialog(GET_TRACK_INFO_DIALOG);
		host.settle();
		assertEquals(string("error_could_not_get_selected_item"), toast());
		assertNull(shadowOf(activity).getDialogById(GET_TRACK_INFO_DIALOG));
	}
}
