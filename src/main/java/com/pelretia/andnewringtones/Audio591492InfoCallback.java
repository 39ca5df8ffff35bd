package com.pelretia.andnewringtones;

final class Audio591492InfoCallback implements InfoCallback {
    final Audio591492 owner;
    final AudioItem item;

    Audio591492InfoCallback(Audio591492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio591492.DIALOG_GETTING_TRACK_INFO);
        owner.collapseRefreshAction();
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
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(Audio591492.DIALOG_SHOW_TRACK_INFO);
    }
}
