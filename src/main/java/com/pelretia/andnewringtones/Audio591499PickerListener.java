/*
 * Passes a picker's metadata and the stored item to showTrackInfo, and on error may record its
 * first argument in lastBadHtml, depending on the code.
 */
package com.pelretia.andnewringtones;

final class Audio591499PickerListener implements ResultDialogs.ResultListener {
	
    final Audio591499 owner;
    final AudioItem item;

    Audio591499PickerListener(Audio591499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResults(TrackMetadata results) {
        owner.showTrackInfo(item, results);
    }

    @Override
    public final void onError(String url, int code) {
        // the text is only remembered for these two error codes
        switch (code) {
            case -3:
            // Case -3 falls into -1, and the block then falls through into the empty default, so
            // no break is needed.
            case -1: {
                owner.lastBadHtml = url;
            }
            default:
                // do nothing
        }
    }

};
