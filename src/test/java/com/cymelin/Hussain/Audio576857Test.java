/*
 * Checks Audio576857, whose track info shows an asset's tags above its playlist description and
 * whose playlist belongs to a bound player. A failed open and a restored progress without a track
 * both close the progress without a toast; play after stop resumes from the seek position when the
 * player's resume flag is set; a remote track that fails to play stops the player and puts the
 * error in the title.
 */
package com.cymelin.Hussain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

public class Audio576857Test extends ScreenTest {

	/**
	 * Row index of the track played from the loopback URL that the last test makes the media
	 * player reject.
	 */
	static final int REMOTE_TONE = 3;

	@Override
	Class<? extends Activity> screen() {
		return Audio576857.class;
	}

	/** The screen's list; the player shares the instance once it is bound. */
	Playlist playlist() {
		// Reading through the player means the tests change the same list the player plays from.
		return player().getPlaylist();
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		DataSource asset = assets();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone Take");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		Dialog dialog = trackInfo(FIRST_TONE);
		assertEquals("Low Tone Take", dialogText(dialog, R.id.title_text));
		assertEquals("Tone Maker", dialogText(dialog, R.id.artist_text));
		assertEquals("Test Tones", dialogText(dialog, R.id.album_text));
		assertEquals("2018", dialogText(dialog, R.id.year_text));
		assertEquals("A low tone", dialogText(dialog, R.id.description_text));
	}

	// Robolectric's activity forgets a removed dialog without closing it as Android does, so the
	// tests look for the dialogs the screen still holds

	@Test
	public void anAssetThatCannotBeOpenedClosesTheProgressSilently() {
		playlist().getItem(FIRST_TONE).uri = "missing.wav";
		contextItem(TRACK_INFO, FIRST_TONE);
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		assertNull(toast());
	}

	@Test
	public void aProgressRestoredWithoutItsTrackJustCloses() {
		// Android shows a saved progress dialog again when the screen is recreated; Robolectric does not
		activity.showDialog(3);
		host.settle();
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		assertNull(toast());
	}

	@Test
	public void playKeepsThePlayersResumeFlag() {
		row(FIRST_TONE).performClick();
		host.settle();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Reports a user seek to 1500 ms, the least position the resume check accepts.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		menu(R.id.stop);
		// The flag is set after stop, so play must keep it rather than reset it; the position
		// check then shows playback resumed.
		player().setResumePlayback(true);
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertTrue(player().getPosition() >= 1500);
	}

	@Test
	public void aTrackThatFailsToPlayShowsTheError() {
		// The exception is bound to that exact URL, so only the remote track fails to load.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.wav"),
				new IOException("no such file"));
		row(REMOTE_TONE).performClick();
		host.settle();
		assertTrue(player().isStopped());
		assertTrue(shown(R.id.track_title).contains("no such file"));
	}
}
