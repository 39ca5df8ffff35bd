package com.pelretia.andnewringtones;

/** How the audio service plays a track: the app only streams through its own player. */
public enum PlayerType {
	STREAM
}
