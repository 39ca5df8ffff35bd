package com.pelretia.andnewringtones;

import android.content.Context;

/** The user's playback preferences; the player type is the only one, and it is always STREAM. */
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
