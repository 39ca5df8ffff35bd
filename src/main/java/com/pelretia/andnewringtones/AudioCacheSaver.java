package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that private file,
 * then broadcasts SAVED, CANCELLED (the map is no longer registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService; the channel is made by AudioCacheService
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(getString(R.string.app_name))
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String action;
		if (map == null) {
			action = "com.pelretia.andnewringtones.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try (DataOutputStream out =
					 new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				map.write(out);
				action = "com.pelretia.andnewringtones.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "com.pelretia.andnewringtones.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
