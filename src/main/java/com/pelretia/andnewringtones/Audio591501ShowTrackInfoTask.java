package com.pelretia.andnewringtones;

final class Audio591501ShowTrackInfoTask implements Runnable {
	final Audio591501 audio;
	final AudioItem item;
	Audio591501ShowTrackInfoTask(Audio591501 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio591501.access$4600(audio);
		Audio591501.access$4800(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio591501.access$4400(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
