/*
 * Shows dialog 2 for an item without a lookup result: after removing dialog 3 it takes title and
 * description from the item and sets artist, album, year and shoutcast to empty strings.
 */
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
        owner.stopRefreshProgress();
        // refreshTrackInfo is called before the fields are assigned here; only refreshList and
        // showDialog(2) follow them.
        owner.refreshTrackInfo();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

};
