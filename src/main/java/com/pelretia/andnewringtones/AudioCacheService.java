package com.pelretia.andnewringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service which manages the audio cache: it downloads files into
 * the cache folder and saves and loads the cache map belonging to each file.
 *
 * The current cache map is saved when the service is destroyed, when the last
 * active download finishes, and when a different file is selected.
 */
@SuppressWarnings("Convert2Diamond")
public class AudioCacheService extends Service implements AudioCacheApi {

	// Multiton mapping filename to AudioCacheMap instance
	private static Map<String, AudioCacheMap> cacheMaps;

	LocalBroadcastManager localBroadcastManager;

	// Currently selected tone's file
	private String currentFilename = "";
	// The filename of the cache map currently being saved
	private String savingFilename;
	// The filename of the cache map currently being loaded
	private String loadingFilename;
	// The filename of a cache map scheduled to be loaded after the current one is saved
	private String pendingFilename = "";

	// The number of downloads active
	private int activeDownloads;
	// Set of queued URIs
	private Set<String> queuedDownloads;

	// Time of last change, saved in epoch milliseconds
	private long lastChangeTime;
	// Time of last save, saved in epoch milliseconds
	private long lastSaveTime;
	// Start time of the save in progress, in epoch milliseconds
	private long savingTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// Listener for status changes
	private StatusListener statusListener;

	static public void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if( filename != null && filename.length() > 0 ) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if( cacheMap != null) cacheMaps.put(filename, cacheMap);
				else cacheMaps.remove(filename);
			}
		}
	}

	static public AudioCacheMap findCacheMap(String filename) {
		if( filename != null && filename.length() > 0 ) {
			if( cacheMaps != null ) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean deleted) {
			if (deleted) {
				notifyDeleted(key, path);
			} else {
				notifyFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Collection of cached files
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	// Records the change time and broadcasts status changes of cache items
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.pelretia.andnewringtones.extra.STATUS", status.name());
			intent.putExtra("com.pelretia.andnewringtones.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
		}
	};

	// Save cache file, but only if it has been changed since last save
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			long now = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	// Add the filename of a cache which has no saved items, to avoid attempted
	// loads when not necessary
	private static void markNotFound(Context context, String filename) {
		if( filename != null && filename.length() > 0 ) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Save collection of downloaded files to a cache file
	private void startSaver(String filename, AudioCacheMap map) {
		if( filename != null && filename.length() > 0 && map != null ) {
			if( !filename.equals(savingFilename)) {
				// Start the saver
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, map);
				intent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
				savingFilename = filename;
				savingTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	// Select and switch for a different tone
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = findCacheMap(filename);
		if (newCache == null) {
			if (!merge || cache == null) cache = new AudioCacheMap(mapListener);
			cache.statusListener = statusCallback;
			registerCacheMap(filename, cache);
			loadCache(filename);
		} else {
			newCache.deleteCallback = mapListener;
			newCache.statusListener = statusCallback;
			if( merge && cache != null && newCache != cache ) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	// Prepare a notification builder for download progress
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
				)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void addQueued(String uri) {
		if( queuedDownloads == null ) queuedDownloads = new ArraySet<>();
		queuedDownloads.add(uri);
	}

	// Notify Activities that an error has occurred
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	// Load and restore cache collection persisted in a file
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				// Start the loader
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	// Notify Activities about load of a file, possibly after load has been
	// delayed until a save was completed
	final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Set the progress value for a CacheItem
	public final void setItemProgress(String key, int progress) {
		AudioCacheMap ac = cache;
		if (ac != null) {
			ac.setProgress(key, progress);
		}
	}

	// Set the status value for a CacheItem
	public final void setItemStatus(String key, CacheItem.ItemStatus status) {
		AudioCacheMap ac = cache;
		if (ac != null) {
			ac.setStatus(key, status);
		}
	}

	// Notify Activities that a download has been completed
	final void notifyDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", uri);
		intent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Set the flag status for a CacheItem
	public final void setItemFlag(String key, boolean flag) {
		AudioCacheMap ac = cache;
		if (ac != null) {
			ac.setFlag(key, flag);
		}
	}

	// Download a file to the cache, if necessary overwriting
	// a previously downloaded file with the same name
	public final boolean startDownload(
		final String uri, boolean overwrite, boolean replay, PendingIntent replayIntent
	) {
		boolean result = false;
		if (isQueued(uri)) {
			// Already queued
			result = true;
		} else {
			// Start downloads
			AudioCacheMap ac = cache;
			if (ac != null) {
				if (uri != null && uri.length() > 0) {
					if (!overwrite && ac.isCached(uri)) {
						String path = ac.getLocalPath(uri);
						File cacheFile = new File(path);
						if (cacheFile.exists()) {
							ac.setStatus(uri, CacheItem.ItemStatus.READY);
							Intent intent = new Intent();
							intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", uri);
							intent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH", path);
							localBroadcastManager.sendBroadcast(intent);
							result = true;
						}
					}
					if (!result && NetworkState.isOnline()) {
						result = true;
						// Set notification (foreground state will be maintained until the count of active
						// downloads returns down to zero)
						Notification notification =
							getNotificationBuilder()
								.setContentText("")
								.build();
						++activeDownloads;
						startForeground(R.id.audio_download_notification, notification);
						// Queue download (re-queue if file was previously downloaded)
						ac.setStatus(uri, CacheItem.ItemStatus.QUEUED);
						File dir = new File(ac.getDirectory());
						dir.mkdirs();
						String path = ac.createLocalPath(uri);
						ac.setPath(uri, path);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", uri);
						intent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH", ac.getLocalPath(uri));
						intent.putExtra("com.pelretia.andnewringtones.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", replay);
						intent.putExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.pelretia.andnewringtones.extra.TIMESTAMP", System.currentTimeMillis());
						if (replayIntent != null) {
							intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", replayIntent);
						}
						intent.putExtra("com.pelretia.andnewringtones.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra(
							"com.pelretia.andnewringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
						);
						startService(intent);
						addQueued(uri);
					}
				}
			}
		}
		return result;
	}

	final void notifyDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", uri);
		intent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Delegate for external calls

	// Request the loading of a saved cache file, to be merged into the current cache map
	public final void requestCacheLoad(String filename) {
		if( filename.length() > 0 ) {
			// Don't attempt a load of a cache which is already known not to be found
			boolean notFound = false;
			if( filename.length() > 0 ) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if( prefs != null ) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if( !notFound && !filename.equals(currentFilename)) {
				// Start the loader
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
				// Merge the loaded map into the current cache map, and then delete the saved file
				intent.putExtra("com.pelretia.andnewringtones.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void notifyFileError(String name, String error) {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.pelretia.andnewringtones.extra.FILE", name);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Select and switch for a different tone
	public final void selectFile(String selectedFilename) {
		if (selectedFilename.length() > 0) {
			if (cache != null) {
				if (!selectedFilename.equals(currentFilename)) {
					// To save the current cache, we must remap the current file to the current cache
					// map so that when the save is postponed to the background, the work is being
					// handled with a properly registered cache map reference
					if (currentFilename != null && currentFilename.length() > 0) {
						registerCacheMap(currentFilename, cache);
						saveCache(currentFilename);
						switchCache(selectedFilename, false);
					} else {
						switchCache(selectedFilename, true);
					}
				}
			} else {
				switchCache(selectedFilename, false);
			}
		}
	}

	// Whether this URI is currently queued (in-progress or waiting)
	final boolean isQueued(String uri) {
		return queuedDownloads != null && uri != null && queuedDownloads.contains(uri);
	}

	// Call startDownload with standard values: no overwrite and no autoplay
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}

	// Cancel a download that is queued or in-progress
	public final void cancelDownload(String uri) {
		if (cache != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.ItemStatus status = cache.getStatus(uri);
				if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
					long timestamp = System.currentTimeMillis();
					Intent intent = new Intent("com.pelretia.andnewringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", uri);
					intent.putExtra("com.pelretia.andnewringtones.extra.TIMESTAMP", timestamp);
					intent.putExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	// Delete an item's local file and reset its CacheItem
	public final boolean deleteItem(final String uri) {
		boolean result = false;
		if (cache != null) {
			if (uri != null && uri.length() > 0) {
				if (cache.isCached(uri)) {
					result = true;
					final String path = cache.getLocalPath(uri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(
								new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onDeleteResult(boolean success) {
										if (success) {
											cache.setFlag(uri, false);
											cache.setStatus(uri, CacheItem.ItemStatus.READY);
											notifyDeleted(uri, path);
										} else {
											notifyFileError(uri, getString(R.string.unable_to_delete_file, path));
										}
									}
								}
							).execute(path);
						} else {
							cache.setFlag(uri, false);
							cache.setStatus(uri, CacheItem.ItemStatus.READY);
						}
					}
				}
			}
		}
		return result;
	}

	// Request cache data for the specified URI
	public final CacheItem getItem(String uri) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(uri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	// Whether cache has an item for the specified URI
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		} else {
			return false;
		}
	}

	// Whether cache has a completed download for the specified URI
	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		} else {
			return false;
		}
	}

	// Get the downloaded file path for the specified URI
	public final String getLocalPath(String filename) {
		if (cache != null) {
			return cache.getLocalPath(filename);
		} else {
			return "";
		}
	}

	// Notify Activities about cancellation of a file load or save
	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.pelretia.andnewringtones.extra.PATH");
					if (intent.getBooleanExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false)) {
						PendingIntent replayIntent =
							intent.getParcelableExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT");
						if (replayIntent != null) {
							try {
								replayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isQueued(key)) {
						if (queuedDownloads != null) {
							queuedDownloads.remove(key);
							if (queuedDownloads.isEmpty()) queuedDownloads = null;
						}
						notifyDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(key, path);
					}
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedDownloads != null) {
							queuedDownloads.remove(key);
							if (queuedDownloads.isEmpty()) queuedDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedDownloads != null) {
							queuedDownloads.remove(key);
							if (queuedDownloads.isEmpty()) queuedDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete =
						intent.getBooleanExtra("com.pelretia.andnewringtones.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean doDelete = false;
						if (!filename.equals(currentFilename)) {
							// Merge into cache map and set it with current tone map reference
							// for later use by this Service
							AudioCacheMap newCache = findCacheMap(filename);
							if (newCache != null) {
								doDelete = true;
								newCache.deleteCallback = mapListener;
								newCache.statusListener = statusCallback;
								if (newCache != cache) {
									if (cache != null) {
										newCache.mergeFrom(cache);
									}
								}
								cache = newCache;
								registerCacheMap(currentFilename, cache);
								// The saved file has been merged, so it can be deleted
								File app_cache_file = getFileStreamPath(filename);
								final String path = app_cache_file.getAbsolutePath();
								if (app_cache_file.exists()) {
									new FileDeleteTask(
										new DeleteResultHandler(AudioCacheService.this, path)
									).execute(path);
								}
								// Indicate that a file for this cache filename does not exist
								markNotFound(AudioCacheService.this, filename);
								// Unmap the temporary cache map
								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								// Indicate that the cache has been changed and the current
								// Activities can be notified
								doDelete = true;
							}
						}
						if (doDelete) {
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else {
						if (filename.equals(currentFilename)) {
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("com.pelretia.andnewringtones.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Avoid future attempts to load this cache, which does not exist
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Ensure that this is the load for which we want a notification
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
				// Only notify file-not-found as an error in non-merge cases
			} else if ("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("com.pelretia.andnewringtones.extra.MERGE_AND_DELETE", false);
				// Only notify errors in non-merge cases
				if (!mergeAndDelete) {
					// Ensure that this is the load for which we want a notification
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check whether the file belongs to the current cache
			String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME");
			@SuppressWarnings("UnusedAssignment")
			boolean isCurrentCache = false;
			if( filename != null && filename.equals(currentFilename) ) {
				isCurrentCache = true;
			}
			if ("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.hasItem(key)) {
						String path = intent.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH");
						cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
						addQueued(key);
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.DOWNLOADING");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", key);
						bcastIntent.putExtra("com.pelretia.andnewringtones.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(bcastIntent);
					}
				}
			}
			if ("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.hasItem(key)) {
						String path = intent.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH");
						cache.setFlag(key, true);
						cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false)) {
							PendingIntent replayIntent =
								intent.getParcelableExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT");
							if (replayIntent != null) {
								try {
									replayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Careful to handle downloads from a cache which is not the current one
						boolean isQueued = isCurrentCache || isQueued(key);
						if( queuedDownloads != null ) {
							queuedDownloads.remove(key);
							if( queuedDownloads.isEmpty() ) queuedDownloads = null;
						}
						notifyDownloaded(key, path);
						if( isQueued ) {
							--activeDownloads;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if( !isCurrentCache ) {
						// Have AudioCacheUpdater record the download in the cache map
						// file it belongs to
						String path = intent.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH");
						if( filename != null && !filename.isEmpty() ) {
							if( key != null && !key.isEmpty()) {
								if( path != null && !path.isEmpty() ) {
									Intent updatingIntent = new Intent("com.pelretia.andnewringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									// Pass extras in along with the action
									if( intent != null ) {
										updatingIntent.putExtras(intent.getExtras());
									}
									updatingIntent.putExtra(
										"com.pelretia.andnewringtones.extra.AUDIO_CACHE_FILENAME",
										filename
									);
									updatingIntent.putExtra("com.pelretia.andnewringtones.extra.KEY", key);
									updatingIntent.putExtra("com.pelretia.andnewringtones.extra.PATH", path);
									ContextCompat.startForegroundService(
										AudioCacheService.this, updatingIntent
									);
								}
							}
						}
					}
				}
			} else if ("com.pelretia.andnewringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.hasItem(key)) {
						long progress = intent.getLongExtra("com.pelretia.andnewringtones.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.pelretia.andnewringtones.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.pelretia.andnewringtones.extra.TO_PATH");
						String progressText = "";
						if (toPath != null) {
							progressText = toPath;
							int ix = progressText.lastIndexOf('/');
							if (ix < 0) ix = progressText.lastIndexOf('\\');
							if (ix >= 0) {
								++ix;
								progressText = progressText.substring(ix);
							}
						}
						Notification notification =
							getNotificationBuilder()
								.setContentText(progressText)
								.setProgress((int)size, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.pelretia.andnewringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.hasItem(key)) {
						cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);
						// Careful to handle downloads from a cache which is not the current one
						boolean isQueued = isCurrentCache || isQueued(key);
						if( isQueued ) {
							if( queuedDownloads != null ) {
								queuedDownloads.remove(key);
								if( queuedDownloads.isEmpty() ) queuedDownloads = null;
							}
							--activeDownloads;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.pelretia.andnewringtones.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if( isCurrentCache || cache.hasItem(key)) {
						cache.setStatus(key, CacheItem.ItemStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
						if( errorMessage != null && errorMessage.length() > 0 ) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.ERROR");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE", errorMessage);
							bcastIntent.putExtra("com.pelretia.andnewringtones.extra.FILE", key);
							localBroadcastManager.sendBroadcast(bcastIntent);
						} else {
							notifyError();
						}
						// Careful to handle downloads from a cache which is not the current one
						boolean isQueued = isCurrentCache ||  isQueued(key);
						if( isQueued ) {
							if( queuedDownloads != null ) {
								queuedDownloads.remove(key);
								if( queuedDownloads.isEmpty() ) queuedDownloads = null;
							}
							--activeDownloads;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				if( filename != null && filename.equals(savingFilename) ) {
					lastSaveTime = savingTime;
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.pelretia.andnewringtones.AudioCache.broadcast.SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.pelretia.andnewringtones.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bcastIntent);
					// No save is in progress anymore
					savingFilename = "";
					// Is another file pending load?
					if( pendingFilename != null && pendingFilename.length() > 0 ) {
						loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				if( filename != null && filename.equals(savingFilename) ) {
					notifyCancelled(filename);
					savingFilename = "";
					// Is another file pending load?
					if( pendingFilename != null && pendingFilename.length() > 0 ) {
						loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
			} else if ("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
				// Ensure that this is the save for which we want a notification
				if( filename != null && filename.equals(savingFilename) ) {
					notifyError();
					savingFilename = "";
					// Is another file pending load?
					if( pendingFilename != null && pendingFilename.length() > 0 ) {
						loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
			}
		}
	}

	// Service callbacks

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
        super.onCreate();
		// Obtain service references
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Create the required notification channels so that notifications can be displayed
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel audioManagerChannel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
				);
			audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioManagerChannel.setShowBadge(false);
			audioManagerChannel.enableLights(false);
			audioManagerChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioManagerChannel);
		}
		// Create a cache map if none is set
		if( cache == null || cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap(mapListener);
		}
		// So that it gets notifications about status changes of any selected file
		cache.statusListener = statusCallback;
		// Set up receivers for services
		if (downloaderReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelretia.andnewringtones.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pelretia.andnewringtones.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pelretia.andnewringtones.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelretia.andnewringtones.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
        if( saverReceiver == null ) {
            IntentFilter intentFilter =
					new IntentFilter("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
		if( loaderReceiver == null ) {
			IntentFilter intentFilter =
				new IntentFilter("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
			}
		}
		if( updaterReceiver == null ) {
			IntentFilter intentFilter =
				new IntentFilter("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.pelretia.andnewringtones.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
		if( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the current cache
		saveIfChanged();

		// Avoid leaks
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteCallback = null;
			}
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if( action.equals("com.pelretia.andnewringtones.AudioCache.action.START") ) {
			// Nothing to do; we are here just to ensure that receivers are set
		} else if( action.equals("com.pelretia.andnewringtones.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			boolean changesOnly = intent.getBooleanExtra("com.pelretia.andnewringtones.extra.ONLY_IF_CHANGED", false);
			if (changesOnly) {
				changesOnly = !isChangedSinceSave();
			}
			if (!changesOnly) {
				saveCache(filename);
			}
		} else if( action.equals("com.pelretia.andnewringtones.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.pelretia.andnewringtones.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if( action.equals("com.pelretia.andnewringtones.AudioCache.action.SET_ITEM") ) {
		} else if( action.equals("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD") ) {
			String uri = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pelretia.andnewringtones.extra.OVERWRITE", false);
			boolean replay = intent.getBooleanExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
			PendingIntent replayIntent = intent.getParcelableExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, replay, replayIntent);
		} else if( action.equals("com.pelretia.andnewringtones.AudioCache.action.DELETE") ) {
			String uri = intent.getStringExtra("com.pelretia.andnewringtones.extra.FROM_URI");
			deleteItem(uri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
