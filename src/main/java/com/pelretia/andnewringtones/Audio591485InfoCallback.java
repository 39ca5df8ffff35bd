/*
 * Handles a finished track info request for one item. It closes the waiting dialog, stops the
 * refresh progress and fills the owner's track fields from the item and the info. It then
 * refreshes the adapter and track info and opens the track info dialog.
 */
package com.pelretia.andnewringtones;

final class Audio591485InfoCallback implements InfoCallback 
{
	final Audio591485 owner;
	final AudioItem item;
	
	Audio591485InfoCallback(Audio591485 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio591485.DIALOG_GETTING_TRACK_INFO);
    	owner.stopRefreshProgress();  
    	
    	owner.trackInfoTitle = item.title; 
    	// When info is null, artist, album and year become empty strings rather than keeping
    	// earlier values.
    	if (info != null)
    	{
	    	owner.trackInfoArtist = info.artist;
	    	owner.trackInfoAlbum = info.album;
	    	owner.trackInfoYear = info.year;
    	}
    	else 
    	{
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(Audio591485.DIALOG_TRACK_INFO);
	}
}
