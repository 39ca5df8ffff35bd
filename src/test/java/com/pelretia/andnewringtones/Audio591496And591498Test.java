package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class Audio591496And591498Test {
    /**
     * Refresh hands the manager a seed through setCurrentPlaylist and takes the expanded list back through
     * getCurrentPlaylist on PLAYLIST_EXPANDED. The shipped arrays hold no playlist entry, so the screen drops the
     * refresh item from its menu; its handler is driven directly.
     */
    private void refreshShowsWhatTheOwnManagerExpanded(Class<? extends Activity> screenClass,
            Class<? extends IntentService> manager, Supplier<Playlist> managerSlot) {
        ScreenDriver<? extends Activity> screen = ScreenDriver.open(screenClass);
        screen.menu(R.id.refresh);
        Intent expand = screen.started.remove(0);
        assertEquals(manager.getName(), expand.getComponent().getClassName());
        Robolectric.buildIntentService(manager, expand).create().handleIntent();
        screen.idle();
        Playlist expanded = managerSlot.get();
        assertEquals(2, expanded.size());
        PlaylistAdapter adapter = (PlaylistAdapter) screen.list().getAdapter();
        assertSame(expanded.getItem(1), adapter.getItem(1));
        assertSame(expanded, screen.service.getPlaylist());
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void refreshShowsTheListItsOwnManagerExpanded() {
        refreshShowsWhatTheOwnManagerExpanded(Audio591496.class, Audio591496_PlaylistManager.class,
                Audio591496_PlaylistManager::getCurrentPlaylist);
        refreshShowsWhatTheOwnManagerExpanded(Audio591498.class, Audio591498_PlaylistManager.class,
                Audio591498_PlaylistManager::getCurrentPlaylist);
    }
}
