/*
 * Fills the owner's track fields from the item alone: its title and description are used, and
 * artist, album, year and shoutcast are blanked. It closes dialog 3, hides the refresh action,
 * refreshes the adapter and then shows dialog 2.
 */
package com.pelretia.andnewringtones;

final class ShowDefaultTrackInfo implements Runnable {
	final Audio591493 owner;

	final AudioItem item;

	ShowDefaultTrackInfo(Audio591493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.refreshTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
