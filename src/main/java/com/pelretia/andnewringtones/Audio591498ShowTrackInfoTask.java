/*
 * Opens DIALOG_TRACK_INFO for the item without a lookup result: title and description come from
 * the item, and artist, album, year and shoutcast are cleared to empty strings.
 */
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
		audio.removeDialog(Audio591498.PROGRESS_TRACK_INFO);
		audio.stopRefreshProgress();
		// Here refreshTrackInfo runs before the fields are assigned, the reverse of the order in
		// the info callback; showDialog still comes last.
		audio.refreshTrackInfo();
		audio.trackInfoTitle=item.title;
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		audio.refreshList();
		audio.showingTrackInfo=true;
		audio.showDialog(Audio591498.DIALOG_TRACK_INFO);
	}
	
	final Audio591498 audio;
	final AudioItem item;
}
