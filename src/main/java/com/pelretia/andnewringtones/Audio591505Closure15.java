package com.pelretia.andnewringtones;

import android.content.DialogInterface;

final class Audio591505Closure15 implements ResultDialogs.ResultListener {
	final Audio591505 owner;
	final AudioItem item;
	
	Audio591505Closure15(Audio591505 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResults(final TrackMetadata results) {
		Audio591505.access$2700(owner, item, results);
	}

	@Override
	public final void onError(final String originalSearch, final int buttonId) {
		switch(buttonId) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			owner.lastBadHtml = originalSearch;
			break;
		}
	}
}
