/*
 * Runs on a failed track info lookup: it removes the owner's PROGRESS_TRACK_INFO dialog and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591498ErrorToast implements Runnable
{
	Audio591498ErrorToast(final Audio591498 activity)
	{
		audio=activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio591498.PROGRESS_TRACK_INFO);
		
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio591498 audio;
}
