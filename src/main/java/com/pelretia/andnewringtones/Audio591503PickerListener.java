/*
 * Routes a picker's metadata and the stored item to showTrackInfo, and filters errors by code
 * before recording one in lastBadHtml.
 */
package com.pelretia.andnewringtones;

final class Audio591503PickerListener implements ResultDialogs.ResultListener {

    final Audio591503 owner;
    final AudioItem item;

    Audio591503PickerListener(final Audio591503 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResults(final TrackMetadata results) {
        owner.showTrackInfo(item, results);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML
        if(errorCode != -3 && errorCode != -1) {
            // For example a code of -2 returns here, and lastBadHtml keeps its earlier value.
            return;
        }
        owner.lastBadHtml = html;
    }
}
