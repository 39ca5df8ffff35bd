package com.pelretia.andnewringtones;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio591493 owner;

	final AudioItem item;

	TrackInfoCallback(Audio591493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopPlayingQuietly();

		owner.trackTitle = item.title;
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
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.playCurrentTrack();
		owner.showDialog(2);
	}
}
