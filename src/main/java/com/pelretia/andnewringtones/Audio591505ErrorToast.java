/*
 * When run, removes the ID_DIALOG_GETTING_TRACK_INFO dialog from the owner and shows a long toast
 * saying the track info could not be obtained.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591505ErrorToast implements Runnable {
	final Audio591505 owner;
	
	Audio591505ErrorToast(Audio591505 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio591505.ID_DIALOG_GETTING_TRACK_INFO);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
