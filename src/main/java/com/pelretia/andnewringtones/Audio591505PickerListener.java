/*
 * Forwards a picker's metadata with the stored item to showTrackInfo; on error it records the url
 * argument in lastBadHtml for two codes.
 */
package com.pelretia.andnewringtones;

import android.content.DialogInterface;

final class Audio591505PickerListener implements ResultDialogs.ResultListener {
	final Audio591505 owner;
	final AudioItem item;
	
	Audio591505PickerListener(Audio591505 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResults(final TrackMetadata results) {
		owner.showTrackInfo(item, results);
	}

	@Override
	public final void onError(final String url, final int code) {
		switch(code) {
		// BUTTON_NEUTRAL is -3 and BUTTON_POSITIVE is -1; every other code is ignored.
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			owner.lastBadHtml = url;
			break;
		}
	}
}
