/*
 * Loads, expands and saves a shared playlist on the IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus in a volatile field and also commits it to private
 * SharedPreferences under "STATUS", so the static readStatus and is…ing helpers can report
 * progress from any ContextWrapper without a service instance. Outcomes go out as local
 * broadcasts: loaded, not loaded, expanded, saved or error. Loaded and expanded playlists are also
 * handed to AudioService and kept in the static currentPlaylist, which EXPAND and SAVE then read
 * as their input. Cancellation arrives through onStartCommand on the main thread, which flags
 * cancelRequested and marks the active loader or expander cancelled while the worker thread is
 * busy.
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

public class Audio591492_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Kept in step with the persisted value by setStatus; volatile because onDestroy and
	 * broadcastError read it on different threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Loader and expander of the operation in progress; volatile so onStartCommand and onDestroy
	 * on the main thread see the objects the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Creates an intent that loads the playlist stored in the given file,
	 * regardless of its age.
	 * 
	 * @param filename
	 *                the playlist file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent
		// without this extra gets the one-day default of 86400000 ms in onHandleIntent.
		Intent intent = new Intent("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.LOAD", null, context,
				Audio591492_PlaylistManager.class);
		intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio591492_PlaylistManager() {
		super("Audio591492_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the age check
	 * passes. The outcome is stored as FRESH, STALE, ERROR_LOADING or NOT_FOUND. A cancelled load
	 * returns null and leaves the status as the caller set it. A FRESH playlist reaches
	 * AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long millisecsAtStart = System.currentTimeMillis();

				loader.load(this, filename);

				boolean cancelled = loader.isCancelled();
				boolean failed = loader.isFailed();

				if (!failed && !cancelled) {
					// Age is measured from when this call started. Example: start 1,000,000,
					// timestamp 900,000 gives 100,000 ms, which is accepted under 86,400,000. A
					// future timestamp gives a negative age, which counts as stale unless the max
					// age is 0 or less.
					final long creationToNow = millisecsAtStart
							- loader.timestamp;

					// A maximum age of zero or less accepts any playlist
					if ((maxAgeMillisecs <= 0)
							|| ((creationToNow >= 0) && (creationToNow <= maxAgeMillisecs))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Send playlist to service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper
				.getSharedPreferences("com.pelretia.andnewringtones.Audio591492.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Matches the start of this class's action and broadcast names; the extra keys use a different
	 * prefix without the Audio591492 segment.
	 */
	public static String getPrefix() {
		return "com.pelretia.andnewringtones.Audio591492.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist under the given file name.
	 * 
	 * @param playlist playlist to save
	 * @param filename name of file to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing can be saved without a playlist and a file name
		boolean badfile = ((playlist == null) || (filename == null) || ("".equals(filename)));

		if (!badfile) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
				// file name; an IOException sets badfile, so the block below reports ERROR_SAVING.
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e1) {
					e1.printStackTrace();
					badfile = true;
				}
			} else {
				// shouldn't really happen
				return;
			}
		}

		if (badfile) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value. broadcastError reports this field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;

		SharedPreferences settings = getSharedPreferences("com.pelretia.andnewringtones.Audio591492.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast carries the current status name as its reason; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent
					.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone because savePlaylist also stores its loader in this field;
		// the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty name skips loading and is reported as ERROR_LOADING.
				boolean badfile = ((filename == null) || ("".equals(filename)));
				if (!badfile) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, since a CANCEL may land mid-load; any
					// cancellation reports CANCELLED_LOADING instead of a loaded or not-loaded
					// result.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// STATUS tells receivers why nothing was loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Filename was bad
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;

					// Each resource id extra defaults to 0 when it is absent; the ids are resolved
					// to string arrays only after the cancel check.
					int filesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String newFilename = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
					// An empty file name disables saving; a missing one still reaches savePlaylist
					// when the flag is true, which then reports ERROR_SAVING.
					boolean saveAfterExpand =
							!"".equals(newFilename) ? intent.getBooleanExtra(
									"com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
									: false;

					// An early cancel check, made before any resources are read; it returns at
					// once with CANCELLED_EXPANDING.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						// Load resources from resource ids
						Resources resources = getResources();
						if (resources != null) {
							expander =
									new Playlist.PlaylistExpander(
											oldPlaylist.id,
											oldPlaylist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander gets the old id and name through its constructor;
								// these fields carry over the rest of the old playlist's
								// descriptive data.
								expander.author = oldPlaylist.author;
								expander.title = oldPlaylist.title;
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;

								// Expand playlist
								newPlaylist = expander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins even if build() produced a playlist, so a cancelled
					// expansion is never published.
					if ((expander != null) && expander.isCancelled()) {
						// Expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Order matters here. The status, AudioService and currentPlaylist are
						// updated before the optional save, so savePlaylist writes the expanded
						// playlist and moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Send expanded playlist to service
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand) {
							savePlaylist(newPlaylist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or file name ends as
				// ERROR_SAVING with an ERROR broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt work under
		// way in onHandleIntent. stopSelf leads to onDestroy, which cancels again; the CANCEL
		// intent itself is still passed on to super, and onHandleIntent ignores it.
		if ((intent != null)
				&& "com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if ((loader != null)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
