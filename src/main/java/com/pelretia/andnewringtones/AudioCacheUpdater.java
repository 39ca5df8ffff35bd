package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache index file it belongs to (action SET_DOWNLOADED), when
 * that file is not the current one, then broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		if (!"com.pelretia.andnewringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.KEY");
		String path = intent.getStringExtra("com.pelretia.andnewringtones.extra.PATH");
		Intent result;
		try {
			// A map still registered for the file holds its latest state; else read the file
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
					map.read(in);
				} catch (FileNotFoundException e) {
					// No index yet: it starts with this item
				}
			}
			map.setPath(key, path);
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			try (DataOutputStream out =
					 new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				map.write(out);
			}
			result = new Intent("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.SAVED");
			result.putExtra("com.pelretia.andnewringtones.extra.PATH", path);
			result.putExtra(
				"com.pelretia.andnewringtones.extra.AUTOPLAY",
				intent.getBooleanExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false)
			);
			PendingIntent replayIntent = intent.getParcelableExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT");
			result.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", replayIntent);
		} catch (IOException e) {
			result = new Intent("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pelretia.andnewringtones.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
