/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, each started by an
 * action intent and reported through local broadcasts. Every status change goes through setStatus,
 * which keeps it in a volatile field and in shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it without a service instance. A loaded or expanded playlist is
 * held in a static field; expanding and the SAVE action work on that field, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the active loader or expander as cancelled and stops the service.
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

public class Audio591498_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a cancel intent and checked by the load and expand branches; the shown code never
	 * sets it back to false.
	 */
	private volatile boolean					cancelRequested;
	/**
	 * Mirrors the last value written by setStatus and is read into the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus				status			= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager				broadcastManager;

	public final static String	PREF_NAME							= "com.pelretia.andnewringtones.Audio591498"
																					+ ".PlaylistManager";
	public final static String	PREF_STATUS							= "STATUS";
	public final static String	ACTION_PREFIX						= "com.pelretia.andnewringtones.Audio591498"
																					+ ".PlaylistManager.";
	private final static String	ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
	public final static String	ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
	private final static String	ACTION_SAVE							= ACTION_PREFIX + "action.SAVE";
	private final static String	ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";

	public static final String	EXTRA_PREFIX						= "com.pelretia.andnewringtones"
																					+ ".PlaylistManager.extra.";
	public static final String	EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_STATUS						= EXTRA_PREFIX + "STATUS";
	public static final String	EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String	BROADCAST_PREFIX					= "com.pelretia.andnewringtones"
																					+ ".Audio591498.PlaylistManager.broadcast.";
	public static final String	BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it survives the service being destroyed between jobs; replaced on a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;

	public Audio591498_PlaylistManager()
	{
		super("Audio591498_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, while a load intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent tIntent = new Intent(ACTION_LOAD, null, context, Audio591498_PlaylistManager.class);
		tIntent.putExtra(EXTRA_FILENAME, filename);
		tIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return tIntent;
	}

	/**
	 * Returns a playlist only when the load succeeds and is young enough, otherwise null with the
	 * reason in status; a cancelled load leaves the status unchanged and the caller detects it
	 * through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();

		Playlist tPlaylist = null;
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: startTime 100000 and timestamp 40000 give age 60000, accepted under
					// the 86400000 default; a timestamp later than startTime gives a negative age,
					// which is treated as STALE unless maxAgeMillisecs is 0 or less.
					long age = (startTime - loader.timestamp);
					if (maxAgeMillisecs <= 0
							|| (age >= 0 && age <= maxAgeMillisecs))
					{
						tPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent stores
						// it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(tPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tPlaylist;
	}

	/**
	 * Reads the value setStatus persisted, or UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is wrapped in a new loader, which also replaces the loader
	 * field.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next step
	 * broadcasts or a static check reads it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers set the failure status first;
	 * null filename or ID extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		// An expand counts as loading here, and as saving in isSaving, since it can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before onHandleIntent runs, because every branch sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a save in progress is not marked cancelled by
		// the service shutting down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A missing or empty filename is reported as ERROR_LOADING without trying the file.
			if (filename == null || "".equals(filename))
			{

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			Intent broadcastIntent;
			// The expander check can also match a cancelled expander left from an earlier expand
			// job.
			if (cancelRequested
					|| (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The STATUS extra tells listeners why nothing was loaded, for example STALE
					// when the file is older than the max age or NOT_FOUND when it is missing.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// get current playlist
			Playlist base = currentPlaylist;
			String basePlaylistId = null;
			if (base != null)
				basePlaylistId = base.id;
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			// All four array IDs are needed; a missing extra yields 0, which is not a valid
			// resource ID for getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving only happens when the flag is set and the filename is not empty; a null
			// filename still passes here and is rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expanded = null;
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				return;
			}
			else if (base == null)
			{
				expanded = null;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(base.id, base.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.title = base.title;
						expander.source = base.source;
						expander.description = base.description;
						expander.author = base.author;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, because onStartCommand can cancel the expander on the
			// main thread while this runs.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			else if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before it replaces currentPlaylist and
				// is broadcast.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist =  expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread, so the status moves from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING before the next queued intent.
				if (saveAfterExpanding)
					savePlaylist(expanded, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, base.id);
			}

		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if nothing was loaded or expanded it is null
			// and the save fails with ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy; the cancel intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
