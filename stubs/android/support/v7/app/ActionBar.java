// Small stand-in for the Android support library class android.support.v7.app.ActionBar (not served here).
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void show() {
		bar.show();
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}
}
