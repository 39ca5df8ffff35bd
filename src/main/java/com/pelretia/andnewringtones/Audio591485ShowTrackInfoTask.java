/*
 * Closes the waiting dialog and stops the refresh progress. It then fills the owner's track fields
 * from the item alone, with blank tag fields, and opens the track info dialog.
 */
package com.pelretia.andnewringtones;

/**
 * Shows the track info dialog for an item without any tag details.
 */
final class Audio591485ShowTrackInfoTask implements Runnable 
{
	private final Audio591485 owner; 
	private final AudioItem item;
	Audio591485ShowTrackInfoTask(Audio591485 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio591485.DIALOG_GETTING_TRACK_INFO);
    	owner.stopRefreshProgress();    	
    	// Runs before the track fields below are assigned, unlike in the info callback, where it
    	// comes after them.
    	owner.refreshTrackInfo();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio591485.DIALOG_TRACK_INFO);
	}
}
