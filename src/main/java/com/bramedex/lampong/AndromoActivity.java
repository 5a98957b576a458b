/*
 * Abstract base activity whose onCreate runs the subclass hooks in a fixed order: it sets the
 * content layout, then the title, then calls loadAds when isAdsEnabled is true. After creation,
 * onPostCreate resolves two theme colors and hands them to setControlColors.
 */
package com.bramedex.lampong;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity {
	public static class SharedState {
		public boolean initialized;
		public boolean adsAllowed;
	}

	protected abstract void setContentLayout();

	protected abstract String getActivityTitle();

	protected abstract String getActivityType();

	protected abstract boolean isAdsEnabled();

	public abstract String[] getActivityClasses();

	protected abstract void setControlColors(int controlsColor, int colorPrimary);

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentLayout();
		setTitle(getActivityTitle());
		if (isAdsEnabled()) {
			loadAds();
		}
	}

	/**
	 * Runs after onCreate, so the layout set there already exists when the subclass colors its
	 * controls; the first argument is the window background color and the second the theme's
	 * colorPrimary.
	 */
	@Override
	protected void onPostCreate(Bundle savedState) {
		super.onPostCreate(savedState);
		setControlColors(
			ThemeUtils.resolveColor(this, android.R.attr.colorBackground),
			ThemeUtils.resolveColor(this, R.attr.colorPrimary)
		);
	}

	public void loadAds() {
	}

	protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return menu.hasVisibleItems();
	}
}
