/*
 * Turns milliseconds into m:ss, or into h:mm:ss from one hour on, dropping partial seconds;
 * 3605000 gives 1:00:05.
 */
package com.bramedex.lampong;

import java.util.Locale;

public class TimeFormatter {
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
