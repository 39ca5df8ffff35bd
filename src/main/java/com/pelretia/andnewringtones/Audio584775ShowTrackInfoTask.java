/*
 * Closes the waiting dialog and stops the refresh progress. It then fills the owner's track fields
 * from the item alone, with blank tag fields, and opens the track info dialog.
 */
package com.pelretia.andnewringtones;

/**
 * Shows the track info dialog for an item without any tag details.
 */
final class Audio584775ShowTrackInfoTask implements Runnable 
{
	private final Audio584775 owner; 
	private final AudioItem item;
	Audio584775ShowTrackInfoTask(Audio584775 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run ()
	{
		owner.removeDialog(Audio584775.GET_TRACK_INFO_DIALOG);
    	owner.hideRefreshProgress();    	
    	// Runs before the track fields below are assigned, unlike in the info callback, where it
    	// comes after them.
    	owner.refreshTrackInfo();
    	owner.trackTitle = item.title;
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
    	owner.trackYear = "";
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio584775.SHOW_TRACK_INFO_DIALOG);
	}
}
