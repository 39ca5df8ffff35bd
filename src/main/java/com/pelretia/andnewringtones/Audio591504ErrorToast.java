/*
 * Failure path of a track info lookup: run removes the owner's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591504ErrorToast implements Runnable {
	private final Audio591504 outer;

	Audio591504ErrorToast(Audio591504 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Update on info fetch failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
