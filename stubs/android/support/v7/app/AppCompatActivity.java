// Small stand-in for the Android support library class android.support.v7.app.AppCompatActivity (not served here).
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
