/*
 * Plays the playlist built from the resource arrays of screen 591503 through SoundboardService,
 * with ShadowMediaPlayer giving every source a length of 500 ms. A play intent with a track index
 * starts that track. States are read from local STATE_CHANGED broadcasts. Advancing the main
 * looper clock past the track's length ends it, so the repeat mode decides whether playback wraps
 * to track 0 or stops.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final int DURATION_MS = 500;

    private final Context context = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;
    private Fixtures.Broadcasts states;

    @Before
    public void setUp() {
        // MediaInfo takes the length, 500 ms, and a preparation delay of 0, so the player is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        playlist = Fixtures.playlistOf(context, "591503");
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist);
        // lastState checks that each broadcast carries this player type of 1.
        service.playerType = 1;
        states = Fixtures.Broadcasts.listen(context, "com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
    }

    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, service.getClass())
                .putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index), 0, 1);
    }

    /**
     * Delivers pending broadcasts and returns the state of the latest; it fails if none arrived or
     * if the player type is not 1.
     */
    private String lastState() {
        List<Intent> sent = states.take();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(1, last.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0));
        return last.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
    }

    private void playToTheEnd() {
        // 500 + 50 = 550 ms moves the clock past the end of the 500 ms track with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 50));
    }

    @Test
    public void playIntentPlaysTheTrackOfThatIndex() {
        assertEquals("No track", service.getNowPlayingText());
        play(1);
        assertEquals("PLAYING", lastState());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Low Whistle", service.getNowPlayingText());
    }

    @Test
    public void theLastTrackWrapsUnderRepeatAllAndStopsUnderRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        playToTheEnd();
        assertEquals("PLAYING", lastState());
        // The list holds two tracks, so ending track 1 under ALL_TRACKS wraps to track 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("High Whistle", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        playToTheEnd();
        assertEquals("STOPPED", lastState());
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
