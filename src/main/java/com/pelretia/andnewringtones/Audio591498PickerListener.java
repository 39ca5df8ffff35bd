/*
 * Bridges a result picker to the owner: chosen metadata goes to showTrackInfo with the stored
 * item, and an error keeps its text in lastBadHtml only for codes -3 and -1.
 */
package com.pelretia.andnewringtones;

final class Audio591498PickerListener implements ResultDialogs.ResultListener
{
	Audio591498PickerListener(final Audio591498 activity, final AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	
	@Override
	public final void onResults(TrackMetadata sr)
	{
		audio.showTrackInfo(item, sr);
	}
	
	@Override
	public final void onError(String htm, int code)
	{
		switch (code)
		{
		// The switch has no default, so any other code leaves lastBadHtml as it was.
		case -3: case -1:
			audio.lastBadHtml=htm;
		}
	}

	final Audio591498 audio;
	final AudioItem item;
}
