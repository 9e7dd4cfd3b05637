package com.cymelin.Hussain;

final class Audio576856StreamInfoListener implements InfoCallback {
	
	final Audio576856 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onComplete(LoadResult trackmetadata) {
		this$0.showTrackInfoDialog(val$item, trackmetadata);
	}

	@Override
	public final void infoNotFound(String s) {
		// The page that failed is kept as lastBadHtml, so it is not asked for again.
		{
			this$0.lastBadHtml = s;
		}
	}
	
	Audio576856StreamInfoListener(Audio576856 audio576856, AudioItem audioitem) {
		this$0 = audio576856;
		val$item = audioitem;
	}
}
