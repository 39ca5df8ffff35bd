/*
 * An IntentService that loads a playlist file, expands the loaded playlist with tracks from
 * bundled string-array resources, and saves it, all on its worker thread, reporting each outcome
 * by local broadcast. Each step records a PlaylistStatus through setStatus, which keeps it in a
 * field and commits it to private shared preferences, so static helpers such as readStatus and
 * isLoading can check progress without a service instance. The playlist from the last successful
 * load or expansion sits in a static field, which EXPAND and SAVE then act on. CANCEL is caught in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.pelretia.andnewringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Load, expand and save playlists
public class Audio591499_PlaylistManager extends IntentService {
	/**
	 * These four are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Nothing in this class resets this to false, so after one CANCEL every later load or
	 * expansion by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
	 * success, and setLoadedPlaylist can set it directly.
	 */
	private static Playlist loadedPlaylist;

	// Intent actions
	private static final String ACTION_PREFIX = "com.pelretia.andnewringtones.Audio591499.PlaylistManager.";
	public static final String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * The error broadcast always carries the status name and carries the filename or playlist id
	 * only when known.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX = "com.pelretia.andnewringtones.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.pelretia.andnewringtones.Audio591499.PlaylistManager";
	/**
	 * Key whose value is a PlaylistStatus constant name, read back by readStatus through valueOf.
	 */
	private static final String SHARED_PREF_STATUS = "STATUS";

	public Audio591499_PlaylistManager()
	{	
		super("Audio591499_PlaylistManager");
		
		// Loader and Expander may be null throughout their lifetimes 
		// if Service is used with methods that don't use them
		loader = null;
		expander = null;

		// The initial UNKNOWN is held only in memory until the first setStatus call persists a
		// status.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591499_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra
		// onHandleIntent falls back to 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and records why in the status, except on
	 * cancellation, where the status stays LOADING for onHandleIntent to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return loadedPlaylist;
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return loadedPlaylist;
			// Age is measured from the loader's timestamp to the start of loading: a timestamp
			// 5000 ms before start gives 5000, accepted when maxAgeMillisecs is 5000 or more; a
			// timestamp after start gives a negative age, which counts as stale unless the maximum
			// is non-positive.
			long elapsedTimeMillisecs = startTime - loader.timestamp;
			// A non-positive maximum age accepts a playlist of any age
			if (maxAgeMillisecs <= 0 || (elapsedTimeMillisecs >= 0 && elapsedTimeMillisecs <= maxAgeMillisecs)) {
				loadedPlaylist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Yields UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist fails at once with ERROR_SAVING. The playlist is
	 * wrapped in a loader to be written, and because status is SAVING, onDestroy leaves that
	 * loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// extras: filename
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// extras: status, filename, playlistId
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading, and in isSaving as saving, since an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is never marked cancelled, so a save in progress runs to
		// completion.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			boolean loadedOK;
			Playlist loadedPlaylist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An intent without this extra accepts playlists up to one day old.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			loadedOK = loadedPlaylist != null;
			// Cancellation wins over a good result, so even a loaded playlist is dropped; an
			// expander left cancelled by an earlier EXPAND in this instance also triggers this.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (loadedOK) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// extras: filename, playlistId
						Audio591499_PlaylistManager.loadedPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// extras: status, filename
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			Playlist loadedPlaylist = Audio591499_PlaylistManager.loadedPlaylist;
			String loadedPlaylistId = null;
			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;
				
				// A missing resource id extra gives 0, and getStringArray rejects 0 with
				// Resources.NotFoundException, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the later savePlaylist call
				// rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				String bundledFiles[];
				String bundledTitles[];
				String bundledDescriptions[];
				String bundledTrackTypes[];

				// A cancel that arrived before expansion starts skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							bundledFiles = resources.getStringArray(filesResId);
							bundledTitles = resources.getStringArray(titlesResId);
							bundledDescriptions = resources.getStringArray(descriptionsResId);
							bundledTrackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the loaded playlist so the expanded one
							// keeps it.
							expander.title = loadedPlaylist.title;
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							expander.source = loadedPlaylist.source;
							expandedPlaylist = expander.expand(bundledFiles, bundledTitles, bundledDescriptions, bundledTrackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// extras: playlistId
						Audio591499_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving follows the EXPANDED broadcast, so listeners first hear EXPANDED,
					// then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; savePlaylist sets SAVING again and reports an
			// error if no playlist has been loaded.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the running loader or
	 * expander at once instead of waiting behind queued work; the intent still passes to super,
	 * and onHandleIntent ignores it when it comes up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null) {
			final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	    		// Stopping the service leads to onDestroy, which also cancels any pending or
	    		// running expander and, unless saving, loader.
	    		stopSelf();
	    	}
		}
    	return super.onStartCommand(intent, flags, startId);
	}
}
