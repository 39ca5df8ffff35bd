package com.pelretia.andnewringtones;

final class Audio591498ShowTrackInfoTask implements Runnable
{
	Audio591498ShowTrackInfoTask(final Audio591498 activity, final AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopRefreshProgress();
		audio.refreshTrackInfo();
		audio.trackInfoTitle=item.title;
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		audio.refreshList();
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}
	
	final Audio591498 audio;
	final AudioItem item;
}
