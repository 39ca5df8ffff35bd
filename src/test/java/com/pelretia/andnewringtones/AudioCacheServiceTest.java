/*
 * Runs AudioCacheService under Robolectric against a local HTTP server, with AsyncTask work run
 * inline and main-looper work drained by hand. Each test feeds the service a command through
 * onStartCommand or a direct call. It then takes the intent service that the command started
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater) from the shadow
 * application and runs it on the test thread. Idling the main looper hands the results back to the
 * service. The asserts then read the item's status, cached flag, local path and files on disk,
 * plus the maps kept for each cache file name.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix to which command() and the save intents append the action name, so command("DELETE",
     * uri) sends ACTION + "DELETE".
     */
    private static final String ACTION = "com.pelretia.andnewringtones.AudioCache.action.";
    /**
     * Prefix for the extra keys the service reads and broadcasts, such as EXTRA + "FROM_URI" and
     * EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.pelretia.andnewringtones.extra.";
    /**
     * Cache file name that selectFile switches to and that setUp unregisters; the tests that use a
     * screen's own file contrast it with this one.
     */
    private static final String SHARED = "audio_cache.dat";

    private Application app;
    private HttpServer server;
    /**
     * Holds each controller made through controller(), so tearDown can destroy it; a test that
     * destroys one itself must also remove it from this list.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        NetworkState.init(app);
        // Downloaded files land in an "audio" folder under the app cache dir; the first test
        // checks the local path starts with that directory.
        AudioCacheMap.setDirectory(new File(app.getCacheDir(), "audio").getPath());
        // Registering null for the shared name is done before every test, so no test sees a map
        // that an earlier test registered through the static call.
        AudioCacheService.registerCacheMap(SHARED, null);
        // Runnable::run makes AsyncTask work execute at once on the calling thread, so only the
        // callbacks posted to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which serve() and the tests read back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: its receivers must go with the services
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
        server.stop(0);
    }

    /**
     * Answers every request on path with the fixed code, content type and body, and returns the
     * full URL. With a zero-length body, as in the 404 case, HttpServer sends chunked encoding
     * that carries no data.
     */
    private String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds and creates a fresh service and records it for tearDown.
     */
    private ServiceController<AudioCacheService> controller() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    /**
     * Shortcut for tests that never need the controller itself.
     */
    private AudioCacheService service() {
        return controller().get();
    }

    private Intent command(String action, String uri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Pops the oldest service start the application recorded and fails unless it targets cls. Each
     * call consumes one start, so a test must pop starts in the order the service made them,
     * including ones it ignores.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the tasks queued on the main looper, such as results posted back to the service and
     * pending local broadcasts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // DOWNLOAD as a screen sends it, with the FileDownloader it starts run to its end
    private void download(AudioCacheService service, String uri) {
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // handleIntent runs onHandleIntent on the test thread, so the whole fetch is over before
        // idle() delivers its outcome.
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        idle();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws IOException {
        // The 20000 bytes follow i * 7 cut to a byte, a repeating but non-constant pattern, so
        // assertArrayEquals would catch lost or reordered data.
        byte[] tone = new byte[20000];
        for (int i = 0; i < tone.length; ++i) tone[i] = (byte) (i * 7);
        String uri = serve("/tones/beep.wav", 200, "audio/wav", tone);
        AudioCacheService service = service();

        download(service, uri);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        String path = service.getLocalPath(uri);
        assertTrue(path.startsWith(AudioCacheMap.EMPTY.getDirectory()));
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));

        // Asked again, the cached file needs no download and the service leaves the foreground
        assertTrue(service.download(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The first file selected takes over what the cache holds
        service.selectFile(SHARED);
        assertTrue(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedFileEvenOffline() {
        String uri = serve("/beep.wav", 200, "audio/wav", new byte[100]);
        AudioCacheService service = service();
        download(service, uri);
        File file = new File(service.getLocalPath(uri));
        assertTrue(file.exists());

        // A null active network puts the device offline; DELETE must still remove the local file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(command("DELETE", uri), 0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting sets the item back to READY rather than removing it.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The two latches tie the server thread to the test. firstPartSent trips after half of the
        // body, and cancelled holds back the second half until the cancel is queued.
        CountDownLatch firstPartSent = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/long.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length of 2 * 65536 = 131072 bytes keeps the client waiting for more
            // after the first 65536.
            exchange.sendResponseHeaders(200, 2 * 65536);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[65536]);
            body.flush();
            firstPartSent.countDown();
            try {
                // The 10 second bound keeps the handler thread from hanging if the test fails
                // before counting down.
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(new byte[65536]);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.wav";
        AudioCacheService service = service();
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        Intent fetch = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
        // Unlike handleIntent, onStartCommand queues the intent on the IntentService worker
        // thread, so the download runs alongside the test and can be cancelled midway.
        downloader.onStartCommand(fetch, 0, 1);
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        // cancelDownload starts FileDownloader again, and that intent goes to the same downloader
        // instance as start id 2.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // The server sends the rest only once the cancel is queued, so the download cannot finish
        // before it.
        cancelled.countDown();

        // The outcome comes from the worker thread, so the test polls for up to 10 seconds, idling
        // the main looper every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (service.getItem(uri).status != CacheItem.ItemStatus.CANCELLED && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        // No partial file may remain at the item's local path.
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void cacheSavedByOneServiceIsLoadedByTheNext() {
        // This URI is never fetched; its state is set directly.
        String uri = "http://127.0.0.1/a.wav";
        ServiceController<AudioCacheService> first = controller();
        first.get().selectFile(SHARED);
        // Selecting a file starts an AudioCacheLoader; it is popped here so the saver is the next
        // start found.
        nextStarted(AudioCacheLoader.class);
        first.get().setItemFlag(uri, true);
        first.get().setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
        first.get().setItemProgress(uri, 40);
        // Without ONLY_IF_CHANGED the save always starts an AudioCacheSaver, which is run inline
        // here.
        first.get().onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        idle();
        first.destroy();
        // Dropped from the list so tearDown does not destroy it a second time.
        services.remove(first);
        AudioCacheService.registerCacheMap(SHARED, null); // a new process knows no map

        AudioCacheService next = service();
        next.selectFile(SHARED);
        // The loader started by the new selection reads the file the saver wrote, bringing back
        // the flag, status and progress 40.
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();

        CacheItem item = next.getItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(40, item.progress);
    }

    @Test
    public void aScreensCacheFileIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        String uri = "http://127.0.0.1/b.wav";
        String dir = AudioCacheMap.EMPTY.getDirectory();
        // Writes a screen's cache file field by field in the order AudioCacheLoader reads them;
        // mode 0 is MODE_PRIVATE. The entry names b.wav, which must resolve to that file under the
        // cache directory.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio584775_cache.dat", 0))) {
            out.writeInt(1);
            out.writeUTF(dir);
            out.writeInt(1);
            out.writeUTF(uri);
            out.writeUTF("DOWNLOADED");
            out.writeBoolean(true);
            out.writeUTF("b.wav");
            out.writeInt(0);
        }
        AudioCacheService service = service();
        service.selectFile(SHARED);
        // Pops the loader for the shared file so that the next start found is the one for the
        // screen's file.
        nextStarted(AudioCacheLoader.class);

        service.requestCacheLoad("Audio584775_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        idle();

        assertTrue(service.isCached(uri));
        assertEquals(new File(dir, "b.wav").getPath(), service.getLocalPath(uri));
        // After the merge the screen's file is deleted, so a second request for it starts no
        // loader.
        assertFalse(app.getFileStreamPath("Audio584775_cache.dat").exists());
        service.requestCacheLoad("Audio584775_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadThatOutlivesItsCacheFileIsRecordedInThatFile() {
        String screenFile = "Audio591485_cache.dat";
        String uri = serve("/ring.wav", 200, "audio/wav", new byte[100]);
        AudioCacheService service = service();
        // The screen's file is selected first, so the download begins while its map is current.
        service.selectFile(screenFile);
        nextStarted(AudioCacheLoader.class);
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        Intent fetch = nextStarted(FileDownloader.class);
        // Switching to the shared file saves the screen's map and then loads the shared one, in
        // that order of starts.
        service.selectFile(SHARED);
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);

        // The download ends after the switch, so the service starts an AudioCacheUpdater to record
        // the result in the screen's file.
        Robolectric.buildIntentService(FileDownloader.class, fetch).create().handleIntent();
        idle();
        Robolectric.buildIntentService(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class)).create().handleIntent();

        // Unregisters the screen's map and loads it fresh from disk with a bare intent carrying
        // only FILENAME, so findCacheMap returns what the file holds.
        AudioCacheService.registerCacheMap(screenFile, null);
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", screenFile);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        AudioCacheMap saved = AudioCacheService.findCacheMap(screenFile);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getStatus(uri));
        // The current shared map does not take the item that belongs to the screen's file.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void statusChangeReachesTheListenerAndIsBroadcast() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService service = service();
        service.selectFile(SHARED);
        nextStarted(AudioCacheLoader.class);
        // With ONLY_IF_CHANGED and nothing changed since loading, no saver starts.
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // The status change is broadcast through the main looper, so idle() must run before the
        // receiver is read.
        service.setItemStatus("http://127.0.0.1/c.wav", CacheItem.ItemStatus.PLAYING);
        idle();
        // Unregistered at once because LocalBroadcastManager is a singleton that outlives the
        // test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // Exactly one broadcast, carrying the status name and the item's URI.
        assertEquals(1, received.size());
        assertEquals("PLAYING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://127.0.0.1/c.wav", received.get(0).getStringExtra(EXTRA + "FILE"));
        // The listener recorded the change, so a save of changes only now runs
        service.onStartCommand(saveIfChanged, 0, 3);
        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndAnError() {
        // Two failures: a 200 reply typed as HTML rather than audio, and a 404 typed as audio.
        String page = serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = serve("/missing.wav", 404, "audio/wav", new byte[0]);
        AudioCacheService service = service();
        for (String uri : new String[] {page, missing}) {
            download(service, uri);
            // The URI is the assert message, so a failure shows which case broke.
            assertEquals(uri, CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
    }
}
