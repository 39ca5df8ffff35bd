/*
 * Opens dialog 2 for an item without a lookup result. Dialog 3 is removed and the refresh
 * animation stopped, and the trackInfo fields take the item's title and description while the rest
 * are left empty.
 */
package com.pelretia.andnewringtones;

final class Audio591504ShowTrackInfoTask implements Runnable {
	private final Audio591504 outer;
	private final AudioItem item;
	
	Audio591504ShowTrackInfoTask(Audio591504 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with the item's own data only.
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		// Called before the fields are set; updateRecyclerAdapter and showDialog(2) follow them.
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateRecyclerAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
