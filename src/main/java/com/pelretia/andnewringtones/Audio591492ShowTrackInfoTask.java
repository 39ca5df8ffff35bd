package com.pelretia.andnewringtones;

final class Audio591492ShowTrackInfoTask implements Runnable {
    final Audio591492 owner;
    final AudioItem item;

    Audio591492ShowTrackInfoTask(Audio591492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio591492.DIALOG_GETTING_TRACK_INFO);
        owner.collapseRefreshAction();
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio591492.DIALOG_SHOW_TRACK_INFO);
    }
}
