package com.pelretia.andnewringtones;

final class Audio591499ShowTrackInfoTask implements Runnable {
	
    final Audio591499 owner;
    final AudioItem item;

    Audio591499ShowTrackInfoTask(Audio591499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio591499.access$4600(owner);
        Audio591499.access$4800(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio591499.access$4400(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

};
