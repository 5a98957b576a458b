package com.bramedex.lampong;

final class Audio262148$17 implements TrackInfoFromCurrentStreamListener {
	final /* synthetic */ Audio262148 this$0;
	final /* synthetic */ AudioItem val$currentTrack;

	Audio262148$17(Audio262148 audio262148, AudioItem audioitem) {
		this$0 = audio262148;
		val$currentTrack = audioitem;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio262148.access$4900(this$0);
		this$0.trackInfoTitle = val$currentTrack.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		Audio262148.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio262148.access$5200(this$0);
		this$0.showDialog(2);
	}
}
