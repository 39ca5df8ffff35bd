package com.pelretia.andnewringtones;

/*
 * Receives the results and actions for an audio item.
 */
final class Audio591496PickerListener implements ResultDialogs.ResultListener {
  final Audio591496 owner;
  final AudioItem item;

  Audio591496PickerListener(final Audio591496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResults(TrackMetadata searchResults) {
    owner.showTrackInfo(item, searchResults);
  }

  @Override
  public final void onError(String url, int code) {
    // only codes -3 and -1 are remembered
    switch (code) {
    case -3:
    case -1:
      owner.lastBadHtml = url;
      break;
    }
  }
}
