package com.pelretia.andnewringtones;

import android.widget.Toast;

final class Audio591492$18 implements Runnable {
    final Audio591492 this$0;

    Audio591492$18(Audio591492 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
