package com.pelretia.andnewringtones;

/*
 * Shows the basic track info of an audio item when no further info was received.
 */
final class Audio591496ShowTrackInfoTask implements Runnable {
  final Audio591496 owner;
  final AudioItem item;

  Audio591496ShowTrackInfoTask(final Audio591496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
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
