package com.cymelin.Hussain;

final class Audio576856$16 implements TrackMetadataFetcher.TrackListener {
	
	final Audio576856 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		Audio576856.access$2900(this$0, val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text as lastBadHtml; any other code is ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
	
	Audio576856$16(Audio576856 audio576856, AudioItem audioitem) {
		this$0 = audio576856;
		val$item = audioitem;
	}
}
