/*
 * Shows a lookup result for one item. It removes ID_DIALOG_GETTING_TRACK_INFO, calls
 * stopRefreshAction and fills the owner's trackInfo fields from the item and the result. It then
 * refreshes the list and the track info and opens ID_DIALOG_TRACK_INFO.
 */
package com.pelretia.andnewringtones;

final class Audio591505InfoCallback implements InfoCallback {
	final Audio591505 owner;
	final AudioItem item;
	
	Audio591505InfoCallback(Audio591505 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio591505.ID_DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshAction();
		owner.trackInfoTitle = item.title;
		// When the result is null, artist, album and year are set to empty strings; shoutcast is
		// emptied either way.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(Audio591505.ID_DIALOG_TRACK_INFO);
	}
}
