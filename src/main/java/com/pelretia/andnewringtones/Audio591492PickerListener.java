package com.pelretia.andnewringtones;

final class Audio591492PickerListener implements ResultDialogs.ResultListener {
    final Audio591492 owner;
    final AudioItem item;

    Audio591492PickerListener(Audio591492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResults(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
