// Small stand-in for the Android support library class android.support.v4.app.ActivityCompat (not served here).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Calls the API 23 method directly; the support class also serves older levels.
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
