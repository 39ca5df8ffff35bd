/*
 * Receives the result of a track info lookup for one item and shows it. It removes the
 * PROGRESS_TRACK_INFO dialog and copies title and description from the item, and artist, album and
 * year from the result, into the owner. It then refreshes the list and the track info and opens
 * DIALOG_TRACK_INFO.
 */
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
		audio.removeDialog(Audio591498.PROGRESS_TRACK_INFO);
		
		audio.stopRefreshProgress();
		
		audio.trackInfoTitle=item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of null.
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
		
		audio.refreshList();
		
		audio.showingTrackInfo=true;
		
		audio.refreshTrackInfo();
		audio.showDialog(Audio591498.DIALOG_TRACK_INFO);
	}

	final Audio591498 audio;
	final AudioItem item;
}
