package com.pelretia.andnewringtones;

final class Audio591505ShowTrackInfoTask implements Runnable {
	final Audio591505 owner;
	final AudioItem item;
	
	Audio591505ShowTrackInfoTask(final Audio591505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio591505.access$4600(owner);
		Audio591505.access$4800(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio591505.access$4400(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
