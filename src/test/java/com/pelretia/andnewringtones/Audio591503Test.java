/*
 * Walks Audio591503 through its user paths via ScreenDriver. It checks the effect on the bound
 * audio service, the saved preferences, the started intents, toasts and dialogs, and the system
 * default sounds. Playback starts with a click on row 0, which is High Whistle; row 1 is Low
 * Whistle.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio591503Test {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with a freshly
     * opened screen.
     */
    private final ScreenDriver<Audio591503> screen = ScreenDriver.open(Audio591503.class);

    @Test
    public void transportButtonsDriveTheService() {
        screen.row(0).performClick();
        // Idles so the play request reaches the service before the buttons are pressed.
        screen.idle();
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        // Next from High Whistle gives Low Whistle, and prev goes back to High Whistle.
        screen.click(R.id.next);
        assertEquals("Low Whistle", screen.service.getNowPlayingText());
        screen.click(R.id.prev);
        assertEquals("High Whistle", screen.service.getNowPlayingText());
        screen.click(R.id.stop);
        assertTrue(screen.service.isStopped());
    }

    @Test
    public void repeatModeFromTheMenuAndTheIndicatorIsKept() {
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        // The mode is saved as its enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences file.
        assertEquals("ALL_TRACKS", screen.activity.getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Activity.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // The indicator cycles from ALL_TRACKS to OFF with a toast, then from OFF to ONE_TRACK,
        // which the second click saves.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.service.getRepeatMode());
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", screen.activity.getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Activity.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // Row 1's context entry shares Low Whistle; the menu entry shares what plays now, which is
        // High Whistle once row 0 is played.
        screen.contextMenu(1, 4);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, "Low Whistle"), shared.getStringExtra(Intent.EXTRA_TEXT));
        screen.row(0).performClick();
        screen.idle();
        screen.menu(R.id.share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(screen.activity.getString(R.string.listening_to, "High Whistle"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsASoundAsRingtoneNotificationAndAlarm() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // A new visit each time: a permission request stays open until the system answers it
            ScreenDriver<Audio591503> screen = group == 1 ? this.screen : ScreenDriver.open(Audio591503.class);
            // Group g sets types[g - 1]: 1 is the ringtone, 2 the notification, 3 the alarm, each
            // for row 0.
            screen.allowAndSet(screen.askToSetAs(0, group), group);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, types[group - 1]));
            shadowOf(screen.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Ends this screen before the next one is opened.
            screen.controller.pause().stop().destroy();
        }
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        screen.row(0).performClick();
        screen.idle();
        screen.menu(R.id.stop);
        assertTrue(screen.service.isStopped());
        // With playback stopped there is no current track, so the menu entry answers with a toast.
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        // Every file descriptor maps to one key, so the artist registered under that key is read
        // for row 0's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Whistler");
        screen.contextMenu(0, 6);
        // This screen keeps its task in trackInfoTask; the loop waits on it and idles until the
        // field is null.
        for (PlaylistLoadTask task; (task = screen.activity.trackInfoTask) != null; screen.idle()) {
            task.get();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("High Whistle", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Whistler", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // Only the artist was registered, so the album line is hidden; the title and description
        // come from the row.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A high whistle.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
