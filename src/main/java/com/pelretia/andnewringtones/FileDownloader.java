/*
 * Downloads one requested URI at a time into a local path and reports every step by local
 * broadcast. Cancel requests are recorded in cancelTimes at once by onStartCommand on the calling
 * thread, while onHandleIntent works through the queue on the worker thread and checks that shared
 * map before starting and between reads. A download streams into a ".part" file, reports PROGRESS
 * at most twice a second and renames the file onto the target when complete. Every reply carries
 * the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, and DOWNLOADED replies also carry its
 * AUTOPLAY extras.
 */
package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one intent after another, broadcasting DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR. An intent with action CANCEL stops the download of its URI
 * that was requested at or before its TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.pelretia.andnewringtones.FileDownloader.action.CANCEL";

	// Cancel time (epoch ms) by URI, until a download takes it
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel takes effect at once; it is queued as well, to report a cancel no download took
		if (CANCEL.equals(intent.getAction())) {
			// A later cancel for the same URI replaces the earlier time; a missing TIMESTAMP
			// records 0.
			cancelTimes.put(
				intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI"),
				intent.getLongExtra("com.pelretia.andnewringtones.extra.TIMESTAMP", 0)
			);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
		long timestamp = intent.getLongExtra("com.pelretia.andnewringtones.extra.TIMESTAMP", 0);
		if (CANCEL.equals(intent.getAction())) {
			// Removes the entry only if it still holds this cancel's time. A download that took it
			// has already reported CANCELLED, and a newer cancel that replaced it will report for
			// itself.
			if (cancelTimes.remove(uri, timestamp)) {
				send(reply("com.pelretia.andnewringtones.FileDownloader.broadcast.CANCELLED", intent));
			}
			return;
		}
		// A queued request made at or before the cancel time is dropped without any network
		// access; removing the entry lets later requests for the URI run.
		if (isCancelled(uri, timestamp)) {
			cancelTimes.remove(uri);
			send(reply("com.pelretia.andnewringtones.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}
		File target = new File(intent.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH"));
		// Without OVERWRITE, an existing target counts as downloaded and is reported at once.
		if (!intent.getBooleanExtra("com.pelretia.andnewringtones.extra.OVERWRITE", false) && target.exists()) {
			send(downloaded(intent));
			return;
		}
		send(reply("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADING", intent));
		// Written beside the target and renamed when complete, so the target is never a partial file
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.pelretia.andnewringtones.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any non-2xx response becomes an ERROR broadcast, for example with the message "HTTP
			// 404 Not Found".
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("com.pelretia.andnewringtones.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped and case is folded, so "Audio/MPEG; charset=x" is compared
			// as "audio/mpeg"; list entries must be in that form to match.
			if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// -1 when the server gives no length, and passed on unchanged in TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check runs before each read of up to 8192 bytes, so a cancel stops
				// the copy at the next chunk.
				while (!isCancelled(uri, timestamp) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always reports; after that,
					// at most one PROGRESS goes out per 500 ms, and the final bytes may go
					// unreported.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						Intent progress = reply("com.pelretia.andnewringtones.FileDownloader.broadcast.PROGRESS", intent);
						progress.putExtra("com.pelretia.andnewringtones.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.pelretia.andnewringtones.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			// Checked again because a cancel can arrive during the last read, which also ends the
			// loop.
			if (isCancelled(uri, timestamp)) {
				cancelTimes.remove(uri);
				send(reply("com.pelretia.andnewringtones.FileDownloader.broadcast.CANCELLED", intent));
			} else if (part.renameTo(target)) {
				send(downloaded(intent));
			} else {
				// A failed rename is reported through the ERROR path.
				throw new IOException("Unable to write " + target.getPath());
			}
		} catch (IOException e) {
			Intent error = reply("com.pelretia.andnewringtones.FileDownloader.broadcast.ERROR", intent);
			error.putExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE", e.getMessage());
			send(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Drops partial data after a cancel or an error; after a successful rename nothing is
			// left at this path.
			part.delete();
		}
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// For example, a cancel at 1000 stops requests stamped 900 or 1000, but not one stamped
		// 1200.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private Intent downloaded(Intent request) {
		Intent intent = reply("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADED", request);
		intent.putExtra(
			"com.pelretia.andnewringtones.extra.AUTOPLAY",
			request.getBooleanExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false)
		);
		PendingIntent replayIntent = request.getParcelableExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT");
		intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", replayIntent);
		return intent;
	}

	// A broadcast with the request's URI, path and cache file name
	private Intent reply(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",
			request.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI"));
		intent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH",
			request.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH"));
		intent.putExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME",
			request.getStringExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
