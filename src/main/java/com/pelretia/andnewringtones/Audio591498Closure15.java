package com.pelretia.andnewringtones;

final class Audio591498Closure15 implements ResultDialogs.ResultListener
{
	Audio591498Closure15(final Audio591498 activity, final AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	
	@Override
	public final void onResults(TrackMetadata sr)
	{
		Audio591498.access$2700(audio, item, sr);
	}
	
	@Override
	public final void onError(String htm, int id)
	{
		switch (id)
		{
		case -3: case -1:
			audio.lastBadHtml=htm;
		}
	}

	final Audio591498 audio;
	final AudioItem item;
}
