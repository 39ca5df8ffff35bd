/*
 * Loads, expands and saves a single playlist on a worker thread, reporting each outcome by local
 * broadcast. It also records progress as a status name in private shared preferences, so other
 * components can poll it through readStatus. onHandleIntent dispatches on the intent action: LOAD
 * goes through loadPlaylist, EXPAND builds a new playlist from the cached one plus four
 * string-array resources, and SAVE writes the cached playlist through savePlaylist. Successful
 * loads and expansions replace the static currentPlaylist, so EXPAND and SAVE rely on an earlier
 * LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, which flips
 * flags on the running loader or expander that the worker checks after each step.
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

public class Audio591505_PlaylistManager extends IntentService {

	// intent actions
	private static final String ACTION_PREFIX = "com.pelretia.andnewringtones.Audio591505.";

	private static final String ACTION_BASE_PLAYLIST_MANAGER = ACTION_PREFIX
			+ "PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_BASE_PLAYLIST_MANAGER
			+ "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_BASE_PLAYLIST_MANAGER
			+ "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_BASE_PLAYLIST_MANAGER
			+ "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_BASE_PLAYLIST_MANAGER
			+ "action.CANCEL";

	// intent extras
	private static final String EXTRA_BASE_PLAYLIST_MANAGER_KEY = "com.pelretia.andnewringtones.PlaylistManager.";

	/**
	 * Extra keys are built from their own base string, not from ACTION_PREFIX, so senders and
	 * receivers must use these constants rather than rebuilding keys from the action names.
	 */
	public static final String EXTRA_FILENAME = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_PLAYLIST_MANAGER_KEY
			+ "extra.PLAYLIST_ID";

	// broadcast actions
	private static final String ACTION_BASE_BROADCAST_PLAYLIST_MANAGER = ACTION_BASE_PLAYLIST_MANAGER
			+ "broadcast.";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_BROADCAST_PLAYLIST_MANAGER
			+ "PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST_PLAYLIST_MANAGER
			+ "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST_PLAYLIST_MANAGER
			+ "PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_BROADCAST_PLAYLIST_MANAGER
			+ "PLAYLIST_SAVED";

	public static final String ACTION_ERROR = ACTION_BASE_BROADCAST_PLAYLIST_MANAGER
			+ "ERROR";

	// shared preferences
	private static final String PREFS_NAME = ACTION_PREFIX
			+ "PlaylistManager";

	/**
	 * The status is stored under this key as the enum constant's name, and readStatus turns it
	 * back with valueOf.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	// the single playlist object cached in memory (a shorcut to avoid reloading
	// each time it might be needed)
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread. The loader field is reused for
	 * both loading and saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {

		return ACTION_BASE_PLAYLIST_MANAGER;
	}

	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio591505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than a service field, so callers need no service instance
	 * and see the last state written by any run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusString = prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not an exact
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	public Audio591505_PlaylistManager() {

		super("Audio591505_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {

			// This runs before the intent is queued, so it can reach a load or expansion already
			// running on the worker. The CANCEL intent is still passed to super and later reaches
			// onHandleIntent, where it does nothing.
			this.cancelled = true;

			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A loader held during SAVING is writing the playlist, so it is left alone and the save is
		// not cut short when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			updateStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// If the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

			if (fileName == null || "".equals(fileName)) {
				// flag that there was an error loading the playlist
				updateStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(fileName, null);

				return;
			}

			// loadPlaylist returns null when the load is cancelled, fails, is stale or finds no
			// file. Cancellation is checked first so that a cancelled load reports
			// CANCELLED_LOADING instead of a not-loaded broadcast.
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// don't return any playlist if cancelled now
			if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(fileName, null);

				return;
			}

			if (playlist == null) {
				// send a broadcast to indicate that the playlist was not
				// loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the reason set inside loadPlaylist, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}

			if (playlist != null) {
				// cache the newly loaded playlist object
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The cache is updated before the broadcast is sent, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;

				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

				this.broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			Playlist playlist;

			updateStatus(PlaylistStatus.EXPANDING);

			// Expansion works only on the cached playlist. A null value means nothing was loaded
			// or set beforehand.
			Playlist playlistToExpand = currentPlaylist;

			if (playlistToExpand == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}

			String playlistToExpandId = playlistToExpand.id;

			// A missing extra yields 0, which is never a valid resource id, so the matching
			// getStringArray call below throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);

			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// A save needs the flag set and a file name that is not empty. A null file name passes
			// this test but is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

			Resources resources = null;

			if (this.cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistToExpand.id);

				// no expansion happens
				playlist = null;

				return;
			} else {
				resources = getResources();

				if (resources != null) {

					// The expander is stored in the field before expand runs, so a CANCEL arriving
					// on the main thread can reach it mid-expansion.
					this.expander = new Playlist.PlaylistExpander(
							playlistToExpand.id,
							playlistToExpand.name);

					playlist = null;

					if (this.expander != null) {

						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// The metadata is copied so that the expanded playlist keeps the source
						// playlist's description, source, title and author alongside its id and
						// name.
						expander.description = playlistToExpand.description;
						expander.source = playlistToExpand.source;
						expander.title = playlistToExpand.title;
						expander.author = playlistToExpand.author;

						playlist = expander
								.expand(files, titles, descriptions,
										trackTypes).build();
					}
				} else {
					playlist = null;
				}
			}

			// This is checked after expand returns, because a cancel during expansion may still
			// leave expand returning a built playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistToExpandId);

				return;
			}

			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistToExpandId);

				return;
			}

			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// The audio service is told about the expansion before the broadcast goes out and
				// before the cache is replaced.
				AudioService.onPlaylistExpanded(playlist);
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist;

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

				this.broadcastManager.sendBroadcast(broadcastIntent);
			}

			// Saving starts only after the EXPANDED broadcast has been sent, so the status moves
			// on to SAVING and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(playlist, fileName);
			}

		} else if (ACTION_SAVE.equals(action)) {

			updateStatus(PlaylistStatus.SAVING);

			String fileName = intent
					.getStringExtra(EXTRA_FILENAME);

			// Writes whatever playlist is cached. If nothing is cached, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);

		} else if (ACTION_CANCEL.equals(action)) {

			// cancelling is handled in onStartCommand

		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;

		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// The time is captured before loading, so the age is measured from when this load
				// began.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, fileName);

				// On cancellation the status stays LOADING here, and onHandleIntent later sets
				// CANCELLED_LOADING. Only a failure sets ERROR_LOADING at this point.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}

					// return immediately if cancelled or failed
					return playlist;
				}

				// a playlist older than the allowed age, or with a timestamp
				// in the future, is not used
				long playlistAge = currentTimeMillis - loader.timestamp;

				// For example, with maxAge 86,400,000 and a timestamp two days old, the age is
				// 172,800,000, which exceeds the limit, so the result is STALE and null. A
				// timestamp in the future gives a negative age, which is also treated as stale.
				if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {

					updateStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.toPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);

				// tell the audio service about the newly loaded playlist
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {

				updateStatus(errorStatus);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			// update the status and send the error broadcast
			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);

			return;
		}

		// Setting SAVING before the loader is replaced keeps onDestroy from cancelling the write.
		updateStatus(PlaylistStatus.SAVING);

		// create a loader holding the playlist to be written
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);

			updateStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(broadcastIntent);

			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fileName, null);
	}

	/**
	 * The status is taken from the field, so callers update it before calling this method.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first so broadcasts can read it. commit writes synchronously, which is
	 * acceptable here because the method runs on the worker thread or during handling.
	 */
	private void updateStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putString(PREFS_KEY_STATUS, status.name());
		editor.commit();
	}

}
