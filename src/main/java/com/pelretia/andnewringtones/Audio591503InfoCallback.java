/*
 * Applies a track info lookup result for one item to the owner. It removes dialog 3, stops the
 * refresh animation and sets the trackInfo fields from the item and the result. It then refreshes
 * the adapter and the track info and shows dialog 2.
 */
package com.pelretia.andnewringtones;

final class Audio591503InfoCallback implements InfoCallback {

    final Audio591503 owner;
    final AudioItem item;

    Audio591503InfoCallback(final Audio591503 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        owner.stopRefreshAnimation();

        owner.trackInfoTitle = item.title;
        // On a null result the three looked-up fields become empty strings, so the dialog still
        // opens with the item's title and description.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();

        owner.showDialog(2);
    }
}
