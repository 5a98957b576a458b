/*
 * Builds a one-line device summary: the maker and model, the Android release and API level, and
 * the default display's width, height and density in dpi. It returns null when the activity's
 * window manager has no default display.
 */
package com.bramedex.lampong;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DeviceUtils {
	public static String getDeviceInfo(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		if (display == null) {
			return null;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
			+ " (API " + Build.VERSION.SDK_INT + "), " + metrics.widthPixels + "x" + metrics.heightPixels
			+ " " + metrics.densityDpi + "dpi";
	}
}
