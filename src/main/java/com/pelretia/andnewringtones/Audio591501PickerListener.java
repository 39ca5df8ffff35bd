/*
 * Sends a picker's metadata with the stored item to showTrackInfo, and on error stores the text in
 * lastBadHtml for two codes.
 */
package com.pelretia.andnewringtones;

import android.content.DialogInterface;

final class Audio591501PickerListener implements ResultDialogs.ResultListener {
	final Audio591501 audio;
	final AudioItem item;
	Audio591501PickerListener(Audio591501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResults(TrackMetadata results) {
		audio.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String badHtml, int which) {
    	switch (which)
    	{
    	// DialogInterface.BUTTON_POSITIVE is -1 and BUTTON_NEUTRAL is -3, so these are the codes
    	// kept; -2 or any other falls out of the switch unchanged.
    	case DialogInterface.BUTTON_POSITIVE:
    	case DialogInterface.BUTTON_NEUTRAL:
    		audio.lastBadHtml = badHtml;
     		break;
    	}
	}
}
