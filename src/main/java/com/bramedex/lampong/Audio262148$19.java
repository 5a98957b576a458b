package com.bramedex.lampong;

import android.widget.Toast;

final class Audio262148$19 implements Runnable {
	final /* synthetic */ Audio262148 this$0;

	Audio262148$19(Audio262148 audio262148) {
		this$0 = audio262148;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
