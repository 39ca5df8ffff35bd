package com.pelretia.andnewringtones;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be fetched.
 */
final class Audio584775ErrorToast implements Runnable 
{
	
	private final Audio584775 owner; 
	Audio584775ErrorToast(Audio584775 owner) 
	{
		this.owner = owner;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(Audio584775.GET_TRACK_INFO_DIALOG);
		Toast.makeText(
				this.owner 
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG
			).show();
	}
}
