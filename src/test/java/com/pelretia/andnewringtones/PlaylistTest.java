/*
 * Tests Playlist with no service in the way. It steps through lists with next and previous under
 * each repeat and shuffle mode, saves and loads them through PlaylistLoader, and builds the screen
 * list from resource arrays with PlaylistExpander. It also passes an AudioItem through a Parcel
 * and expands a "playlist" row fetched from a local HTTP server. assets() builds small lists in
 * memory, so the stepping tests need no resources.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.pelretia.andnewringtones.Playlist.AdvanceReason;
import com.pelretia.andnewringtones.Playlist.RepeatMode;
import com.pelretia.andnewringtones.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * For count 3 this gives files t0.wav, t1.wav and t2.wav with types "", "asset" and "asset";
	 * the file names double as titles and descriptions.
	 */
	private static Playlist assets(int count, RepeatMode repeat, ShuffleMode shuffle) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = i == 0 ? "" : "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("AudioX/list", "x");
		expander.repeatMode = repeat;
		expander.shuffleMode = shuffle;
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = assets(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		// A new list has no current track; the first next moves it to index 0.
		assertEquals(-1, off.getCurrentIndex());
		assertTrue(off.next(AdvanceReason.MANUAL));
		assertTrue(off.next(AdvanceReason.TRACK_ENDED));
		assertTrue(off.next(AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());
		// Under OFF, stepping past the last track returns false and leaves the index at 2.
		assertFalse(off.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());
		// An index of 7 lies outside a three-track list and ends up as 0.
		off.setCurrentIndex(7);
		assertEquals(0, off.getCurrentIndex());

		Playlist all = assets(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
		assertTrue(all.next(AdvanceReason.TRACK_ENDED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(1, all.getCurrentIndex());

		// ONE_TRACK: the ended track stays current, a manual step moves as with OFF.
		Playlist one = assets(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		assertTrue(one.next(AdvanceReason.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(AdvanceReason.MANUAL));
		one.setCurrentIndex(0);
		assertFalse(one.previous());
	}

	@Test
	public void shuffleVisitsEveryTrackOncePerRound() {
		int size = 6;
		Playlist all = assets(size, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
		// last carries over between rounds, so a round may not start on the track the previous
		// round ended on.
		int last = -1;
		for (int round = 0; round < 4; round++) {
			Set<Integer> seen = new HashSet<Integer>();
			for (int i = 0; i < size; i++) {
				assertTrue(all.next(AdvanceReason.TRACK_ENDED));
				assertTrue(all.getCurrentIndex() != last);
				last = all.getCurrentIndex();
				seen.add(last);
			}
			// Four rounds of six steps each must cover all six tracks every round.
			assertEquals(size, seen.size());
		}

		// Without ALL_TRACKS the round ends the list; the starting track counts as visited.
		Playlist off = assets(size, RepeatMode.OFF, ShuffleMode.SHUFFLE);
		off.setCurrentIndex(3);
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(3);
		for (int i = 1; i < size; i++) {
			// From track 3, odd steps call next and even steps call previous; both directions walk
			// the same round, so five steps reach the other five tracks.
			assertTrue(i % 2 == 0 ? off.previous() : off.next(AdvanceReason.MANUAL));
			seen.add(off.getCurrentIndex());
		}
		assertEquals(size, seen.size());
		int end = off.getCurrentIndex();
		assertFalse(off.next(AdvanceReason.MANUAL));
		assertFalse(off.previous());
		assertEquals(end, off.getCurrentIndex());
	}

	@Test
	public void savedListLoadsBackAndAMissingFileIsNotFound() throws Exception {
		// The saved list has non-default modes, a current index of 1 and an artist on one item, so
		// each field's round trip is visible.
		Playlist saved = assets(3, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
		saved.setCurrentIndex(1);
		saved.getItem(2).artist = "Someone";
		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
		writer.save(context, "AudioX_playlist.json");
		assertFalse(writer.isFailed() || writer.isRunning());

		Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
		// A new loader is pending until load runs.
		assertTrue(reader.isPending());
		reader.load(context, "AudioX_playlist.json");
		assertFalse(reader.isCancelled() || reader.isFailed() || reader.isRunning());
		// The reader gets back the timestamp the writer stored, and that time lies within the last
		// minute.
		assertEquals(writer.timestamp, reader.timestamp);
		long age = System.currentTimeMillis() - reader.timestamp;
		assertTrue(age >= 0 && age < 60000);
		Playlist loaded = reader.toPlaylist(context);
		assertTrue(loaded.contentEquals(saved));
		// The folder is the part of the id before the slash, so "AudioX/list" gives "AudioX".
		assertEquals("AudioX", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Someone", loaded.getItem(2).artist);
		// An artist never set stays null after the round trip.
		assertNull(loaded.getItem(0).artist);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			// A missing file throws FileNotFoundException and leaves the loader failed.
			missing.load(context, "AudioNone_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
			assertTrue(missing.isFailed());
		}
	}

	@Test
	public void expanderBuildsTheScreenListFromTheResourceArrays() {
		// This screen's arrays give false, while the arrays with a "playlist" row further down
		// give true.
		assertFalse(Playlist.isExpandable(context, R.array.Audio591503_track_types, R.array.Audio591503_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "Audio591503/playlist_1023694_893159_591503";
		Playlist playlist = expander.withResources(context, R.array.Audio591503_track_files,
				R.array.Audio591503_track_titles, R.array.Audio591503_track_descriptions,
				R.array.Audio591503_track_types).build();
		// As with "AudioX", the folder is taken from the id before the slash.
		assertEquals("Audio591503", playlist.folder);
		assertEquals(2, playlist.size());
		assertEquals("whistle_low.wav", playlist.urlAt(1));
		AudioItem item = playlist.getItem(1);
		assertEquals("Low Whistle", item.title);
		assertEquals("A low whistle.", item.description);
		// An asset item has no URL and is not cacheable.
		assertTrue(item.isAsset() && !item.hasUrl() && !item.isCacheable());
		assertEquals(1, playlist.indexOfUrl("whistle_low.wav"));

		// Writes the item, rewinds to position 0 and reads it back, so the copy must count as the
		// same item and be found at index 1.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals(1, playlist.indexOf(copy));
		assertEquals("Low Whistle", copy.title);
		assertFalse(AudioItem.areSame(item, AudioItem.empty()));
	}

	@Test
	public void playlistRowIsFetchedAndReplacedByItsEntries() throws Exception {
		// Counts the fetches of radio.m3u, so the cancelled expander can be shown to have made
		// none.
		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.m3u", exchange -> {
			requests.incrementAndGet();
			// An M3U body with two entries: an absolute live URL with length -1, and a relative
			// song.mp3.
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://127.0.0.1/live\n"
					+ "#EXTINF:120,Song\nsong.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			final String[] types = {"asset", "playlist"};
			final String[] files = {"a.wav", base + "/radio.m3u"};
			// Any getStringArray call returns types for id 1 and files for every other id, so
			// isExpandable sees the playlist row without real resources.
			Context withPlaylistRow = new ContextWrapper(context) {
				@Override
				public Resources getResources() {
					Resources real = super.getResources();
					return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
						@Override
						public String[] getStringArray(int id) {
							return id == 1 ? types : files;
						}
					};
				}
			};
			assertTrue(Playlist.isExpandable(withPlaylistRow, 1, 2));

			String[] texts = {"A", "Radio"};
			Playlist playlist = new Playlist.PlaylistExpander("AudioY/list", "y").expand(files, texts, texts, types)
					.build();
			// The one asset plus the two fetched entries make 3 items; the playlist row itself is
			// replaced.
			assertEquals(3, playlist.size());
			AudioItem live = playlist.getItem(1);
			assertEquals("Live Radio", live.title);
			assertTrue(live.type.isLiveStream() && live.hasUrl() && !live.isCacheable());
			AudioItem song = playlist.getItem(2);
			// The relative entry is resolved against the server the playlist came from.
			assertEquals(base + "/song.mp3", song.url);
			assertTrue(song.isCacheable());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("AudioY/list", "y");
			// Cancelled before expand, it makes no request, so the count stays at the 1 from the
			// first expansion.
			cancelled.cancel();
			cancelled.expand(files, texts, texts, types);
			assertTrue(cancelled.isCancelled());
			assertEquals(1, requests.get());

			Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("AudioY/list", "y");
			// No handler is registered for /none.pls, so the server answers 404 and build returns
			// null.
			assertNull(failing.expand(new String[] {base + "/none.pls"}, texts, texts, new String[] {"playlist"})
					.build());
		} finally {
			// Stopped in finally, so a failed assert does not leave the port bound.
			server.stop(0);
		}
	}
}
