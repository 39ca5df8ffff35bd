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

/*
 * A background service that loads, expands and saves playlists.
 */
public class Audio591493_PlaylistManager extends IntentService {

  /*
   * The actions handled by this service, the extras it reads and writes, and the broadcasts it
   * sends.
   */
  static final String PREFS_NAME = "com.pelretia.andnewringtones.Audio591493.PlaylistManager";
  static final String ACTION_PREFIX = "com.pelretia.andnewringtones.Audio591493.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String EXTRA_PREFIX = "com.pelretia.andnewringtones.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  private static Playlist currentPlaylist; // currently loaded playlist

  private volatile PlaylistStatus status; // current status of this service
  private volatile Playlist.PlaylistLoader loader; // playlist loader currently in use
  private volatile Playlist.PlaylistExpander expander; // playlist expander currently in use
  private volatile boolean cancelled; // true if a cancel request was received

  private LocalBroadcastManager broadcaster; // for sending local broadcasts from this service

  /**
   * Creates a service object.
   */
  public Audio591493_PlaylistManager() {
    super("Audio591493_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an Intent for starting this service for playlist loading using the supplied application context. The
   * filename parameter identifies which playlist to load.
   * 
   * @param context the context to use when creating the Intent
   * @param filename the name of the playlist file to load
   * @return the newly created Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio591493_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Loads a playlist from a file.
   * 
   * @param filename the name of the file containing the playlist to load
   * @param maxAgeMillisecs only load the playlist if it is newer than the max age supplied; if 0 or less then ignore
   *        the max age
   * @return the playlist, or null if it could not be loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          playlist = null;
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long ageInMilliSecs = now - loader.timestamp;
          // Only load the playlist if it is fresh (it was updated as recently as the supplied
          // time horizon) or if the max age was specified so as to be disregarded (value zero).
          if (maxAgeMillisecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMillisecs)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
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
   * Gets the status of playlist manager.
   * 
   * @param context the current context
   * @return the status of the playlist manager
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Fetch the status of this service from shared preferences.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * @return the playlist action prefix
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * @param playlist a playlist to be set as the current playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves a Playlist. If the playlist cannot be saved, then an error is broadcast.
   * 
   * @param playlist the playlist to be saved
   * @param filename the name of the file where the playlist will be stored
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sets the status of the playlist manager and saves it to the shared preferences.
   * 
   * @param status the new PlaylistService status
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error message.
   * 
   * @param filename the name of the playlist that needs to be loaded
   * @param playlistId the ID of the playlist to be expanded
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
    this.broadcaster.sendBroadcast(intent);
  }

  /*
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Tests if the expander is expanding a playlist.
   * 
   * @param context the current context
   * @return true if the expander is being used else false
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Tests if the loader is loading or the expander is expanding a playlist.
   * 
   * @param context the current context
   * @return true if the loader is loading or the expander is expanding else false
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Tests if the loader is saving or the expander is expanding a playlist.
   * 
   * @param context the current context
   * @return true if the loader is saving or the expander is expanding else false
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Called when the service is first created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Called when the service is shutting down.
   */
  @Override
  public void onDestroy() {
    // Stop a loader that is still at work, unless it is saving; stop a busy expander.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isRunning() || this.loader.isPending()) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
          // check if a cancel was requested while we were loading the playlist
          if (this.cancelled || (this.loader != null && this.loader.isCancelled())
              || (this.expander != null && this.expander.isCancelled())) {
            // broadcast new status
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_LOADED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intent2.putExtra(EXTRA_FILENAME, filename);
              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(intent2);
            }
          } else {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_STATUS, status.name());
            intent2.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intent2);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          Playlist newPlaylist = null;
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // check if a cancel was requested before expanding
          if (this.cancelled) {
            // broadcast new status
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null) {
                String[] resFiles = res.getStringArray(filesResId);
                String[] resTitles = res.getStringArray(titlesResId);
                String[] resDescriptions = res.getStringArray(descriptionsResId);
                String[] resTrackTypes = res.getStringArray(trackTypesResId);
                // Copy the remaining metadata over from the current playlist.
                this.expander.description = playlist.description;
                this.expander.title = playlist.title;
                this.expander.author = playlist.author;
                this.expander.source = playlist.source;
                // Do the actual expansion.
                newPlaylist = this.expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
              }
            }
          }
          if (!(this.expander == null) && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              this.broadcaster.sendBroadcast(intent2);
            }
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancel requests are already handled in onStartCommand.
      }
    }
  }
  
  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Flag the cancel request right away so that work already in progress can stop.
        this.cancelled = true; // tell the loader and expander to stop their work
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
