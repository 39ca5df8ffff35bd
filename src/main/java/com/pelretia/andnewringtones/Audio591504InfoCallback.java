/*
 * Fills the owner's trackInfo fields for one item from a lookup result, after removing dialog 3
 * and stopping the refresh animation. It then updates the recycler adapter and the track info and
 * opens dialog 2.
 */
package com.pelretia.andnewringtones;

final class Audio591504InfoCallback implements InfoCallback {
	private final Audio591504 outer;
	private final AudioItem item;
	
	Audio591504InfoCallback(Audio591504 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Shows the track info dialog with the received info.
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// A null result yields empty artist, album and year, never null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateRecyclerAdapter();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
