/*
 * Sets a sound as the system's default ringtone, notification or alarm sound, on the worker thread
 * of an IntentService. onHandleIntent reads the item, an optional asset folder and the ringtone
 * type from the intent, then runs three steps in order. copy writes the bytes into the public
 * external folder for that type, insert registers that file in the MediaStore audio table, and
 * RingtoneManager receives the content URI that insert returns. finish reports the outcome twice:
 * as a local broadcast whose action is RINGTONE_SET or ERROR, and as a toast posted to the main
 * thread.
 */
package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound the default ringtone, notification or alarm sound: copies the asset (or downloads the url) into
 * the public folder of that kind, enters it in the MediaStore and sets it in the system settings.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Namespaces the extra keys and the broadcast actions; a test reads the item extra by its full
	 * literal key, so the two must stay in step.
	 */
	private static final String PREFIX = "com.pelretia.andnewringtones.SetRingtoneService.";

	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * Actions of the broadcast sent by finish: RINGTONE_SET after the sound is set, ERROR after an
	 * IOException.
	 */
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		// IntentService uses this name for the worker thread that onHandleIntent runs on.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent, and then there is nothing to set.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone; any type other than alarm or notification also gets the
		// ringtone wording in kind.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		try {
			// The order matters: the MediaStore row needs the file on disk, and the system setting
			// needs the content URI that insert returns.
			File file = copy(item, folder, type);
			Uri uri = insert(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish(RINGTONE_SET, getString(R.string.sound_set_as, item.title, kind));
		} catch (IOException e) {
			e.printStackTrace();
			finish(ERROR, getString(R.string.unable_to_set_sound, kind));
		}
	}

	// Copies the sound into the public folder of its kind
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Picks the standard public folder for the type, so an alarm lands in the alarms folder
		// and anything other than an alarm or a notification lands in the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
		// throws an IOException instead.
		dir.mkdirs();
		// The file is named after the last path segment of the URL, so a url of sounds/bell.ogg
		// becomes bell.ogg; a later sound with the same name overwrites it.
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		InputStream in;
		// An asset url is a path inside the assets, relative to folder when one is given, so
		// folder audio and url bell.ogg open audio/bell.ogg; any other url is fetched over the
		// network.
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
		} else {
			in = new URL(item.url).openConnection().getInputStream();
		}
		// The input is opened before this try, so the nested finally blocks close the output and
		// then the input even when a read or a write throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	// Enters the file in the MediaStore as a sound of the given kind, in place of an older row for the same file
	private Uri insert(File file, String title, int type) throws IOException {
		// The absolute path is both the DATA value written and the key used to find older rows for
		// the same file.
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// The flag that matches type is set true and the other two false; IS_MUSIC is always
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Rows that already point at this path are deleted first, so setting the same sound again
		// leaves one row rather than one per run.
		Cursor old = resolver.query(table, new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=?",
				new String[] { path }, null);
		if (old != null) {
			try {
				while (old.moveToNext()) {
					resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
				}
			} finally {
				old.close();
			}
		}
		// A null result from insert becomes an IOException, so onHandleIntent reports an error
		// instead of setting a null URI.
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}
		return uri;
	}

	// Tells the screens by a broadcast and the user by a toast
	private void finish(String action, final String message) {
		Intent intent = new Intent(action);
		// A receiver registered through LocalBroadcastManager matches this intent only if its
		// filter lists CATEGORY_DEFAULT, because every category on an intent must appear in the
		// filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper; it
		// uses the application context because the IntentService stops itself once handling ends.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
