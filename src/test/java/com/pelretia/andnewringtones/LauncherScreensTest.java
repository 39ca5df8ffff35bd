/*
 * Opens each launcher activity the package manager lists through ScreenDriver, and checks its list
 * against the screen's <name>_track_titles array. Tapping row 1 must play that track and activate
 * only its row. The second test pauses the AsyncTask executor, so a track info fetch is still
 * pending when the screen is recreated. The playlist status is set to LOADING and the managed
 * dialog restored, and the dialog must then show the first track's title.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {
    /**
     * Fails when there are no launcher entries, so the loops cannot pass without checking
     * anything.
     */
    private static List<ResolveInfo> entries() {
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        assertFalse(entries.isEmpty());
        return entries;
    }

    @Test
    public void everyLauncherScreenListsItsTracksAndPlaysTheOneTapped() throws Exception {
        for (ResolveInfo entry : entries()) {
            ScreenDriver<? extends Activity> screen =
                    ScreenDriver.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            // The simple class name after the last dot is the prefix of the screen's resource
            // names.
            String name = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1);
            String[] titles = screen.activity.getResources().getStringArray(
                    screen.activity.getResources().getIdentifier(name + "_track_titles", "array", screen.app.getPackageName()));
            // The class name is the assert message, so a failure shows which screen broke.
            assertEquals(name, titles.length, screen.list().getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) screen.row(i).findViewById(android.R.id.text1)).getText().toString());
            }
            screen.row(1).performClick();
            screen.idle();
            assertTrue(name, screen.service.isPlaying());
            assertEquals(titles[1], screen.service.getNowPlayingText());
            assertTrue(name, screen.row(1).isActivated());
            assertFalse(name, screen.row(0).isActivated());
            // Each screen is taken through pause, stop and destroy before the next one opens.
            screen.controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyScreenRecreatedWhileFetchingTrackInfoAndLoadingItsListShowsTheTrack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the fetch is still running at the recreation
        for (ResolveInfo entry : entries()) {
            ScreenDriver<? extends Activity> screen =
                    ScreenDriver.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            String name = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1);
            screen.contextMenu(0, 6);
            // commit writes at once, so the recreated activity reads a list that is still LOADING.
            screen.app.getSharedPreferences("com.pelretia.andnewringtones." + name + ".PlaylistManager", 0).edit()
                    .putString("STATUS", "LOADING").commit();
            screen.controller.recreate().get().showDialog(3); // as Android restores the managed dialog that was showing
            screen.idle();
            // substring(5) drops five characters, the length of "Audio", which Fixtures.array adds
            // back when it builds the array name.
            String title = screen.app.getResources().getStringArray(Fixtures.array(screen.app, name.substring(5), "titles"))[0];
            assertEquals(name, title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            screen.controller.pause().stop().destroy();
        }
    }
}
