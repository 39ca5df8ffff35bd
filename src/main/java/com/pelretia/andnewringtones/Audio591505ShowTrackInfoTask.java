/*
 * Opens ID_DIALOG_TRACK_INFO for an item with no lookup result. It first removes
 * ID_DIALOG_GETTING_TRACK_INFO, takes title and description from the item, and clears artist,
 * album, year and shoutcast.
 */
package com.pelretia.andnewringtones;

final class Audio591505ShowTrackInfoTask implements Runnable {
	final Audio591505 owner;
	final AudioItem item;
	
	Audio591505ShowTrackInfoTask(final Audio591505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio591505.ID_DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshAction();
		// refreshTrackInfo is called here before the fields are set, with refreshList and
		// showDialog after them.
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio591505.ID_DIALOG_TRACK_INFO);
	}
}
