package com.pelretia.andnewringtones;

/**
 * Receives the track info of an item, or the html and code of a failed request.
 */
final class Audio584775PickerListener implements ResultDialogs.ResultListener 
{
	private final Audio584775 adapter;
	private final AudioItem audio;

	Audio584775PickerListener(Audio584775 adapter, AudioItem audio) 
	{
		this.adapter = adapter;
		this.audio = audio;
	}
	
	@Override
	public final void onError(String html, int redirectCode) 
	{
		// Only codes -3 and -1 keep the returned html.
		switch (redirectCode) 
		{
		case -3:
		case -1:
			this.adapter.lastBadHtml = html;
		case 0:
		case 1:
		case 2:
		default:
			break;
		}
	}
	
	@Override
	public final void onResults(TrackMetadata trackInfo) 
	{
		this.adapter.showTrackInfo(this.audio, trackInfo);
	}
}
