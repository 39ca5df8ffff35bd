/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast whose action starts with getActionPrefix(). onHandleIntent dispatches on
 * the intent action: LOAD goes through loadPlaylist, EXPAND builds a Playlist.PlaylistExpander
 * from four string-array resources and may then save, and SAVE goes through savePlaylist. A
 * successful load or expansion is kept in a static field that later EXPAND and SAVE requests read,
 * so one of those, or setCurrentPlaylist, must come first. Every status change is also written to
 * SharedPreferences, so readStatus and the isBusy family can query it from other components.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread.
 */
public class Audio591504_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by all service instances and survives between requests; it stays
	 * null until a load or expansion succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps the SharedPreferences copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Holds the loader for loading and also for saving, which is why onDestroy checks the status
     * before marking it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

	public Audio591504_PlaylistManager() {
		super("Audio591504_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left to finish, so only a load in progress is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once on work already running instead of waiting in the queue behind it. The intent is
		// still passed to super and queued, where onHandleIntent ignores it.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, one day; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading returns, because a cancel can arrive during the load; any
				// playlist read in that case is discarded.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
					    final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    setCurrentPlaylist(playlist);

					    broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
					    broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    
					    broadcastIntentLocally(broadcastIntent);
					}
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status left by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
					
					broadcastIntentLocally(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = current.id;
				final int filesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
				// The save needs both the flag and a filename other than empty. A null filename
				// passes this test, and savePlaylist then reports it as ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				}
				else if (current != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in a field so that a CANCEL or onDestroy on the
						// main thread can cancel it while expand runs here.
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = current.source;
							expander.description = current.description;
							expander.title = current.title;
							expander.author = current.author;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				
				// Checked after expand returns, because it may stop early when cancelled; a partly
				// built result is dropped.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
				    // AudioService is told before the broadcast goes out and before the current
				    // playlist is replaced.
				    AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
					    final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    setCurrentPlaylist(playlist);

					    broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    
					    broadcastIntentLocally(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist availablePlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
				
				savePlaylist(availablePlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancellation, on failure, when the file is stale or missing, or on an I/O
	 * error, and records which of these in the status. A cancelled load sets no status of its own,
	 * so the status stays LOADING until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent loading is not counted in the
				// age.
				final long current = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				final long age = current - loader.timestamp;
				// For example, with a limit of 5,000 ms and a timestamp 10,000 ms old, age > max
				// and the result is STALE. A timestamp in the future gives a negative age, which
				// is also treated as stale. A limit of 0 or less skips the check.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Building a loader around the playlist and putting it in the loader field is why
		// onDestroy checks for SAVING before cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
				broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
				broadcastIntentLocally(broadcastIntent);
			
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
		
		return;
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.pelretia.andnewringtones.Audio591504.PlaylistManager",
                Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastIntentLocally(broadcastIntent);
	}

	private void broadcastIntentLocally(final Intent broadcastIntent) {
		// LocalBroadcastManager delivers only to receivers registered inside this app's process.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		// The same prefix starts both the action strings this service accepts and the broadcasts
		// it sends.
		return "com.pelretia.andnewringtones.Audio591504.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent with the LOAD action aimed at this service; it must be passed to
		// startService.
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio591504_PlaylistManager.class);
		loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, so a saved playlist loads whatever its
		// age.
		loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Read the latest status for this PlaylistManager from SharedPreferences.
	 * The default is UNKNOWN.
	 * @return the latest status
	 * @param context the context whose shared preferences are read
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelretia.andnewringtones.Audio591504.PlaylistManager",
                Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// In the shown code the stored names come only from status.name() in setStatus, so
				// valueOf parses them back into the same constants.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Store a reference to the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expansion counts as loading too, so this is true for both LOADING and EXPANDING.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// LOADING is not counted as busy here; only saving and expanding are.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
