package com.pelretia.andnewringtones;

final class Audio591499InfoCallback implements InfoCallback {
	
    final Audio591499 owner;
    final AudioItem item;

    Audio591499InfoCallback(Audio591499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio591499.access$4600(owner);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio591499.access$4400(owner);
        owner.showingTrackInfo = true;

        Audio591499.access$4800(owner);
        owner.showDialog(2);
    }
};
