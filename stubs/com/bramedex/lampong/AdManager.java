// Stand-in for the ad network, which is not rebuilt here: it shows no ad.
package com.bramedex.lampong;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
