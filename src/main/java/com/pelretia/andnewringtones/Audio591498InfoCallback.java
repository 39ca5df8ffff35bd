package com.pelretia.andnewringtones;

final class Audio591498InfoCallback implements InfoCallback
{
	Audio591498InfoCallback(final Audio591498 activity, final AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		
		Audio591498.access$4600(audio);
		
		audio.trackInfoTitle=item.title;
		
		if (info!=null)
		{
			audio.trackInfoArtist=info.artist;
			audio.trackInfoAlbum=info.album;
			audio.trackInfoYear=info.year;
		} else {
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		
		Audio591498.access$4400(audio);
		
		audio.showingTrackInfo=true;
		
		Audio591498.access$4800(audio);
		audio.showDialog(2);
	}

	final Audio591498 audio;
	final AudioItem item;
}
