/*
 * Checks Audio576853, which shows an asset's own tags in its track info dialog and falls back to
 * the playlist title and description when the asset cannot be opened. The two alarm tests start
 * from the ALARM context item and end on a refusal, one when the activity started after confirming
 * returns RESULT_CANCELED and one when storage is denied, and each expects no default alarm sound
 * afterwards.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Audio576853Test extends ScreenTest {

	@Override
	Class<? extends Activity> screen() {
		return Audio576853.class;
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		// All four tags go on the same asset source, so each dialog field must come from its
		// matching key.
		DataSource asset = assets();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("Low Tone", dialogText(dialog, R.id.title_text));
		assertEquals("Tone Maker", dialogText(dialog, R.id.artist_text));
		assertEquals("Tones", dialogText(dialog, R.id.album_text));
		assertEquals("2001", dialogText(dialog, R.id.year_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		// No missing.wav is provided, so the retriever cannot open the item and the dialog must
		// use playlist text.
		playlist.getItem(SECOND_TONE).uri = "missing.wav";
		Dialog dialog = trackInfo(SECOND_TONE);
		assertEquals("Second tone", dialogText(dialog, R.id.title_text));
		assertEquals("A middle tone", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	/** The progress dialog comes back, e.g. when the screen is restored, with no track to load. */
	@Test
	public void theProgressDialogWithNoTrackToLoadIsJustRemoved() {
		// Dialog 3 is shown directly with no track queued, as Android would show it again when
		// restoring the screen.
		activity.showDialog(3);
		host.settle();
		// Robolectric's removeDialog only forgets the dialog; Android's also dismisses it
		assertNull(shadowOf(activity).getDialogById(3));
		// Dialog 2 must not be left open in its place either.
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void refusingToLetTheAppChangeSettingsSetsNoSound() {
		allowWritingSettings(false);
		contextItem(ALARM, FIRST_TONE);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		shadowOf(activity).receiveResult(lastStartedActivity(), Activity.RESULT_CANCELED, null);
		host.settle();
		// A cancelled settings step must end the flow before any runtime permission is requested.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusingStorageSetsNoSound() {
		allowWritingSettings(true);
		contextItem(ALARM, FIRST_TONE);
		// The storage refusal is delivered straight to onRequestPermissionsResult, with ALARM as
		// the request code.
		activity.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}
