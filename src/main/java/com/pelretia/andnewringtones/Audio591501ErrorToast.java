/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info is
 * unavailable.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591501ErrorToast implements Runnable {

	final Audio591501 audio;
	Audio591501ErrorToast(Audio591501 audio) { this.audio = audio; }
	
    @Override
    public final void run() {
   		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
