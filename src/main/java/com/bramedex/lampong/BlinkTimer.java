/*
 * Main-thread timer: its runnable calls the blink action and, while running is true, reposts
 * itself every 500 ms. Callers set running and post runnable through handler to start it; clearing
 * running stops it after the current tick.
 */
package com.bramedex.lampong;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public final int intervalMillis = 500;
	public boolean running;

	public BlinkTimer(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
