/*
 * Shows the lookup result for one item. It removes dialog 3, stops the refresh animation and fills
 * the owner's trackInfo fields from the item and the result. It then refreshes the adapter and the
 * track info and opens dialog 2.
 */
package com.pelretia.andnewringtones;

final class Audio591501InfoCallback implements InfoCallback {
	final Audio591501 audio;
	final AudioItem item;
	Audio591501InfoCallback(Audio591501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

   	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
   		audio.removeDialog(3);
   		audio.stopRefreshAnimation();
   		
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year; shoutcast is cleared in
		// both cases.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}
