/*
 * Reads the saved player type from default shared preferences, giving STREAM when unset.
 */
package com.bramedex.lampong;

import android.content.Context;

public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
			.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws when the stored name matches no constant.
		return PlayerType.valueOf(name);
	}
}
