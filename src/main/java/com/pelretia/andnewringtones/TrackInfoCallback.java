/*
 * Puts fetched track info into the owner's fields and shows dialog 2 after closing dialog 3. Title
 * and description always come from the item.
 */
package com.pelretia.andnewringtones;

final class TrackInfoCallback implements InfoCallback {
	final Audio591493 owner;

	final AudioItem item;

	TrackInfoCallback(Audio591493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();

		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year with empty strings rather than leaving
		// the previous track's values.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
