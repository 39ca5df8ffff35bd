/*
 * Runs each screen's Audio<screen>_PlaylistManager intent service inline with the LOAD, EXPAND,
 * SAVE and CANCEL actions. It checks the local broadcasts each action sends and the STATUS string
 * it leaves in the screen's shared preferences. Action, broadcast and preference names share the
 * per-screen prefix from prefix(), while extras use one common EXTRA prefix. run() registers a new
 * collector for the five broadcast kinds before handling an intent and returns what arrived once
 * the main looper is idle.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Class.forName in intent() and run() fails unless a manager class exists for each screen
     * listed here.
     */
    private static final String[] SCREENS = {"584775", "591485", "591492", "591493", "591496", "591498", "591499",
            "591501", "591503", "591504", "591505"};
    private static final String EXTRA = "com.pelretia.andnewringtones.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * For "591503" this gives "com.pelretia.andnewringtones.Audio591503.PlaylistManager.", which
     * is then followed by "action.", "broadcast." or nothing.
     */
    private static String prefix(String screen) {
        return "com.pelretia.andnewringtones.Audio" + screen + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private Intent intent(String screen, String action) throws ClassNotFoundException {
        Class<? extends IntentService> manager = (Class<? extends IntentService>)
                Class.forName("com.pelretia.andnewringtones.Audio" + screen + "_PlaylistManager");
        return new Intent(prefix(screen) + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
    }

    /** Runs one intent through the manager and returns the broadcasts it sent. */
    @SuppressWarnings("unchecked")
    private List<Intent> run(String screen, Intent intent) throws ClassNotFoundException {
        String broadcast = prefix(screen) + "broadcast.";
        // Registered before the intent is handled, so no broadcast sent during handleIntent is
        // missed; take() returns only this collector's broadcasts.
        Fixtures.Broadcasts broadcasts = Fixtures.Broadcasts.listen(context, broadcast + "PLAYLIST_LOADED",
                broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED",
                broadcast + "ERROR");
        Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()),
                intent).create().handleIntent();
        return broadcasts.take();
    }

    private String status(String screen) {
        // The preference file is named by the prefix without its trailing dot; the result is null
        // until a manager writes STATUS.
        return context.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void everyManagerLoadsItsSavedPlaylistFresh() throws Exception {
        for (String screen : SCREENS) {
            Playlist saved = Fixtures.playlistOf(context, screen);
            new Playlist.PlaylistLoader(saved).save(context, "Audio" + screen + "_playlist.json");

            // With MAX_AGE_MILLISECS 0, the file saved just before loads as FRESH.
            List<Intent> sent = run(screen, intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals(screen, 1, sent.size());
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
            // The broadcast names the loaded playlist by the id it was saved with.
            assertEquals(screen, saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen, "FRESH", status(screen));
        }
    }

    @Test
    public void loadAnswersNotFoundForAMissingFileAndStaleForAnOldOne() throws Exception {
        // No file has been saved yet, so LOAD reports NOT_FOUND.
        List<Intent> sent = run("591503", intent("591503", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(prefix("591503") + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(Fixtures.playlistOf(context, "591503")).save(context, "Audio591503_playlist.json");
        // Sleeping 20 ms makes the file older than the 5 ms maximum age set below, so LOAD reports
        // STALE.
        Thread.sleep(20);
        sent = run("591503", intent("591503", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(prefix("591503") + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheScreensArraysThenSavesTheList() throws Exception {
        // A shell with only its id set becomes the loaded playlist, and EXPAND fills it from the
        // four arrays passed as resource ids.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.id = "Audio591503/playlist_1023694_893159_591503";
        Audio591503_PlaylistManager.setLoadedPlaylist(shell.build());

        List<Intent> sent = run("591503", intent("591503", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591503_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591503_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591503_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591503_track_types));
        assertEquals(1, sent.size());
        assertEquals(prefix("591503") + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        Playlist expanded = Audio591503_PlaylistManager.getLoadedPlaylist();
        assertEquals(shell.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Screen 591503 has two tracks, and track 1 is titled Low Whistle.
        assertEquals(2, expanded.size());
        assertEquals("Low Whistle", expanded.getItem(1).title);
        assertEquals("EXPANDED", status("591503"));

        // SAVE writes the loaded playlist to the FILENAME from the intent.
        sent = run("591503", intent("591503", "SAVE"));
        assertEquals(prefix("591503") + "broadcast.PLAYLIST_SAVED", sent.get(0).getAction());
        assertTrue(context.getFileStreamPath("Audio591503_playlist.json").isFile());
    }

    @Test
    public void everyManagerHandsTheExpandedListToTheRunningAudioService() throws Exception {
        // One service is reused for each screen; each shell is set as its playlist before EXPAND.
        AudioService service = Robolectric.buildService(SoundboardService.class).create().get();
        for (String screen : SCREENS) {
            Playlist shell = new Playlist.PlaylistExpander("Audio" + screen + "/playlist_1023694_893159_" + screen, "Sounds")
                    .build();
            new Playlist.PlaylistLoader(shell).save(context, "Audio" + screen + "_playlist.json");
            run(screen, intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            service.setPlaylist(shell);

            run(screen, intent(screen, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", Fixtures.array(context, screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", Fixtures.array(context, screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", Fixtures.array(context, screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", Fixtures.array(context, screen, "types")));
            assertEquals(screen, "EXPANDED", status(screen));
            // After EXPAND, the service's playlist has as many tracks as the one built directly
            // from the arrays.
            assertEquals(screen, Fixtures.playlistOf(context, screen).size(), service.getPlaylist().size());
        }
    }

    @Test
    public void cancelStopsTheManager() throws Exception {
        Intent cancel = intent("591503", "CANCEL");
        IntentServiceController<Audio591503_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio591503_PlaylistManager.class, cancel).create();
        // CANCEL goes through onStartCommand rather than handleIntent, and the manager must stop
        // itself.
        controller.get().onStartCommand(cancel, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
