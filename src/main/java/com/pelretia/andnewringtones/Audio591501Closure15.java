package com.pelretia.andnewringtones;

import android.content.DialogInterface;

final class Audio591501Closure15 implements TrackSearch.ResultListener {
	final Audio591501 audio;
	final AudioItem item;
	Audio591501Closure15(Audio591501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResults(SearchResults results) {
		Audio591501.access$2700(audio, item, results);
	}

	@Override
	public final void onDialogButton(String badHtml, int which) {
    	switch (which)
    	{
    	case DialogInterface.BUTTON_POSITIVE:
    	case DialogInterface.BUTTON_NEUTRAL:
    		audio.lastBadHtml = badHtml;
     		break;
    	}
	}
}
