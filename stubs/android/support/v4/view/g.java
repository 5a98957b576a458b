// Small stand-in for the Android support library class MenuItemCompat, under its shrunk name g (not served here).
package android.support.v4.view;

import android.view.MenuItem;

public class g {
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
