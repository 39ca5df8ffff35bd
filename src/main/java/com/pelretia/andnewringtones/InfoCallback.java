package com.pelretia.andnewringtones;

/** Gets a sound's tags on the UI thread; null when the sound could not be read. */
interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
