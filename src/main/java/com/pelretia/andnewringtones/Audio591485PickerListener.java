/*
 * Passes a picker's result for one audio item to the owner's showTrackInfo, and on error may
 * record the URL in the owner.
 */
package com.pelretia.andnewringtones;

final class Audio591485PickerListener implements ResultDialogs.ResultListener {
	private final Audio591485 owner;
	private final AudioItem audio;

	Audio591485PickerListener(Audio591485 owner, AudioItem audio) {
		this.owner = owner;
		this.audio = audio;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL.
		switch (code) {
		case -3:
		case -1:
			// Falls through to the break; every other code leaves lastBadHtml unchanged.
			this.owner.lastBadHtml = url;
		case 0:
		case 1:
		case 2:
		default:
			break;
		}
	}

	@Override
	public final void onResults(TrackMetadata trackInfo) {
		this.owner.showTrackInfo(this.audio, trackInfo);
	}
}
