package com.pelretia.andnewringtones;

/*
 * Receives the results and actions for an audio item.
 */
final class Audio591496Closure15 implements ResultDialogs.ResultListener {
  final Audio591496 owner;
  final AudioItem item;

  Audio591496Closure15(final Audio591496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResults(TrackMetadata searchResults) {
    Audio591496.access$2700(owner, item, searchResults);
  }

  @Override
  public final void onError(String cmd, int html) {
    // only codes -3 and -1 are remembered
    switch (html) {
    case -3:
    case -1:
      owner.lastBadHtml = cmd;
      break;
    }
  }
}
