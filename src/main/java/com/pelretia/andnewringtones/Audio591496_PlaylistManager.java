/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by intents whose
 * actions share one prefix. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one
 * plus four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist. Results go out as local broadcasts, and the static current playlist is shared with
 * callers. Every status change is kept in a field and written to shared preferences, so static
 * helpers can read it with any context. CANCEL is caught in onStartCommand, which sets the
 * cancelled flag and cancels the active loader or expander.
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

public class Audio591496_PlaylistManager extends IntentService {
    
	/**
	 * Static, so it is shared by every instance; a successful load or expand replaces it, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist = null;
	
    private LocalBroadcastManager broadcaster;
    
	/**
	 * Mirrors the last value given to setStatus; onDestroy reads it to decide whether the loader
	 * may be cancelled, and broadcasts carry its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * One loader slot serves both loading and saving; loadPlaylist and savePlaylist each replace
     * it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore=null;
    private volatile Playlist.PlaylistExpander expander=null;
    /**
     * Set only in onStartCommand on CANCEL; onHandleIntent checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
	
	public Audio591496_PlaylistManager() {
		super("Audio591496_PlaylistManager");
	}
    
    /**
     * The prefix ends with a dot; readStatus and setStatus drop that last character to name the
     * preferences file, giving the same name in both places.
     */
    public static String getActionPrefix()
    {
    	return "com.pelretia.andnewringtones.Audio591496.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; without this extra onHandleIntent
     * would use a 24-hour default instead.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
		Intent i=new Intent(
				getActionPrefix()+"action.LOAD",
				null,
				c,
				Audio591496_PlaylistManager.class);
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",filename);
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",(long)0);
		return i;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist=pl;
    }
    
    static boolean isExpanding(ContextWrapper c)
    {
    	return (readStatus(c)==PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving; both read the stored
     * status, so they report the last value written even after the service has stopped.
     */
    static boolean isLoading(ContextWrapper c)
    {
		PlaylistStatus oldStatus=readStatus(c);
		return (oldStatus==PlaylistStatus.LOADING
				||oldStatus==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper c)
    {
		PlaylistStatus oldStatus=readStatus(c);
		return (oldStatus==PlaylistStatus.SAVING
				||oldStatus==PlaylistStatus.EXPANDING);
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
        // While saving, the loader is left alone so a write in progress can finish; the expander
        // is cancelled whatever the status.
        if (status!=PlaylistStatus.SAVING)
        {
    		if (playlistStore!=null && (playlistStore.isRunning()||playlistStore.isPending()))
    		{
    			//If possible, tell the loader to get lost. We're out of here!
    			playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        }
		if (expander!=null && (expander.isPending()||expander.isRunning()))
		{
			//If possible, tell the expander to get lost. We're out of here!
			expander.cancel();
		}
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
        		Playlist playlist=null;
        		setStatus(PlaylistStatus.LOADING);
        		String filename=intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
        		// Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
        		long maxAgeMillis=intent.getLongExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",24*60*60*1000);
        		if (filename==null || "".equals(filename))
        		{
        			//We need a filename!
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			// With an empty filename the empty string is still put in the broadcast; a
        			// null one is left out by broadcastError.
        			broadcastError(filename,null);
        			return;
        		}
        		
        		//Do the actual work
        		playlist=loadPlaylist(filename,maxAgeMillis);
        		
        		//If we were cancelled part-way through, signal that we were cancelled.
        		if (cancelled
        				||(playlistStore!=null && playlistStore.isCancelled())
        				||(expander!=null && expander.isCancelled())
        				)
        		{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename,null);
        			return;
        		}
        		
        		// loadPlaylist has already stored why it failed (ERROR_LOADING, STALE or
        		// NOT_FOUND), so the status extra tells receivers the reason.
        		if (playlist==null)
        		{
        			//We need a playlist!
    				Intent action_broadcast=new Intent();
    				action_broadcast.setAction(
    						getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED"
    						);
    				action_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            action_broadcast.
    	            	putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS",status.name());
					action_broadcast.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",filename);
					broadcaster.sendBroadcast(action_broadcast);
    				return;
        		}
        		
        		//If we were returned a playlist, we should broadcast the fact.
        		//If we failed to return a playlist this is already handled (see above)
    			if (playlist!=null)
    			{
    				Intent action_broadcast=new Intent();
    				action_broadcast.setAction(
    						getActionPrefix()+"broadcast.PLAYLIST_LOADED"
    						);
    				action_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				//Now keep it as the current playlist
    				setCurrentPlaylist(playlist);
    				action_broadcast.
    					putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",filename);
    				action_broadcast.
    					putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
    				broadcaster.sendBroadcast(action_broadcast);
    			}
    			
    			return;
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
        		Playlist source=null;
            	Playlist result=null;
            	String error_playlist_id=null;
        		setStatus(PlaylistStatus.EXPANDING);
        		//Get the source playlist and its ID
        		source=getCurrentPlaylist();
        		if (source==null)
        		{
        			//Nothing to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		error_playlist_id=source.id;

        		int files_res_id,titles_res_id,
    				descriptions_res_id,track_types_res_id;
        		files_res_id=titles_res_id=descriptions_res_id=track_types_res_id=0;
        		// Each resource id defaults to 0 when absent, so a caller must supply all four for
        		// the string arrays to be read.
        		files_res_id=intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID",0);
    			titles_res_id=intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID",0);
    			descriptions_res_id=intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
    			track_types_res_id=intent.getIntExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
    			String filename=intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME");
    			boolean save_after_expanding=false;
    			// A null filename passes this test ("".equals(null) is false), so a requested save
    			// then reaches savePlaylist, which rejects it with ERROR_SAVING.
    			if (!"".equals(filename)) save_after_expanding=intent.getBooleanExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
        		
        		//If we were cancelled already, broadcast a cancellation message
        		//and stop.
        		if (cancelled)
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, error_playlist_id);
        			return;
        		}
        		else if (source!=null)
        		{
        			Resources r=getResources();
        			if (r!=null)
        			{
                		expander=new Playlist.PlaylistExpander(source.id,source.name);
                		if (expander!=null)
                		{
		        			String[] files=r.getStringArray(files_res_id),
		        				titles=r.getStringArray(titles_res_id),
		        				descriptions=r.getStringArray(descriptions_res_id),
		        				track_types=r.getStringArray(track_types_res_id);
		        			
		        			// The expanded playlist takes its title, author, description and
		        			// source from the playlist being expanded.
		        			expander.title=source.title;
		        			expander.author=source.author;
		        			expander.description=source.description;
		        			expander.source=source.source;
		
		        			result=expander.expand(files,titles,descriptions,track_types).build();
                		}
        			}
        		}
        		
        		//Now check we were not cancelled. If we were, then our expander will have been
        		//stopped. Under these circumstances, we should bail with a cancellation msg.
        		if ((expander!=null && expander.isCancelled()))
        		{
        			//Broadcast a cancellation message and do nothing else.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, error_playlist_id);
    				return;
        		}
        		
        		//If we have the result, then keep it, broadcast success, save the playlist
        		//Otherwise, broadcast failure.
        		if (result!=null)
        		{
        			// On success the order is: status EXPANDED, AudioService told, current
        			// playlist replaced, broadcast sent, then an optional save that moves the
        			// status on to SAVED or ERROR_SAVING.
        			setStatus(PlaylistStatus.EXPANDED);
        			//And we should update the AudioService's playlist
        			AudioService.onPlaylistExpanded(result);
	            	if (result!=null)
	            	{
	    				Intent action_broadcast=new Intent();
	    				action_broadcast.setAction(
	    						getActionPrefix()+"broadcast.PLAYLIST_EXPANDED"
	    						);
	    				action_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				//Now keep it as the current playlist
	    				setCurrentPlaylist(result);
	    				action_broadcast.
	    					putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID",result.id);
	    				broadcaster.sendBroadcast(action_broadcast);
	            	}
        			//And maybe we should save it as well.
        			if (save_after_expanding)
        			{
        				savePlaylist(result,filename);
        			}
        		} else {
	    			//Broadcast failure to expand
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, error_playlist_id);
	    			return;
        		}
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
        		// savePlaylist sets SAVING again; a missing current playlist or filename ends in
        		// ERROR_SAVING there.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getCurrentPlaylist(),
        				intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME")
        				);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
            	//Handled in onStartCommand
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null)
    	{
    		String action=intent.getAction();
    		// Caught here rather than in onHandleIntent, which handles intents one at a time and
    		// would reach a queued CANCEL only after the running job finished.
    		if ((getActionPrefix()+"action.CANCEL").equals(action))
    		{
    			//Cancel the load or expand operation
    			cancelled=true;
    			if (playlistStore!=null)
    				//If we're still busy loading or downloading, then abort.
    				playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander!=null)
    			{
    				//If we're still expanding, tell the expander to get lost.
    				expander.cancel();
    			}
    			//We're out of here!
    			stopSelf();
    		}	
    	}
    	// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
    	return super.onStartCommand(intent,flags,startId);
    }

	/**
	 * Returns the loaded playlist, or null with the reason stored via setStatus. Example: with
	 * maxAgeMillis 86,400,000 and a stored timestamp 90,000,000 ms before now, age exceeds the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus=PlaylistStatus.UNKNOWN;
		Playlist pl=null;
		playlistStore=new Playlist.PlaylistLoader();
		if (playlistStore==null) return null;
		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now=System.currentTimeMillis();
			playlistStore.load(this,filename);
			if (playlistStore.isCancelled()||playlistStore.isFailed())
			{
				//We were cancelled or the load failed
				if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age=(now-playlistStore.timestamp);
			if (maxAgeMillis>0)
			{
				// A negative age means the stored timestamp is later than the time taken before
				// loading.
				if (age<0||age>maxAgeMillis)
				{
					//The playlist is too old or dated in the future
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			pl=playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here; onHandleIntent then makes it the current one.
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (FileNotFoundException e) {
			newStatus=PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus=PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return pl;
	}
	
    /**
     * Static so callers can read the status with their own context; the stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
		SharedPreferences sp=c.getSharedPreferences(getActionPrefix().
				substring(0,getActionPrefix().length()-1),MODE_PRIVATE);
		if (sp!=null)
		{
			if (sp.contains("STATUS"))
				return PlaylistStatus.
	    		valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return PlaylistStatus.UNKNOWN;
    }
    
	private void setStatus(PlaylistStatus newStatus) {
		//Set our current status
		status=newStatus;
		//Now ensure the prefs agree with us
		SharedPreferences sp=getSharedPreferences(
				getActionPrefix().substring(0,getActionPrefix().length()-1),
				MODE_PRIVATE
				);
		SharedPreferences.Editor e=null;
		if (sp!=null) e=sp.edit();
		if (e!=null)
		{
			e.putString("STATUS",newStatus.name());
			// commit writes synchronously, so the new status is in preferences before setStatus
			// returns.
			e.commit();
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status extra is always the
	 * current field value.
	 */
	private void broadcastError(String filename, String error_playlist_id)
	{
		Intent action_broadcast=new Intent();
		action_broadcast.setAction(
				getActionPrefix()+"broadcast.ERROR"
				);
		action_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		action_broadcast.
			putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS",
					status.name());
		if (filename!=null)
			action_broadcast.
				putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
						filename);
		if (error_playlist_id!=null)
			action_broadcast.
				putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.PLAYLIST_ID",
						error_playlist_id);
		broadcaster.sendBroadcast(action_broadcast);
	}

	/**
	 * Rejects a null playlist or a null or empty filename before touching the loader.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The new loader wraps the playlist being saved; with status SAVING, onDestroy leaves this
		// loader running.
		playlistStore=new Playlist.PlaylistLoader(pl);
		if (playlistStore==null) return;
		try {
			playlistStore.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			Intent action_broadcast=new Intent();
			action_broadcast.setAction(
					getActionPrefix()+"broadcast.PLAYLIST_SAVED"
					);
			action_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			action_broadcast.
				putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",filename);
			broadcaster.sendBroadcast(action_broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
