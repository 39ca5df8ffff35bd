/*
 * Opens each screen through ScreenDriver and checks the results on the service, the dialogs and
 * RingtoneManager. The cases are a ringtone set after the permission dialog, a track-info dialog
 * that combines the row's title and description with a year tag, and shuffle entries that leave
 * the play order unchanged.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The paths of these four screens that Audio591503Test does not take: Audio591499 builds its permission and
 * track-info dialogs itself, Audio591505 has no shuffle cases. Everything else they do as Audio591503 does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591499And591501And591504And591505Test {
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio591499AsksThroughItsOwnDialogAndSetsTheRingtone() {
        ScreenDriver<Audio591499> screen = ScreenDriver.open(Audio591499.class);
        // Row 1 with group 1, the ringtone.
        AlertDialog ask = screen.askToSetAs(1, 1);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        assertEquals(screen.activity.getString(android.R.string.cancel), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Intent set = screen.allowAndSet(ask, 1);
        // This literal key must equal the one SetRingtoneService builds from its prefix; row 1's
        // item is Short Ring.
        assertEquals("Short Ring", ((AudioItem) set.getParcelableExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM")).title);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void audio591499ShowsTheTrackInfoInItsOwnDialog() throws Exception {
        ScreenDriver<Audio591499> screen = ScreenDriver.open(Audio591499.class);
        // Every file descriptor maps to one key, so the year tag registered under that key is
        // found for the asset that row 0 opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1984");
        screen.contextMenu(0, 6);
        // Blocks on each pending task and idles the main looper until the screen clears its field.
        for (PlaylistLoadTask task; (task = screen.activity.pendingTask) != null; screen.idle()) {
            task.get();
        }
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title sits in the appcompat alertTitle view, because the dialog is an appcompat
        // AlertDialog.
        assertEquals(screen.activity.getString(R.string.track_info_dialog_title),
                text(info, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Long Ring", text(info, R.id.title_text));
        assertEquals("1984", text(info, R.id.year_text));
        assertEquals("A long phone ring.", text(info, R.id.description_text));
        // The screen keeps this flag set while the dialog shows, until the positive button
        // dismisses it.
        assertTrue(screen.activity.showingTrackInfo);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        assertFalse(screen.activity.showingTrackInfo);
    }

    @Test
    public void audio591505ShuffleEntriesLeaveTheOrderAsItIs() {
        ScreenDriver<Audio591505> screen = ScreenDriver.open(Audio591505.class);
        screen.row(0).performClick();
        screen.idle();
        // Shuffle is chosen from the menu and again from the indicator, and the mode must still
        // read sequential after both.
        screen.menu(R.id.shuffle_mode_on);
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.service.getShuffleMode());
        // Because the order is kept, next after row 0 gives Fast Siren.
        screen.click(R.id.next);
        assertEquals("Fast Siren", screen.service.getNowPlayingText());
    }
}
