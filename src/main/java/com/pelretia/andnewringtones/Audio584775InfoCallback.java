/*
 * Handles a finished track info request for one item. It closes the waiting dialog, copies the
 * item's title and description and the info's tag fields into the owner, then refreshes the owner
 * and opens the track info dialog.
 */
package com.pelretia.andnewringtones;

final class Audio584775InfoCallback implements InfoCallback 
{
	final Audio584775 owner;
	final AudioItem item;
	
	Audio584775InfoCallback(Audio584775 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio584775.GET_TRACK_INFO_DIALOG);
    	owner.hideRefreshProgress();  
    	
    	owner.trackTitle = item.title; 
    	// A null info leaves artist, album and year as empty strings.
    	if (info != null)
    	{
	    	owner.trackArtist = info.artist;
	    	owner.trackAlbum = info.album;
	    	owner.trackYear = info.year;
    	}
    	else 
    	{
    		owner.trackArtist = "";
    		owner.trackAlbum = "";
    		owner.trackYear = "";
    	}
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	
    	owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(Audio584775.SHOW_TRACK_INFO_DIALOG);
	}
}
