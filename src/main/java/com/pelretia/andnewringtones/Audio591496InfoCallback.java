/*
 * Finishes a track-info lookup for one audio item. When the info arrives it closes dialog 3 and
 * stops the refresh animation. It then copies the item's title and description, plus the received
 * artist, album and year (or blanks when info is null), into the owner's fields before opening
 * dialog 2.
 */
package com.pelretia.andnewringtones;

/*
 * Receives the track info for an audio item and shows it.
 */
final class Audio591496InfoCallback implements InfoCallback {
  final Audio591496 owner;
  final AudioItem item;

  Audio591496InfoCallback(final Audio591496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    owner.trackInfoTitle = item.title;
    if (info != null) {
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
