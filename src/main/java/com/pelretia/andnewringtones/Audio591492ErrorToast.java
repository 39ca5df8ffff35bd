package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591492ErrorToast implements Runnable {
    final Audio591492 owner;

    Audio591492ErrorToast(Audio591492 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio591492.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
