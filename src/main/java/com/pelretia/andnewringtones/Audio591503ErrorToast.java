/*
 * On run, drops the owner's dialog 3, which also dismisses it if it is showing, and shows a long
 * toast that the track info could not be fetched.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class  Audio591503ErrorToast implements Runnable {

    final Audio591503 owner;

    Audio591503ErrorToast(final Audio591503 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
