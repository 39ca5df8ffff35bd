package com.pelretia.andnewringtones;

import android.widget.Toast;

/*
 * Responds to the failure to get the track info.
 */
final class Audio591496ErrorToast implements Runnable {
  final Audio591496 owner;

  Audio591496ErrorToast(final Audio591496 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
