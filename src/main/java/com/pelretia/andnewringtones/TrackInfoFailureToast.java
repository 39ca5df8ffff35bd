/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio591493 owner;

	TrackInfoFailureToast(Audio591493 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
