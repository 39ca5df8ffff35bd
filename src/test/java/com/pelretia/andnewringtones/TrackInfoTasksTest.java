/*
 * Tests the background metadata tasks. Each one is driven the same way: execute, block on get()
 * until the background part finishes, then idle the main looper so the callback runs. ItemPicker
 * is pointed at a local HTTP server whose /7.html page holds a comma-separated status line. The
 * test checks the parsed fields and the error codes for a malformed page, a 404 and a refused
 * connection. TrackInfoTask and StreamInfoTask read tags through ShadowMediaMetadataRetriever,
 * whose metadata and exceptions are looked up by data source. The data source must therefore equal
 * the one each task builds.
 */
package com.pelretia.andnewringtones;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** Runs the task's background part, then delivers its result on the main looper. */
    private static void finish(PlaylistLoadTask<?, ?> task) throws Exception {
        // get() returns once the background work is done, but the result callback is posted to the
        // main looper, so it runs only after idle().
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    /** A server on 127.0.0.1 that answers /7.html with the given status and body. */
    private static HttpServer serve(final int status, String body) throws Exception {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while streamUrl hands the probe a /;stream.mp3 URL; the probe
        // must therefore reach /7.html on the same host and port to get any data.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the probe with a ResultListener and returns what it heard, in order. */
    private static List<Object> probe(String url) throws Exception {
        final List<Object> heard = new ArrayList<>();
        // An error adds the URL, then the code; the malformed case below shows that onResults
        // still follows with empty metadata.
        ItemPicker picker = new ItemPicker(new ResultDialogs.ResultListener() {
            public void onResults(TrackMetadata metadata) { heard.add(metadata); }
            public void onError(String url, int code) { heard.add(url); heard.add(code); }
        });
        picker.execute(url);
        finish(picker);
        return heard;
    }

    @Test
    public void probeReadsTheStatusPageOrReportsWhyNot() throws Exception {
        // The fields are read in order: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128
        // bitrate; the rest becomes the title, keeping its comma.
        HttpServer ok = serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        List<Object> heard = probe(streamUrl(ok));
        ok.stop(0);
        assertEquals(1, heard.size());
        TrackMetadata m = (TrackMetadata) heard.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, live", m.getSongTitle());

        HttpServer malformed = serve(200, "<html><body>not a status line</body></html>");
        String url = streamUrl(malformed);
        heard = probe(url);
        malformed.stop(0);
        // Three entries: the URL and -1 from onError, then the shared empty metadata from
        // onResults.
        assertEquals(3, heard.size());
        assertEquals(url, heard.get(0));
        assertEquals(-1, heard.get(1));
        assertSame(TrackMetadata.empty(), heard.get(2));

        HttpServer missing = serve(404, "");
        heard = probe(streamUrl(missing));
        missing.stop(0);
        // A 404 reports the same code, -1, as a malformed page.
        assertEquals(-1, heard.get(1));

        // Nothing listens on a port the closed server had.
        heard = probe(url);
        assertEquals(-3, heard.get(1));
        assertSame(TrackMetadata.empty(), heard.get(2));

        final TrackMetadata[] ready = new TrackMetadata[1];
        // A MetadataReadynessListener receives the shared empty metadata when the probe fails.
        ItemPicker single = new ItemPicker(new MetadataReadynessListener() {
            public void onMetadataReady(TrackMetadata metadata) { ready[0] = metadata; }
        });
        single.execute(url);
        finish(single);
        assertSame(TrackMetadata.empty(), ready[0]);
    }

    @Test
    public void tagsOfAnAssetOrAUrlReachTheCallback() throws Exception {
        final List<TrackInfo> heard = new ArrayList<>();
        InfoCallback callback = new InfoCallback() {
            public void onTrackInfo(TrackInfo info) { heard.add(info); }
        };
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio584775/beep_high.wav");
        // The lookup key is built from the same descriptor, offset and length that the task reads
        // from this AssetFileDescriptor.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfoTask task = new TrackInfoTask(callback);
        task.execute(tagged);
        finish(task);
        assertEquals("Artist", heard.get(0).artist);
        assertEquals("Album", heard.get(0).album);
        assertEquals("2001", heard.get(0).year);

        task = new TrackInfoTask(callback);
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio584775/beep_low.wav"));
        finish(task);
        // An asset with no registered tags yields null fields, not empty strings.
        assertNull(heard.get(1).artist);
        assertNull(heard.get(1).album);
        assertNull(heard.get(1).year);

        String url = "http://127.0.0.1/tune.mp3";
        // The key is the URL with no headers; without a match, the artist would not come back.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Streamer");
        StreamInfoTask stream = new StreamInfoTask(callback);
        stream.execute(url);
        finish(stream);
        assertEquals("Streamer", heard.get(2).artist);

        String unreadable = "http://127.0.0.1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        stream = new StreamInfoTask(callback);
        stream.execute(unreadable);
        finish(stream);
        // When the retriever throws, the callback is still called, with null instead of a
        // TrackInfo.
        assertNull(heard.get(3));

        final TrackMetadata[] ready = new TrackMetadata[1];
        stream = new StreamInfoTask(new MetadataReadynessListener() {
            public void onMetadataReady(TrackMetadata metadata) { ready[0] = metadata; }
        });
        stream.execute(url);
        finish(stream);
        // Given a MetadataReadynessListener, StreamInfoTask delivers the shared empty metadata
        // even for a URL that has tags.
        assertSame(TrackMetadata.empty(), ready[0]);
    }
}
