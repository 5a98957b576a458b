// Small stand-in for the Android support library class android.support.v4.content.ContextCompat (not served here).
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static ComponentName startForegroundService(Context context, Intent intent) {
		return context.startForegroundService(intent);
	}
}
