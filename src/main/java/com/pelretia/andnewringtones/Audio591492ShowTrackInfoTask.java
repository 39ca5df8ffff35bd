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
        owner.removeDialog(3);
        owner.collapseRefreshAction();
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        Audio591492 audio591492 = owner;
        String empty = "";
        audio591492.trackInfoArtist = empty;
        audio591492.trackInfoAlbum = empty;
        audio591492.trackInfoYear = empty;
        audio591492.trackInfoShoutcast = empty;
        audio591492.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
