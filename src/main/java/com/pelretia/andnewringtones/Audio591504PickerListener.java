/*
 * Hands a picker's metadata and the stored item to showTrackInfo; an error updates lastBadHtml
 * only when its code passes the check below.
 */
package com.pelretia.andnewringtones;

final class Audio591504PickerListener implements ResultDialogs.ResultListener {
	private final Audio591504 outer;
	private final AudioItem item;
	
	Audio591504PickerListener(Audio591504 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResults(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep their URL.
		if (code != -3 && code != -1) {
			return;
		}
		// A later call with one of these codes overwrites the stored value.
		outer.lastBadHtml = url;
	}
}
