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
 * An IntentService that loads, expands and saves playlists in the background.
 * <p>
 * The current state of the service is kept as a {@link PlaylistStatus} in
 * shared preferences so that other components can read it. Results and
 * errors are reported through local broadcasts.
 * </p>
 */
public class Audio584775_PlaylistManager extends IntentService 
{	
	static private final String ACTION_LOAD = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.action.LOAD";
	
	static private final String ACTION_EXPAND = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.action.EXPAND";
	
	/**
	 * Saves the current playlist to the file given by {@link #EXTRA_FILENAME}.
	 */
	static private final String ACTION_SAVE = 
			Audio584775_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	/**
	 * Cancels loading or expanding; handled in {@link #onStartCommand(Intent, int, int)}.
	 */
	static private final String ACTION_CANCEL = 
			Audio584775_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	static private final String BROADCAST_LOADED = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	static private final String BROADCAST_NOT_LOADED = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static private final String BROADCAST_EXPANDED = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static private final String BROADCAST_SAVED = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static private final String BROADCAST_ERROR = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.ERROR";
	
	static private final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	
	static private final String EXTRA_FILENAME = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME";
	
	static private final String EXTRA_MAX_AGE_MILLISECS = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static private final String EXTRA_STATUS = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.STATUS";
	
	static private final String EXTRA_PLAYLIST_ID = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID";
	
	static private final String EXTRA_FILES_RESOURCE_ID = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID";
	
	static private final String EXTRA_TITLES_RESOURCE_ID = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID";
	
	static private final String EXTRA_DESCRIPTIONS_RESOURCE_ID = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static private final String EXTRA_TRACK_TYPES_RESOURCE_ID = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean extra: whether the playlist should be saved after it is expanded.
	 */
	static private final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The playlist that was last loaded or expanded; kept between intents.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Sets the {@link #currentPlaylist}.
	 * @param fromCurrentPlaylist The playlist to make the current one
	 */
	static void setCurrentPlaylist(Playlist fromCurrentPlaylist)
	{
		currentPlaylist = fromCurrentPlaylist;
	}
	
	/**
	 * @return The {@link #currentPlaylist}, which may be {@code null}.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private LocalBroadcastManager broadcaster = null;

	/** 
	 * Name of the shared preferences holding the status of the service.
	 */
	static final String PREFERENCES_NAME = 
			"com.pelretia.andnewringtones.Audio584775.PlaylistManager";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled = false;
	
	public Audio584775_PlaylistManager() 
	{
		super("Audio584775_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a named playlist without an age limit.
	 * @param context The context to create the intent from.
	 * @param loadMe the filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String loadMe) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584775_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadMe);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the prefix of the action and broadcast names.
	 */
	public static String getActionPrefix() 
	{
		return "com.pelretia.andnewringtones.Audio584775.PlaylistManager.";
	}

	
	/**
	 * Attempts to load a playlist.
	 * 
	 * @param filename Filename of the playlist to load
	 * @param maxAgeMillisecs Maximum age of the playlist that will be accepted;
	 * 0 or less accepts any age.
	 * @return The loaded playlist, or {@code null} if it was cancelled, stale
	 * or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null) 
		{
			PlaylistStatus errorStatus;
			try 
			{
				long timeChecked = System.currentTimeMillis();
				playlistLoader.load(this, filename);
					if (playlistLoader.isCancelled() 
							|| playlistLoader.isFailed())
					{
						if (playlistLoader.isFailed())
							updateStatus(PlaylistStatus.ERROR_LOADING);
						return loadedPlaylist;
					}
			
				long age = timeChecked - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = playlistLoader.toPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			} 
			catch (FileNotFoundException filenotfounde) 
			{
				errorStatus = PlaylistStatus.NOT_FOUND;		
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();		
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(errorStatus);
		}
		
		return loadedPlaylist;
	}
	
	/** 
	 * Reads the status of the service from the shared preferences.
	 * @param fromContextWrapper The context to open preferences from.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper fromContextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = fromContextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences != null && preferences.contains("STATUS")
				? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: status;
	}
	
	/**
	 * @return Whether the stored status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper fromContextWrapper) 
	{
		return (readStatus(fromContextWrapper) == PlaylistStatus.EXPANDING); 
	}

	/**
	 * @return Whether the stored status is {@link PlaylistStatus#LOADING} 
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper fromContextWrapper)
	{
		PlaylistStatus status = readStatus(fromContextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * @return Whether the stored status is {@link PlaylistStatus#SAVING} 
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper fromContextWrapper) 
	{
		PlaylistStatus status = readStatus(fromContextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	

	/**
	 * {@inheritDoc}
	 * Initialises the broadcast manager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster  = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * {@inheritDoc}
	 * Cancels running work, except a loader while saving.
	 */
	@Override
    public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Handles the load, expand and save actions.
	 * </p>
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(this.playlistLoader != null && this.playlistLoader.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(BROADCAST_CATEGORY);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
					else
					{
						if (loadedPlaylist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist; 
				if (loadedPlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = loadedPlaylist.id;
				
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				
				final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding = !"".equals(filenameToSaveTo) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) 
				{
					Resources resources = getResources();				
					if(resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if(playlistExpander != null)
						{
							String[] filesStringArray = resources.getStringArray(filesResourceId); 
							String[] titlesStringArray = resources.getStringArray(titlesResourceId); 
							String[] descriptionsStringArray = resources.getStringArray(descriptionsResourceId); 
							String[] trackTypesStringArray = resources.getStringArray(trackTypesResourceId); 				
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.source = loadedPlaylist.source;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.title = loadedPlaylist.title;
							expandedPlaylist = playlistExpander.expand(
								filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray)
								.build();
						}
					}
				}
				
				if(this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null) 
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) 
						{
							savePlaylist(expandedPlaylist, filenameToSaveTo);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				updateStatus(PlaylistStatus.SAVING);
				Playlist localCurrentPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(localCurrentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A cancel intent marks the service as cancelled, stops the 
	 * running loader and expander and stops the service.
	 * </p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
            if (ACTION_CANCEL.equals(intent.getAction())) 
            {
    			cancelled = true;
    			if (playlistLoader != null) 
    			{
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Save a playlist.
	 * 
	 * @param playlistToSave The playlist to save.
	 * @param filenameToSaveTo The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filenameToSaveTo) 
	{
		// Check for empty playlist and filename
		if (playlistToSave != null && filenameToSaveTo != null && !"".equals(filenameToSaveTo)) 
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) 
			{
				return;
			}
			try 
			{
				playlistLoader.save(this, filenameToSaveTo);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				broadcast.putExtra(EXTRA_FILENAME, filenameToSaveTo);
				broadcaster.sendBroadcast(broadcast);							
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSaveTo, null);
	}

	private void updateStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) 
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) 
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
		
		return;
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);			
	}
}
