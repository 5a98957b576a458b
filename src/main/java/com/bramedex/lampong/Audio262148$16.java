package com.bramedex.lampong;

final class Audio262148$16 implements MetadataFetchTask.TrackLoadListener {
	final /* synthetic */ Audio262148 this$0;
	final /* synthetic */ AudioItem val$ti;

	Audio262148$16(Audio262148 audio262148, AudioItem audioitem) {
		this$0 = audio262148;
		val$ti = audioitem;
	}

	@Override
    public final void onTrackLoaded(StreamInfo streaminfo) {
		Audio262148.access$3200(this$0, val$ti, streaminfo);
	}

	@Override
    public final void onTrackLoadError(String str, int i) {
		switch (i) {
		default:
			break;
		case -3:
		case -1:
			this$0.lastBadHtml = str;
			break;
		}
	}
}
