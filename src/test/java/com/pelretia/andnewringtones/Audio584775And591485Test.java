/*
 * Drives two screens through the same paths. The first path is the track-info context entry, tried
 * on a row whose asset opens and on a row pointed at a missing file. The second is the repeat
 * submenu, whose chosen entry must come back checked. The two screens keep their running task in
 * fields with different names, so each check is given a supplier for its own field.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class Audio584775And591485Test {
    /** Fetches a row's track info through the screen's own inline listeners and reads the dialog it shows. */
    private static String[] trackInfo(ScreenDriver<?> screen, int row, Supplier<PlaylistLoadTask> task) throws Exception {
        screen.activity.removeDialog(2); // Robolectric prepares a managed dialog only when it first creates it
        screen.contextMenu(row, 6);
        // Blocks on each pending task's result, then idles the main looper so its completion runs
        // on the screen; the loop ends when the screen's field reads null.
        for (PlaylistLoadTask running; (running = task.get()) != null; screen.idle()) {
            running.get();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        return new String[] {((TextView) info.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) info.findViewById(R.id.description_text)).getText().toString()};
    }

    private static void checkTrackInfo(ScreenDriver<?> screen, String number, Supplier<PlaylistLoadTask> task) throws Exception {
        // The expected text comes from the fixture arrays named by the screen number, for example
        // the 584775 titles and descriptions.
        String[] titles = screen.activity.getResources().getStringArray(Fixtures.array(screen.app, number, "titles"));
        String[] descriptions = screen.activity.getResources().getStringArray(Fixtures.array(screen.app, number, "descriptions"));
        // Title and description are joined with a bar so that one assertion compares both.
        assertEquals(titles[1] + "|" + descriptions[1], String.join("|", trackInfo(screen, 1, task)));
        // A sound whose asset will not open still gets its dialog, with the row's title and description
        ((PlaylistAdapter) screen.list().getAdapter()).getItem(0).url = "missing.wav";
        assertEquals(titles[0] + "|" + descriptions[0], String.join("|", trackInfo(screen, 0, task)));
        // Tears the screen down before the next screen opens in the same test.
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void trackInfoThroughTheInlineListeners() throws Exception {
        ScreenDriver<Audio584775> beeps = ScreenDriver.open(Audio584775.class);
        checkTrackInfo(beeps, "584775", () -> beeps.activity.infoTask);
        ScreenDriver<Audio591485> chimes = ScreenDriver.open(Audio591485.class);
        checkTrackInfo(chimes, "591485", () -> chimes.activity.trackInfoTask);
    }

    @Test
    public void repeatSubMenuMarksTheModeChosen() {
        for (Class<? extends Activity> screenClass : new Class[] {Audio584775.class, Audio591485.class}) {
            ScreenDriver<? extends Activity> screen = ScreenDriver.open(screenClass);
            for (int mode : new int[] {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off}) {
                screen.menu(mode);
                // A fresh menu, created and prepared by the screen, shows the mode the screen
                // stored rather than state left on an earlier menu object.
                Menu menu = new MenuBuilder(screen.activity);
                screen.activity.onCreateOptionsMenu(menu);
                screen.activity.onPrepareOptionsMenu(menu);
                assertTrue(screenClass.getSimpleName(), menu.findItem(mode).isChecked());
            }
            screen.controller.pause().stop().destroy();
        }
    }
}
