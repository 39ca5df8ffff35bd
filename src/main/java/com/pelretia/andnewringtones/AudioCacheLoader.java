/*
 * As an IntentService, it handles one load request at a time on its worker thread. It answers each
 * request with a local broadcast that carries the file name and the request's merge-and-delete
 * flag.
 */
package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a private cache index file into a new cache map, registers it with AudioCacheService under
 * the file name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
		String action;
		// The try-with-resources closes the stream on every outcome. A missing file makes
		// openFileInput throw FileNotFoundException, which must be caught before the wider
		// IOException.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			// Registration follows a complete read, so a map that fails partway is dropped and
			// never registered.
			AudioCacheService.registerCacheMap(filename, map);
			action = "com.pelretia.andnewringtones.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.pelretia.andnewringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.pelretia.andnewringtones.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
		// The flag is echoed back, defaulting to false when the request lacks it, so the receiver
		// can act on it.
		result.putExtra(
			"com.pelretia.andnewringtones.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.pelretia.andnewringtones.extra.MERGE_AND_DELETE", false)
		);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
