package com.pelretia.andnewringtones;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be fetched.
 */
final class Audio591485ErrorToast implements Runnable 
{
	
	private final Audio591485 owner; 
	Audio591485ErrorToast(Audio591485 owner) 
	{
		this.owner = owner;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(Audio591485.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				this.owner 
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG
			).show();
	}
}
