package com.pelretia.andnewringtones;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: a screen's playlist built from its arrays, and a collector of local broadcasts. */
final class Fixtures {
    static Playlist playlistOf(Context context, String screen) {
        return new Playlist.PlaylistExpander("Audio" + screen + "/playlist_1023694_893159_" + screen, "Sounds")
                .withResources(context, array(context, screen, "files"), array(context, screen, "titles"),
                        array(context, screen, "descriptions"), array(context, screen, "types"))
                .build();
    }

    static int array(Context context, String screen, String kind) {
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
    }

    /** Collects the local broadcasts of the given actions, filtered with CATEGORY_DEFAULT as the screens do. */
    static class Broadcasts extends BroadcastReceiver {
        private final List<Intent> received = new ArrayList<>();

        static Broadcasts listen(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Broadcasts broadcasts = new Broadcasts();
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
            return broadcasts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Delivers the pending broadcasts and hands over all received since the last call. */
        List<Intent> take() {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> result = new ArrayList<>(received);
            received.clear();
            return result;
        }
    }
}
