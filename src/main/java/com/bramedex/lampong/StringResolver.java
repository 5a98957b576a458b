/*
 * Maps an activity index to its title string through a resource array of names.
 */
package com.bramedex.lampong;

import android.content.Context;
import android.content.res.Resources;

public class StringResolver {
	public static String getActivityName(Context context, int index) {
		Resources resources = context.getResources();
		String name = resources.getStringArray(R.array.activity_000_classes)[index];
		// Looks up the string named name + "_activity_title"; a missing one gives id 0, so
		// getString throws.
		return context.getString(resources.getIdentifier(name + "_activity_title", "string", context.getPackageName()));
	}
}
