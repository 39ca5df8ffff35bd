/*
 * Opens dialog 2 for an item without a lookup result, with title and description from the item and
 * artist, album, year and shoutcast cleared.
 */
package com.pelretia.andnewringtones;

final class Audio591501ShowTrackInfoTask implements Runnable {
	final Audio591501 audio;
	final AudioItem item;
	Audio591501ShowTrackInfoTask(Audio591501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		// This refresh comes before the fields are set; refreshAdapter and showDialog follow them.
		audio.refreshTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
