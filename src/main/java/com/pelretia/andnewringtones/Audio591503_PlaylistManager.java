/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports
 * progress through a status kept in a volatile field and also written to private
 * SharedPreferences, and it announces outcomes through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in a static field. EXPAND takes
 * that static playlist, feeds four string-array resources to a Playlist.PlaylistExpander, replaces
 * the static playlist with the result and can save it. CANCEL is caught in onStartCommand on the
 * main thread, so it can flag the running loader or expander while queued work is still going.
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

public class Audio591503_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets actions and broadcasts be formed by appending "action.X" or
	 * "broadcast.X", and the preferences file name is this prefix with that dot cut off.
	 */
	private static final String ACTION_PREFIX = "com.pelretia.andnewringtones.Audio591503.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = "com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelretia.andnewringtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives a single intent: LOAD sets it, EXPAND reads and replaces
	 * it, and SAVE writes it out.
	 */
	private static Playlist				loadedPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistExpander 	expander;
	private volatile boolean					cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Reads the status last persisted by setStatus and returns UNKNOWN when none is stored; a
	 * stored string that is not a constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio591503_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the expiry test
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	
	public Audio591503_PlaylistManager() {
		super("Audio591503_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the instance created in savePlaylist, so it is not
		// marked cancelled here; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
		
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default of 86400000 ms applies only when the extra is absent, and
				// buildLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel can arrive from the main thread during the load, so all three flags are
				// checked after it returns before anything is published.
				Playlist playlist = loadPlaylist(filename, maxAge);
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Only a fresh playlist reaches here. A null result means the status set in
				// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, is sent in
				// PLAYLIST_NOT_LOADED.
				if (playlist != null) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadedPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(loaded);
					}
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(notLoaded);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				final String collectionId = playlist == null ? null : playlist.id;

				if (playlist != null) {
					// An absent extra yields 0, which is not a valid resource id.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces this to false; a null filename still reads the
					// flag, and savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before the expander is built ends the request here with
					// the loaded playlist's id in the error.
					if (!cancelled) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is seeded with the loaded playlist's id, name and
								// metadata, then expand takes the four parallel arrays and build
								// produces a new playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String [] files = resources.getStringArray(filesId);
									final String [] titles = resources.getStringArray(titlesId);
									final String [] descriptions = resources.getStringArray(descriptionsId);
									final String [] trackTypes = resources.getStringArray(trackTypesId);
									
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.source = playlist.source;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// The expander's own flag is set by onStartCommand or onDestroy while expand
					// runs; a cancelled result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collectionId);
						return;
					}
					// On success the status becomes EXPANDED before AudioService is told, then the
					// static playlist is replaced and PLAYLIST_EXPANDED is broadcast, and only
					// after that the optional save runs.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcaster.sendBroadcast(expanded);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collectionId);							
					}
				} else {
					// No playlist was loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. Example: with maxAge 86400000 and a file timestamp
	 * 90000000 ms before now, age exceeds maxAge, so the status becomes STALE and null is
	 * returned; a timestamp after now gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus stat = PlaylistStatus.UNKNOWN;
			try {
				// Captured before the load, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {// expired
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					stat = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			if (stat != PlaylistStatus.UNKNOWN) {
				setStatus(stat);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a CANCEL arriving during the save flags this
			// instance.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(saved);
				
				// Returning here skips the error path below, which is reached by invalid input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the field for this instance and commits the preference synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus st) {
		status = st;
		
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", st.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast always carries the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String entityId) {
		Intent error = new Intent();
		error.setAction(ACTION_PREFIX + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (entityId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, entityId);
		
		broadcaster.sendBroadcast(error);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * without an instance of this service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
