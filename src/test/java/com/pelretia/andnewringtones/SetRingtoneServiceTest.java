/*
 * Checks SetRingtoneService from the outside. Each request carries an AudioItem, its folder and a
 * RingtoneManager type, runs the IntentService on the test thread, and must produce exactly one
 * RINGTONE_SET or ERROR broadcast. LegacyMediaProvider is registered under the MediaStore
 * authority and keeps inserted rows in memory. The test can then read back the path, title and
 * type flag that the service wrote. The single test does four things: it copies an asset for all
 * three types, repeats one type to show rows are replaced, downloads a sound from a local HTTP
 * server, and sends a missing asset down the error path.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra names and broadcast actions both start with this prefix.
     */
    private static final String PREFIX = "com.pelretia.andnewringtones.SetRingtoneService.";

    /**
     * The device's MediaStore as the app's target SDK (28) sees it: rows with a _data path. Robolectric's own
     * FakeMediaProvider follows the scoped-storage rules of later SDKs and refuses _data.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Rows are kept by id in insertion order; ids start at 1 and are not reused, since lastId
         * only grows.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only _ID is returned. args[0] is matched against each row's DATA, so a query must
            // select by file path with that path as its first argument.
            MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID});
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                if (row.getValue().getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    cursor.addRow(new Object[] {row.getKey()});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment gives the first insert id 1, and the returned URI is the given one
            // with that id appended.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id comes from the URI alone; selection and args are ignored, and the result is 1
            // if a row was removed, 0 if not.
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both outcome actions are heard, so set() can collect whichever one the service sends.
     */
    private final Fixtures.Broadcasts broadcasts =
            Fixtures.Broadcasts.listen(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    private String set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = broadcasts.take();
        // Each request must produce exactly one outcome broadcast; its action tells success from
        // failure.
        assertEquals(1, sent.size());
        return sent.get(0).getAction();
    }

    @Test
    public void makesASoundTheDefaultRingtoneNotificationAndAlarm() throws Exception {
        LegacyMediaProvider media = new LegacyMediaProvider();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        Playlist playlist = Fixtures.playlistOf(context, "591503");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays line up by index: for example, index 1 is the notification type, the
        // Notifications folder and IS_NOTIFICATION.
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set(playlist.getItem(1), playlist.folder, types[i]));
            // The default URI stored for the type points at the provider row that the service
            // inserted, found by the id parsed from the URI.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues row = media.rows.get(ContentUris.parseId(uri));
            // The playlist's second item is expected to be copied as whistle_low.wav into the
            // public folder for each type.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "whistle_low.wav");
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Low Whistle", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            assertTrue(file.length() > 0);
        }
        // Only the last toast is checked, and the loop ends with the alarm type.
        assertEquals("Low Whistle is now the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Setting it again replaces the file's row
        set(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_ALARM);
        // The count stays at 3 rather than growing to 4.
        assertEquals(3, media.rows.size());

        // A remote sound is downloaded
        byte[] sound = {1, 2, 3, 4};
        // Port 0 lets the system choose a free port, and the item's URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        AudioItem remote = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/beep.wav", "Beep", "",
                AudioItem.Type.FILE);
        try {
            assertEquals(PREFIX + "RINGTONE_SET", set(remote, playlist.folder, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // The server stops even when the assertion fails, so the port is not left open.
            server.stop(0);
        }
        assertArrayEquals(sound, Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "beep.wav").toPath()));

        // No asset exists at this path, so the copy fails; the service must then broadcast ERROR
        // and show the failure toast.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET);
        assertEquals(PREFIX + "ERROR", set(missing, playlist.folder, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
