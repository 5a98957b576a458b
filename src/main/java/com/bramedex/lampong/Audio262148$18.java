package com.bramedex.lampong;

final class Audio262148$18 implements Runnable {
	final /* synthetic */ Audio262148 this$0;
	final /* synthetic */ AudioItem val$ti;

	Audio262148$18(Audio262148 audio262148, AudioItem audioitem) {
		this$0 = audio262148;
		val$ti = audioitem;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		Audio262148.access$4900(this$0);
		Audio262148.access$5200(this$0);
		this$0.trackInfoTitle = val$ti.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ti.description;
		Audio262148.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
