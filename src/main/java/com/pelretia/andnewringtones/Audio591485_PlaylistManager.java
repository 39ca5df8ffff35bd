/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, chosen by the
 * action of each queued intent. Progress is kept in a status field that is also written to
 * SharedPreferences, so other components can read it through the static query methods. Results are
 * sent as local broadcasts. EXPAND and SAVE work on the static current playlist, so a successful
 * LOAD or a call to setCurrentPlaylist must come first. CANCEL is handled in onStartCommand, which
 * sets a flag and stops any loader or expander in progress.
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

public class Audio591485_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file. The status is stored in it under the STATUS key, and
	 * getPrefix builds on this name.
	 */
	private static final String PREFS_NAME = "com.pelretia.andnewringtones.Audio591485.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_CANCEL = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.pelretia.andnewringtones.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand runs on the main thread and can cancel this loader while
	 * onHandleIntent is using it on the worker thread. It is replaced on every load and on every
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander */
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand, and not cleared anywhere in this class.
	 * Later LOAD or EXPAND requests handled by the same service instance therefore report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/** The currently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio591485_PlaylistManager() {
		super("Audio591485_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when the max age is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591485_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null on cancellation, failure, staleness, a missing file or
	 * an I/O error. It sets the matching status, except on cancellation, where the caller sets
	 * CANCELLED_LOADING. On success it marks the status FRESH and notifies AudioService before
	 * returning.
	 */
	private Playlist loadPlaylist(String sourceFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Read before the load, so the age is measured from the start of the request, not from
			// when loading finished.
			long currentTime = System.currentTimeMillis();
			Playlist.PlaylistLoader loader = this.loader;
			loader.load(this, sourceFilename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with maxAgeMillis of 86400000 and a timestamp 90000000 ms before
			// currentTime, the age is 90000000, which is more than the maximum, so the status
			// becomes STALE.
			long age = currentTime - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				// NB: age < 0 can occur if device clock is changed
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Playlist loaded, process it
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/*
	 * Retrieve saved playlist processing status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing is stored. The stored string is always an enum name
		// written by setStatus, so valueOf can resolve it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. The loader field is replaced by one that wraps the playlist, and onDestroy does
	 * not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = playlist != null && filename != null && !"".equals(filename);
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Updates the in-memory status and the stored status together. commit writes synchronously,
	 * which runs on the worker thread here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save processing status
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the broadcast, so each caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These query methods read the stored status rather than the field, so they work from any
	 * component that has a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well as loading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, but not while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86400000 ms, which is one day. Intents
				// from createLoadIntent pass 0 instead.
				final Long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once, before any loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result and wins even if a playlist was
				// loaded. The expander check also matches an expander left over from an earlier
				// EXPAND.
				if (cancelled || loader != null && loader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(playlistIntent);
					}
				} else {
					// The status sent here is the one set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_STATUS, status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(playlistIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static playlist, so a later reassignment does not
				// affect this expansion.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (source != null) {
					playlistId = source.id;
					// Missing resource IDs default to 0. Passing 0 to getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is set and the filename is not empty. A
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Expand play list
							this.builder = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander target = this.builder;
								target.title = source.title;
								target.author = source.author;
								target.description = source.description;
								target.source = source.source;
								playlist = target.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// As with loading, a cancelled expander overrides any result.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that read it get the new version.
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(playlistIntent);
						}
						// Save the playlist if indicated
						if (save) {
							// Saving runs only after the EXPANDED broadcast is sent, so receivers
							// learn of the expansion before the save finishes.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when EXPAND runs before any playlist has been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist source = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives, so cancelling does not wait
		// behind work already queued for onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				// The CANCEL intent is still passed to super afterwards, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
