/*
 * On run, removes the owner's dialog 3, so a later showDialog(3) creates it anew through
 * onCreateDialog, and shows a long toast saying the track info could not be obtained.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591499ErrorToast implements Runnable {
	
    final Audio591499 owner;

    Audio591499ErrorToast(Audio591499 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
