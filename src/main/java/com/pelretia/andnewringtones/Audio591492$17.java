package com.pelretia.andnewringtones;

final class Audio591492$17 implements Runnable {
    final Audio591492 this$0;
    final AudioItem val$infoAudioItem;

    Audio591492$17(Audio591492 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$infoAudioItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.collapseRefreshAction();
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoTitle = this.val$infoAudioItem.title;
        Audio591492 audio591492 = this.this$0;
        String empty = "";
        audio591492.trackInfoArtist = empty;
        audio591492.trackInfoAlbum = empty;
        audio591492.trackInfoYear = empty;
        audio591492.trackInfoShoutcast = empty;
        audio591492.trackInfoDescription = this.val$infoAudioItem.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
