// Small stand-in for the Android support library class android.support.v4.view.MenuItemCompat (not served here).
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
