/*
 * Routes the outcome of a track search back to the Audio591493 owner: results are shown for the
 * stored item, and only error reasons -3 or -1 keep the returned HTML on the owner.
 */
package com.pelretia.andnewringtones;

final class SearchResultListener implements ResultDialogs.ResultListener {
	final Audio591493 owner;

	final AudioItem item;

	SearchResultListener(Audio591493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResults(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorReason) {
		if (errorReason == -3 || errorReason == -1) {
			owner.lastBadHtml = badHtml;
		}
	}

}
