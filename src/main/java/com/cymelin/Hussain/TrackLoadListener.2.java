package com.cymelin.Hussain;

/**
 * Passes loaded metadata on to Audio576857; on error it records the URL only for response codes -1
 * and -3.
 */
final class TrackLoadListener implements TrackLoader.TrackListener {
	final Audio576857 outer;
	final AudioItem item;

	TrackLoadListener(Audio576857 audio576857, AudioItem audioitem) {
		outer = audio576857;
		item = audioitem;
	}

	@Override
	final public void onLoaded(TrackMetadata data) {
		outer.gotTrackInfo(item, data);
	}

	@Override
	final public void onError(String urlString, int responseCode) {
		if(responseCode == -1 || responseCode == -3)
			outer.lastBadHtml = urlString;
	}
}
