/*
 * Shows dialog 2 for the item without any lookup result. Dialog 3 is removed and the animation
 * stopped, title and description are taken from the item, and artist, album, year and shoutcast
 * are set to empty strings.
 */
package com.pelretia.andnewringtones;

final class Audio591503ShowTrackInfoTask implements Runnable {

    final Audio591503 owner;
    final AudioItem item;

    Audio591503ShowTrackInfoTask(final Audio591503 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();

        // This runs before the trackInfo fields are assigned; refreshAdapter and showDialog(2)
        // come after them.
        owner.refreshTrackInfo();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
