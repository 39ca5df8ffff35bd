package com.pelretia.andnewringtones;

final class Audio591492$15 implements ResultDialogs.ResultListener {
    final Audio591492 this$0;
    final AudioItem val$infoAudioItem;

    Audio591492$15(Audio591492 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$infoAudioItem = item;
    }

    @Override
    public final void onResults(TrackMetadata result) {
        this.this$0.showTrackInfo(this.val$infoAudioItem, result);
    }

    @Override
    public final void onError(String html, int which) {
        switch (which) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
