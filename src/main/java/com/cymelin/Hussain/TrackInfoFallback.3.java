package com.cymelin.Hussain;

/**
 * Shows only the item's own title and description when no track info is available.
 */
final class TrackInfoFallback implements Runnable {
	final Audio576857 outer;
	final AudioItem item;

	TrackInfoFallback(Audio576857 audio576857, AudioItem audioitem) {
		outer = audio576857;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.getTitleLayouts();
		// Unlike TrackInfoLoaded, updateResults runs before the fields are set and before
		// showingTrackInfo becomes true.
		outer.updateResults();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
