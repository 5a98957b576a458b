/*
 * Resolves theme attributes to resource ids and colors, and picks active and inactive colors from
 * a theme's primary and secondary text colors; getThemeColors builds the two-entry array that
 * getActiveColor and getInactiveColor read.
 */
package com.bramedex.lampong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			// An unresolved attribute gives 0, which is not a valid resource id.
			return 0;
		}
		return value.resourceId;
	}

	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	public static int[] getThemeColors(Context context, int themeResId) {
		Context themed = new ContextThemeWrapper(context, themeResId);
		return new int[] {
			resolveColor(themed, android.R.attr.textColorPrimary),
			resolveColor(themed, android.R.attr.textColorSecondary)
		};
	}

	public static int getActiveColor(int[] colors) {
		return colors[0];
	}

	public static int getInactiveColor(int[] colors, int activeColor) {
		if (colors[1] != activeColor) {
			return colors[1];
		}
		// When both colors match, the active color is used at half alpha, e.g. alpha 255 becomes
		// 127.
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
