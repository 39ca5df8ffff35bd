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
		owner.removeDialog(3);
		Audio591505.access$4600(owner);
		owner.trackInfoTitle = item.title;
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
		Audio591505.access$4400(owner);
		owner.showingTrackInfo = true;
		Audio591505.access$4800(owner);
		owner.showDialog(2);
	}
}
