/*
 * Covers two screens. Audio591492 shares a row and sets an alarm through its permission dialog. On
 * the track-info dialog, Audio591492 shows only the row's title and description, while Audio591493
 * also shows the tags read from the sound. The trackInfo helper registers an artist tag for every
 * asset before asking, so any difference comes from what each screen displays.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class Audio591492And591493Test {
    /** Chooses the track-info entry of row 1, whose sound is tagged with an artist, and returns the dialog shown. */
    private static Dialog trackInfo(ScreenDriver<?> screen, Supplier<PlaylistLoadTask> pendingTask) throws Exception {
        // Maps every file descriptor to one data source key, so the artist registered under that
        // key is found whichever asset the task opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
        screen.contextMenu(1, 6);
        // Waits on each task the screen holds and idles the main looper after each, so its result
        // reaches the screen, until the field reads null.
        for (PlaylistLoadTask task; (task = pendingTask.get()) != null; screen.idle()) {
            task.get();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio591492SharesARowThroughItsShareItem() {
        ScreenDriver<Audio591492> screen = ScreenDriver.open(Audio591492.class);
        // Row 1 is Long Alert, and its title goes into the shared text.
        screen.contextMenu(1, 4);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, "Long Alert"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio591492SetsAnAlarmThroughItsPermissionDialog() {
        ScreenDriver<Audio591492> screen = ScreenDriver.open(Audio591492.class);
        // Group 3 is the alarm; cancelling must start no permission request.
        View cancel = screen.askToSetAs(1, 3).getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        screen.idle();
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());

        // Granting on a second ask lets the alarm sound be set.
        screen.allowAndSet(screen.askToSetAs(1, 3), 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void audio591492TrackInfoShowsTheItemsTitleAndDescriptionWithoutTags() throws Exception {
        ScreenDriver<Audio591492> screen = ScreenDriver.open(Audio591492.class);
        Dialog info = trackInfo(screen, () -> screen.activity.pendingTask);
        assertEquals("Long Alert", text(info, R.id.title_text));
        // The artist tag was registered, yet this screen hides the artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A long alert tone.", text(info, R.id.description_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal reaches the screen before its flag is read.
        screen.idle();
        assertFalse(info.isShowing());
        assertFalse(screen.activity.showingTrackInfo);
    }

    @Test
    public void audio591493TrackInfoTakesTheTagsFromTheSoundAndTheTitleFromTheItem() throws Exception {
        ScreenDriver<Audio591493> screen = ScreenDriver.open(Audio591493.class);
        Dialog info = trackInfo(screen, () -> screen.activity.pendingTask);
        assertEquals("Bright Bell", text(info, R.id.title_text));
        assertEquals("Ringer", text(info, R.id.artist_text));
        // No album tag was registered, so the album line is hidden while the artist shows.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A bright bell that fades out.", text(info, R.id.description_text));
    }
}
