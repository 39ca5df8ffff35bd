/*
 * Shows a list of sound tracks in a RecyclerView and lets the user play them through a bound audio
 * service, share them, download or cache them, and set one as the ringtone, notification or alarm
 * sound. The playlist comes from a separate playlist manager service. onCreate asks it to load the
 * saved file, it answers through local broadcasts that PlaylistManagerReceiver handles, and a
 * missing file makes the activity ask it to expand the list from resource arrays instead. The
 * playlist field is shared three ways: each new list is given to the adapter, synced into the
 * audio service and saved back to file. onStart binds the service and registers the receivers and
 * onStop undoes both, while the pause, destroy and leave-hint callbacks stop playback unless the
 * activity is only being recreated. Setting a sound runs a chain of write-settings and storage
 * permission requests, carrying the chosen type and row in pendingType and pendingPosition.
 */
package com.pelretia.andnewringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles the player control buttons through onClick, and PlaylistAdapter calls it
 * back through the item click and item context menu interfaces when a row is tapped or
 * long-pressed.
 */
public class Audio591485 extends AndromoActivity
               implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
 // Constants
 //=================================================================================================
 private static boolean debugLogging = true;

 /**
  * The identity stamped on every playlist this activity builds. hasSameId checks against the audio
  * service's playlist use it to decide whether the service is playing this list or some other one.
  */
 private static final String PLAYLIST_ID = "Audio591485/playlist_1023694_893159_591485";
 /**
  * The single file name given to the playlist manager for load, save and expand requests, so all
  * three act on the same stored playlist.
  */
 private static final String PLAYLIST_FILENAME = "Audio591485_playlist.json";

 /// Maximum age of a saved playlist before it is reloaded (one day)
 private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

 // Activity requests
 private static final int REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION = 50;

 // Dialogs
 static final int DIALOG_TRACK_INFO = 2;
 /**
  * These ids go to showDialog and removeDialog. onCreateDialog builds a dialog for each one and
  * onPrepareDialog fills it in each time it is shown.
  */
 static final int DIALOG_GETTING_TRACK_INFO = 3;

 // Saved instance data
 private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
 /**
  * Keys used by onSaveInstanceState. onCreate reads the same keys back, so a key changed in only
  * one place silently loses that value when the activity is recreated.
  */
 private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";
 private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
 private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
 private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
 private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
 private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
 private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
 private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
 private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
 private static final String START_PROGRESS_WHEN_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
 private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
 private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
 private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

 // Saved preferences
 private static final String PLAYLIST_PREFERENCES_NAME = "com.pelretia.andnewringtones.SoundBoardActivity";
 private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
 /**
  * Stored through getPreferences, the activity's own preferences file, and not in the named file
  * above that holds the repeat mode. saveListIndex writes it and refreshAdapter reads it.
  */
 private static final String LIST_INDEX_PREF_KEY = "listIndex";

 // Intent extras passed to this activity
 private static final String AUTO_PLAY_ID_EXTRA = "AutoPlayTrack";
 private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

 /**
  * isParentReachable asks this helper whether the current theme is the material theme.
  */
 private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

 // Permission status
 //=================================================================================================

 /// A type (ringtone, notification, or alarm) that is deferred until permission is granted
 private int pendingType = -1;

 /// A position that is deferred until permission is granted
 private int pendingPosition = -1;

 // Player control
 //=================================================================================================

 /// Local broadcast manager
 private LocalBroadcastManager localBroadcastManager;

 /// The audio service
 private AudioService audioService;

 /// Whether the audio service is bound
 private boolean serviceBound = false;

 /// Whether a bind to the audio service was requested
 private boolean serviceStartRequested = false;

 /// The audio service event receiver
 private AudioServiceReceiver audioServiceReceiver;

 /// The set ringtone event receiver
 private SetRingtoneReceiver setRingtoneReceiver;

 /// The playlist manager event receiver
 private PlaylistManagerReceiver playlistManagerReceiver;

 /// The audio cache service
 private AudioCacheService audioCacheService;

 /// The audio cache service bound flag
 private boolean cacheServiceBound;

 /// Pending download, cleared when the cache service disconnects
 private AudioCacheApi pendingDownload;

 // Context menu options
 //=================================================================================================
 private boolean ringtoneMenuEnabled = true;
 /**
  * Each flag gates both adding its row to the context menu in onItemContextMenu and acting on the
  * choice in onContextItemSelected. Groups 1 to 4 in both places stand for ringtone, notification,
  * alarm and share, in that order.
  */
 private boolean notificationMenuEnabled = true;
 private boolean alarmMenuEnabled = true;
 private boolean shareMenuEnabled = true;
 private boolean shareActionEnabled = true;

 // Implement audio service connection
 //=================================================================================================
 private ServiceConnection audioServiceConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected(ComponentName className, IBinder service)
  {
   // The binder holds a reference to the service object. If get() returns null, audioService stays
   // null and the playlist handoff below is skipped, although serviceBound is still set.
   audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
   serviceBound = true;

   // If the audio service already has a playlist with the same identity, use it; otherwise hand it ours
   if (playlist != null && audioService != null)
   {
    // There are three outcomes. A non-empty service playlist with the same id is adopted, so its
    // position and state carry over from an earlier visit. A non-empty playlist with a different
    // id is left alone. An empty or missing one is replaced by the activity's list.
    Playlist unfinishedPlaylist = audioService.getPlaylist();
    if (unfinishedPlaylist != null && unfinishedPlaylist.size() != 0)
    {
     if (playlist.isSamePlaylist(unfinishedPlaylist))
     {
      playlist = unfinishedPlaylist;
      // Each time this class hands a playlist to the service or plays from it, it also sets
      // playerType to 1 and turns off shuffle-on-start, so playback starts from the chosen track.
      audioService.playerType = 1;
      audioService.setPlayOnLoad(false);

      // Update the recycler view adapter with the service's playlist
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The adapter must show the service's list too, otherwise row positions would not match the
      // indexes that the service reports and plays.
      if (adapter != null)  adapter.setPlaylist(unfinishedPlaylist);
     }
    }
    else
    {
     audioService.setPlaylist(playlist);
     audioService.playerType = 1;
     audioService.setPlayOnLoad(false);
    }

    // If auto-play was requested, play specified track immediately
    if (autoPlayTrack >= 0)
    {
     // A track index from the launching intent wins over autoPlayOnResume. The early return skips
     // the second check, and both flags are cleared so the track plays only once.
     playTrack(autoPlayTrack);
     autoPlayTrack = -1;
     autoPlayOnResume = false;
     return;
    }
    // Plays the first row when autoPlayOnResume is set. refreshAdapter also clears this flag, so
    // the first of the two paths to see the service ready starts playback.
    if (autoPlayOnResume)
    {
     playTrack(0);
     autoPlayOnResume = false;
    }
   }
  }

  @Override
  public final void onServiceDisconnected(ComponentName className)
  {
   // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
   // null.
   serviceBound = false;
  }
 };

 // Implement audio cache service connection
 //=================================================================================================
 private ServiceConnection cacheServiceConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected(ComponentName className, IBinder service)
  {
   // The cache service is told two file names: one cache shared with other screens and one kept
   // for this activity's playlist.
   audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
   cacheServiceBound = true;

   audioCacheService.selectFile("audio_cache.dat");
   audioCacheService.requestCacheLoad("Audio591485_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className)
  {
   cacheServiceBound = false;
   // A download waiting on the cache connection cannot go ahead once it is lost, so it is dropped
   // rather than left to run against a service that has gone away.
   pendingDownload = null;
  }
 };

 // Variables used for seek bar control
 //=================================================================================================

 /// The seek bar used to show progress
 private SeekBar seekBar;

 /// The track title view, and last text set to it
 private TextView trackTitleView;
 /**
  * Holds the last status message so onSaveInstanceState can store it and onCreate can show it
  * again after recreation.
  */
 private String statusText;

 /// The text used to indicate elapsed time
 private TextView timeCurrentView;

 private int positionCache = -536870913;
 private int durationCache = -536870913;

 // Implement blinking timestamp control
 //=================================================================================================

 /// The playback stop blinker
 private BlinkHelper blinker = new BlinkHelper(new Runnable()
 {
  @Override
  public final void run()
  {
   // Each run shows the elapsed-time view if blinkVisible was true and hides it if it was false,
   // then flips the flag, so repeated runs make the view blink on and off.
   if (timeCurrentView != null)
   {
    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    blinkVisible = !blinkVisible;
   }
  }
 });

 /// The blink visibility state
 private boolean blinkVisible = false;

 // Implement progress update runnable
 //=================================================================================================

 /// Runnable that updates progress while the audio service is playing
 private Runnable progressRunnable = new Runnable()
 {
  @Override
  public final void run()
  {
   if (audioService == null) return;
   if (seekBar == null) return;

   // The service returns -1 when it has no position. In that case the bar is given -1 and the
   // label reads 0:00 instead of a formatted time.
   int trackPosition = audioService.getPosition();
   if (trackPosition != -1)
   {
    seekBar.setProgress(trackPosition);
    // The elapsed-time view is looked up lazily and cached, because onStop does not keep it and
    // the layout may not have it.
    if (timeCurrentView == null)  timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null)  timeCurrentView.setText(TimeFormatter.format(trackPosition));
   }
   else
   {
    seekBar.setProgress(trackPosition);
    if (timeCurrentView == null)  timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null)  timeCurrentView.setText("0:00");
   }

   // If playing, schedule update in one second
   if (audioService.isPlaying())
   {
    // The runnable reschedules itself one second later only while the service reports playing, so
    // pausing or stopping ends the loop. After onStop clears seekBar, the next run returns at
    // once.
    seekBar.postDelayed(this, 1000L);
   }
  }
 };

 // Playback control variables
 //=================================================================================================

 /// The toast used to issue status messages about repeat mode
 private Toast toast = null;

 /// The playlist shown in the RecyclerView
 private Playlist playlist;

 /// The current player type, stream or download
 private PlayerType playerType = PlayerType.STREAM;

 /**
  * Created on the thread that builds the activity. Background task callbacks use it to run dialog
  * work on that thread.
  */
 private final Handler mainHandler = new Handler();

 /// The display rotation last seen
 private int displayRotation = -1;

 /// The toolbar swatch color
 private int toolbarColor;

 // Saved instance state
 //=================================================================================================
 boolean showingTrackInfo;
 /**
  * Written from the metadata listener and read by isNewHtml, hence volatile. It holds the last
  * stream URI whose page gave no metadata.
  */
 volatile String lastBadHtml;
 /**
  * Set while track info is being fetched and cleared when it arrives or is cancelled.
  * onSaveInstanceState stores it only while set, so a rotation restarts the fetch.
  */
 AudioItem trackInfoItem;
 String trackInfoTitle;
 String trackInfoArtist;
 String trackInfoAlbum;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 int trackInfoScrollY;
 /**
  * Set when startRefreshProgress runs before the options menu exists. onCreateOptionsMenu checks
  * it and starts the indicator once the refresh item is available.
  */
 private boolean startProgressWhenReady;
 /**
  * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for a playlist that
  * can be expanded from resources.
  */
 private boolean needRefreshAction;
 /**
  * True when the track resource arrays allow the playlist manager to expand the list. It controls
  * loading in onCreate, reloading in onRestart and saving in onStop.
  */
 private boolean playlistExpandable;

 /// The track info dialog's content view
 private View trackInfoView;

 // Active views
 //=================================================================================================

 /// The recycler view used to display the audio list
 protected RecyclerView recyclerView;

 /// The layout manager used by the recycler view
 protected LinearLayoutManager layoutManager;

 /// The list index of the track to play automatically
 private int autoPlayTrack = -1;

 /// Whether to play the first track once the playlist is ready
 private boolean autoPlayOnResume;

 /// Set while the activity is being recreated for a configuration change
 private boolean retainingConfig;

 /// A background task that refreshes the list to reflect the cache state
 private CacheRefreshTask cacheRefreshTask;

 /// The task fetching track info
 PlaylistLoadTask trackInfoTask;

 /// Value used to look up the text shared when there is no track
 int accentColor = -1;

 // Refresh function
 //=================================================================================================
 private void loadPlaylistIfStale(long playlistMaxAge)
 {
  // The manager answers with PLAYLIST_LOADED when a saved file no older than playlistMaxAge
  // exists, and otherwise with PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
  // resources. A max age of 0 makes any saved file count as too old.
  Intent intent = new Intent("com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.LOAD", null, this, Audio591485_PlaylistManager.class);
  intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
  intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
  startService(intent);
 }

 // Implement refresh action methods
 //=================================================================================================
 private MenuItem refreshMenuItem;

 // If there is a refresh progress icon, start it until it is stopped
 //================================================================
 private void startRefreshProgress()
 {
  // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
  // indicator when it finds the flag set.
  if (refreshMenuItem == null)
  {
   startProgressWhenReady = true;
   return;
  }
  android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
  startProgressWhenReady = false;
 }

 // If there is a refresh progress icon, stop it
 //================================================================
 void stopRefreshProgress()
 {
  if (refreshMenuItem != null)
  {
   android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
  }
  // The flag is cleared even when there is no menu item, so a menu created later does not start an
  // indicator for a refresh that has already finished.
  startProgressWhenReady = false;
 }

 // Save playlist method
 //=================================================================================================
 private void savePlaylist()
 {
  // The intent carries only the file name. The playlist itself goes through the manager's static
  // current-playlist slot, which must be filled before the service is started.
  Intent intent = new Intent("com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.SAVE", null, this, Audio591485_PlaylistManager.class);
  intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
  Audio591485_PlaylistManager.setCurrentPlaylist(playlist);
  startService(intent);
 }

 void refreshTrackInfo() {
  trackInfoTask = null;
  trackInfoItem = null;
  trackInfoScrollY = 0;
 }

 // Show track info
 //=================================================================================================
 void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
 {
  // Clearing these first means a rotation during the post no longer restarts the fetch, and a
  // cancel on the progress dialog finds nothing to cancel.
  trackInfoTask = null;
  trackInfoItem = null;
  if (mainHandler != null)
  {
   mainHandler.post(new Runnable()
   {
    @Override
    public final void run()
    {
     // The progress dialog is removed before the info dialog is shown, so only one of the two is
     // ever on screen.
     removeDialog(DIALOG_GETTING_TRACK_INFO);

     // Fill in the track info, with the stream metadata if there is any
     String shoutcast;
     // Metadata counts as present only when it is non-null and is not the shared empty instance.
     // The check is by identity, not by value.
     if (metadata != null && metadata != TrackMetadata.empty())
     {
      String lineBreak = System.getProperty("line.separator");
      // Example: item title "Live FM" and stream title "Song A" give "Live FM", two line
      // separators, then "Song A". An empty stream title leaves just "Live FM".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
      // A nonzero serverStatus reads as online and zero as offline. The listener counts, peak,
      // maximum and bitrate each take a line of their own below it.
      String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
      String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
      shoutcast = status + lineBreak + currentListeners + lineBreak + peakListeners + lineBreak + maxListeners + lineBreak + bitrate;
     }
     else
     {
      trackInfoTitle = item.title;
      shoutcast = "";
     }
     trackInfoShoutcast = shoutcast;
     // These three are set to empty so that onPrepareDialog hides the artist, album and year
     // sections of the dialog.
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = item.description;
     trackInfoScrollY = 0;
     showingTrackInfo = true;
     showDialog(DIALOG_TRACK_INFO);
     isNewHtml(item.url);
    }
   });
  }
 }

 // Tests whether a cached file exists
 //=================================================================================================
 private boolean cacheFileExists(String fileName)
 {
  // Returns false when the cache service is not bound or the name is null or empty. Otherwise it
  // checks whether the file exists at the path the cache service maps the name to.
  return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
 }

 // Keep the playhead of a loaded playlist in sync with the audio service
 //=================================================================================================
 private void syncPlaylistWithService(Playlist loadedPlaylist)
 {
  // Hands a newly loaded copy of the playlist to the service while keeping the service's place in
  // it. Without a service or a loaded list, nothing happens.
  if (audioService != null && loadedPlaylist != null)
  {
   Playlist activePlaylist = audioService.getPlaylist();
   if (activePlaylist != null)
   {
    Playlist.checkConsistency();
    // When the service holds a list with the same content as this activity's, the position search
    // is skipped and only the state is copied over.
    if (!activePlaylist.contentEquals(playlist))
    {
     // A service busy with a playlist of another id is left alone. The early return also skips
     // setPlaylist at the end.
     if (!activePlaylist.isSamePlaylist(loadedPlaylist))
     {
      return;
     }

     // Find the position of the service's current track in the loaded playlist
     int activePosition = activePlaylist.getCurrentIndex();
     // The service's own position is trusted only if the loaded list's row there holds the item the
     // service is playing. Otherwise the current item is searched for in the loaded list.
     if (activePosition == -1 || !AudioItem.areSame(loadedPlaylist.getItem(activePosition), audioService.getCurrentItem()))
     {
      AudioItem track = audioService.getCurrentItem();
      if (track != null)
      {
       // The search first looks for a matching item and then falls back to a URI match. Example:
       // the service plays URI U, which is row 5 of the loaded list, so the position becomes 5. If
       // no row matches, the position stays -1.
       activePosition = loadedPlaylist.indexOf(track);
       if (activePosition == -1)  activePosition = loadedPlaylist.indexOfUrl(track.url);
      }
      else
      {
       activePosition = -1;
      }
     }

     // An invalid position, such as -1, leaves the loaded list's own position unchanged.
     if (loadedPlaylist.isValidIndex(activePosition))
     {
      loadedPlaylist.setCurrentIndex(activePosition);
     }
    }
    // The state is copied whenever the service has a playlist, whichever branch ran above, so the
    // loaded list reports the same playback state as the service.
    loadedPlaylist.playbackState = audioService.getPlaybackState();
   }
   // Reached directly when the service has no playlist yet, so the loaded list becomes its
   // playlist.
   audioService.setPlaylist(loadedPlaylist);
   audioService.playerType = 1;
  }
 }

//=================================================================================================
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
 @Override
 public void onReceive(Context context, Intent intent)
 {
 }
}

// Implement audio service receiver
//=================================================================================================
public class AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Process intents relating to playback service state
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every broadcast is dropped while the service plays another playlist, so that list's
		// progress, state changes and errors never reach this screen.
		String action = intent.getAction();

		// If the service is not playing this playlist, don't do anything
		if (!isPlayingThisPlaylist()) return;

		// The state and player type extras are read but not used. A full redraw lets each row show
		// the new playback state.
		if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action))
		{
			intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
			intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);

			// Update the adapter to reflect the new player state
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The whole adapter is redrawn because the broadcast does not say which row changed.
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		// Current playback position has changed - update elapsed time and seek bar
		if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action))
		{
			if (seekBar != null)
			{
				// A missing extra reads as 0, which moves the bar to the start and shows the zero
				// time.
				int seekPosition = intent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				if (timeCurrentView == null)  timeCurrentView = findViewById(R.id.time_current);
				if (timeCurrentView != null)  timeCurrentView.setText(TimeFormatter.format(seekPosition));
			}
			return;
		}

		// Now-playing text changes are accepted by the filter but have no effect here.
		if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			return;
		}

		// The background service reported a playback error
		if (!"com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)
				&& "com.pelretia.andnewringtones.broadcast.ERROR".equals(action))
		{
			// Only ERROR gets this far, since TRACK_CHANGED fails the first test. The message
			// replaces the track title text and is remembered in statusText for recreation.
			String message = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
			if (message != null)  setStatusText(message);
		}
	}
}

// Implement set ringtone receiver
//=================================================================================================
public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}

		else if ("com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}

// Implement playlist manager receiver
//=================================================================================================
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Each branch handles one manager broadcast. The playlist arrives through the manager's
		// static slot, not in the intent.
		String action = intent.getAction();

		// Playlist loaded - replace the active playlist
		if ("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// See if the audio service has no playlist or one with the same identity
			boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			// Remember current settings for shuffle and repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The modes are read before the loaded list replaces the field, because the loaded
			// file may carry different modes. The saved preference wins over the file.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// A null here means the manager has nothing to hand over. The current playlist and
			// adapter are then left as they are.
			Playlist loadedPlaylist = Audio591485_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				// Order matters: the field is replaced first so that syncPlaylistWithService and
				// refreshAdapter both work on the new list.
				playlist = loadedPlaylist;
				// Writing the modes onto the new list keeps the repeat setting the user chose,
				// even if the file holds an older one.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistWithService(playlist);
				refreshAdapter();
				// The list is saved straight back so the file holds the synced position and modes.
				savePlaylist();

				// This was worked out against the old playlist before the swap. If the service had
				// no list or one with this id, it is given the new one explicitly.
				if (isPlayingThisPlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
			return;
		}

		// If playlist is not loaded, expand the playlist from resources
		if ("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No fresh saved file was found, so the list is rebuilt from resources. That answer
			// comes back as PLAYLIST_EXPANDED.
			expandPlaylist();
			return;
		}

		// Playlist expanded - replace the active playlist
		if ("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
			// expandPlaylist asks the manager to save after expanding.
			boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			Playlist loadedPlaylist = Audio591485_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistWithService(playlist);
				refreshAdapter();

				if (isPlayingThisPlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
			// Ends the refresh indicator that expandPlaylist started.
			stopRefreshProgress();
			return;
		}

		// If some error occurred expanding the playlist, stop the progress indicator
		if (!"com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// The status extra names a PlaylistStatus constant. A missing extra ends handling, and
			// a name that is not a constant makes valueOf throw IllegalArgumentException.
			String playlistStatus = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
			if (playlistStatus != null)
			{
				// Only a failed expand needs action, namely stopping the spinner. Save and load
				// errors are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
				switch (status)
				{
				case ERROR_SAVING:
				case ERROR_LOADING:
					break;

				case ERROR_EXPANDING:
					stopRefreshProgress();
					return;

				default:
					return;
				}
			}
		}
	}
}

// Get the repeat mode from the saved preference, the current playlist or the audio service
private Playlist.RepeatMode getRepeatMode()
{
 // The saved preference decides the mode. Because getString falls back to the name of OFF, a
 // readable preferences file always yields a mode, and the playlist and service fallbacks are used
 // only when no preferences object is returned.
 Playlist.RepeatMode repeatMode = null;
 SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
 if (preferences != null)
 {
  String repeatModeName = preferences.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
  // A stored name that is not a RepeatMode constant makes valueOf throw here. Example: nothing
  // stored gives OFF.
  repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
 }
 if (repeatMode != null)
 {
 }
 else if (playlist != null)
 {
  repeatMode = playlist.repeatMode;
 }
 else if (audioService != null)
 {
  repeatMode = audioService.getRepeatMode();
 }
 else
 {
  repeatMode = Playlist.RepeatMode.OFF;
 }
 return repeatMode;
}

// Get the shuffle mode
private Playlist.ShuffleMode getShuffleMode()
{
 // The starting value is non-null, so the first branch is always taken and the method returns
 // SEQUENTIAL. The playlist and service branches are not reached.
 Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

 if (shuffleMode != null)
 {
 }
 else if (playlist != null)
 {
  shuffleMode = playlist.shuffleMode;
 }
 else if (audioService != null)
 {
  shuffleMode = audioService.getShuffleMode();
 }
 else
 {
  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
 }
 return shuffleMode;
}

// Implement refresh task
//=================================================================================================
final class CacheRefreshTask extends AsyncTask
{
 /**
  * doInBackground reads this without a null check, so it must be set before execute is called.
  */
 Audio591485 activity;

 @Override
 protected final void onCancelled()
 {
 }

 @Override
 protected final Object doInBackground(Object[] params)
 {
  Playlist currentPlaylist = activity.playlist;
  boolean arrayAdapterNeedsRefresh = false;

  if (currentPlaylist != null && activity.audioCacheService != null)
  {
   // Get the most recent network connectivity status
   boolean cacheAvailable = NetworkState.isCacheAvailable();
   // Connectivity is read once per run, so every row is judged against the same network state.
   boolean online = NetworkState.isOnline();

   // If there is an audio service, synchronize the cache to both files present and player status
   if (activity.audioService != null)
   {
    // When the service plays another list, currentItem is AudioItem.none(), so isCurrentTrack
    // comes out false for every row.
    boolean playerUsesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    AudioItem currentItem = playerUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    int playlistCount = activity.playlist.size();
    // The loop also checks isCancelled, so cancelling the task from onStop ends the pass early and
    // leaves the remaining rows as they are.
    for (int iList = 0; iList < playlistCount && !isCancelled(); iList++)
    {
     AudioItem item = activity.playlist.getItem(iList);
     if (item == null)  continue;

     String itemUrl = item.url;
     // Rows unknown to the cache service skip the cache checks. Only the current-track status
     // update below can still apply to them.
     boolean isCurrentTrack = item.isSameAs(currentItem);
     if (activity.audioCacheService.hasItem(itemUrl))
     {
      CacheItem entry = activity.audioCacheService.getItem(itemUrl);
      // A cached entry stays cached only while there is a data connection and its file exists. In
      // any other case the flag is cleared and the list is marked for a redraw.
      if (entry.cached)
      {
       // Clear the cached flag if the cached file is gone
       if (!(cacheAvailable && activity.cacheFileExists(entry.fileName)))
       {
        activity.audioCacheService.setItemFlag(itemUrl, false);
        arrayAdapterNeedsRefresh = true;
       }
      }
      else if (entry.status == CacheItem.ItemStatus.DOWNLOADED)
      {
       // A finished download that is not marked cached is promoted when its file is present, or
       // reset to NONE when it is not. Either way the row needs a redraw.
       if (cacheAvailable && activity.cacheFileExists(entry.fileName))
       {
        activity.audioCacheService.setItemFlag(itemUrl, true);
       }
       else
       {
        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
       }
       arrayAdapterNeedsRefresh = true;
      }

      // Start queued downloads on wifi; mark items stopped that are no longer playing
      CacheItem.ItemStatus status = entry.status;
      // Queued downloads start only on wifi, and only for rows that can be downloaded and are not
      // live streams.
      if (online && status == CacheItem.ItemStatus.QUEUED)
      {
       if (item.isCacheable() && !item.type.isLiveStream())
       {
        activity.audioCacheService.download(item.url);
       }
      }
      else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!playerUsesPlaylist || !isCurrentTrack))
      {
       // Rows still marked playing or streaming are set to STOPPED unless they are the current
       // track of this playlist in the service.
       activity.audioCacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.STOPPED);
       arrayAdapterNeedsRefresh = true;
      }
     }

     // Set the current track's status from the player
     if (playerUsesPlaylist && isCurrentTrack)
     {
      // The current row's status comes from the player: streaming or playing, paused, or, when
      // neither applies, left unchanged by the continue.
      CacheItem.ItemStatus status;
      if (activity.audioService.isPlaying())
      {
       status = activity.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING;
      }
      else if (activity.audioService.isPaused())
      {
       status = CacheItem.ItemStatus.PAUSED;
      }
      else
      {
       continue;
      }
      // The status is written on every pass while the track plays or is paused, so the row is
      // redrawn even when the status is unchanged.
      activity.audioCacheService.setItemStatus(itemUrl, status);
      arrayAdapterNeedsRefresh = true;
     }
    }
   }

   // Without an audio service, synchronize the cache to the files present
   else
   {
    // Without a bound audio service no row can be playing, so only the cache flags are checked
    // against the files on disk.
    int playlistCount = activity.playlist.size();
    for (int iList = 0; iList < playlistCount && !isCancelled(); iList++)
    {
     AudioItem item = activity.playlist.getItem(iList);
     if (item == null)  continue;

     String itemUrl = item.url;
     // The continues skip rows that need no change, so the redraw flag at the bottom is set only
     // by a row that was updated.
     if (!activity.audioCacheService.hasItem(itemUrl))  continue;

     CacheItem entry = activity.audioCacheService.getItem(itemUrl);
     if (entry.cached)
     {
      // The same rule as above: without a data connection or the file, the cached flag is cleared.
      if (cacheAvailable && activity.cacheFileExists(entry.fileName))  continue;
      activity.audioCacheService.setItemFlag(itemUrl, false);
     }
     else
     {
      // Entries that are neither cached nor finished downloads are left alone.
      if (entry.status != CacheItem.ItemStatus.DOWNLOADED)  continue;
      if (cacheAvailable && activity.cacheFileExists(entry.fileName))
      {
       activity.audioCacheService.setItemFlag(itemUrl, true);
      }
      else
      {
       activity.audioCacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
      }
     }
     // Reached only after one of the updates above, so a pass with no changes causes no redraw.
     arrayAdapterNeedsRefresh = true;
    }
   }
  }
  else if (activity.playlist != null)
  {
   AudioCacheService service = activity.audioCacheService;
  }

  // The flag is returned boxed because the task is declared with raw Object types. onPostExecute
  // casts it back.
  return new Boolean(arrayAdapterNeedsRefresh);
 }

 @Override
 protected final void onPostExecute(Object result)
 {
  // Runs on the main thread. A task cancelled by onStop skips the redraw, as does a missing
  // recycler view.
  Boolean arrayAdapterNeedsRefresh = (Boolean) result;

  // Update the recycler view, if any rows have changed
  if (!isCancelled() && arrayAdapterNeedsRefresh && activity.recyclerView != null)
  {
   RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
   if (adapter != null)  adapter.notifyDataSetChanged();
  }
 }
}

// Method to play a track
//=================================================================================================
private void playTrack(int itemId)
{
 // The position is set before anything is checked, so the row becomes the playlist's current one
 // even when playback cannot start below.
 if (playlist != null)
 {
  playlist.setCurrentIndex(itemId);
 }

 // The item is taken from the adapter, which after onServiceConnected may hold the service's
 // playlist instead of the one in the field.
 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
 AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
 // Nothing is sent without an item or a bound service. Only the playlist position has changed.
 if (item == null)  return;
 if (audioService == null) return;

 // The service is given this playlist so that TRACK_INDEX refers to a row of this list and not to
 // an index in another list.
 audioService.setPlaylist(playlist);
 audioService.playerType = 1;
 audioService.setPlayOnLoad(false);

 // The action name comes from the service, so the same code drives whichever service class is
 // bound.
 Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
 intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", itemId);
 startService(intent);
 // Dropping the cached title view makes the next setStatusText look the view up again.
 trackTitleView = null;
 // When the service is not bound yet, the same intent is used to bind, and serviceStartRequested
 // stops onStart from binding a second time.
 if (!serviceBound)
 {
  serviceStartRequested = true;
  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
 }
}

// Method to set a ringtone from playlist item
//=================================================================================================
private void setRingtone(int itemId, int soundType)
{
 // If external storage is not available, report failure
 if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
 {
  // Checks run in this order: storage mounted, playlist present, valid row, not a live stream,
  // phone service for ringtones. Each failure shows a toast and returns before the service is
  // started.
  Toast.makeText
   (
    this,
    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
    Toast.LENGTH_LONG
   ).show();
  return;
 }

 // An invalid itemId leaves item null, so it gets the same "could not get item" toast as a row
 // with no item.
 AudioItem item = null;
 if (playlist == null)
 {
  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  return;
 }
 else if (playlist.isValidIndex(itemId))
 {
  item = playlist.getItem(itemId);
 }
 if (item == null)
 {
  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  return;
 }

 // Don't permit setting a sound from a live stream
 if (item.type.isLiveStream())
 {
  // Live streams have no file to save, so none can be used as a ringtone, notification or alarm
  // sound.
  Toast.makeText
   (
     this,
     getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
     Toast.LENGTH_LONG
   ).show();
  return;
 }

 // If the device lacks phone service, a ringtone can't be set
 if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
 {
  // Only the ringtone type needs phone service. Notification and alarm sounds can still be set on
  // a device that has none.
  Toast.makeText
   (
    this,
    R.string.unable_to_set_ringtone_on_wifi,
    Toast.LENGTH_LONG
   ).show();
  return;
 }

 // Launch the service that sets the ringtone
 Intent intent = new Intent(this, SetRingtoneService.class);
 // The service gets the item, the playlist's folder used to locate it, and the RingtoneManager
 // type, and reports back through the SetRingtoneService broadcasts.
 intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", item);
 intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
 intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
 startService(intent);
}

// Set status text
//=================================================================================================
private void setStatusText(String text)
{
 // The text is stored before the view lookup, so it survives even when the title view is missing
 // and can be restored after recreation.
 statusText = text;
 if (trackTitleView == null)  trackTitleView = findViewById(R.id.track_title);
 if (trackTitleView != null)  trackTitleView.setText(text);
}

// Get a sound type's name
//=================================================================================================
private String getSoundTypeName(int soundType)
{
 // Maps a RingtoneManager type to its display name. Any other type throws, but callers only pass
 // the three RingtoneManager constants.
 switch (soundType)
 {
 case RingtoneManager.TYPE_RINGTONE:
  return getString(R.string.ringtone);

 case RingtoneManager.TYPE_NOTIFICATION:
  return getString(R.string.notification_sound);

 case RingtoneManager.TYPE_ALARM:
  return getString(R.string.alarm_sound);

 default:
  throw new IllegalArgumentException("Invalid type: " + soundType);
 }
}

// Tests whether the audio service is playing this playlist
//=================================================================================================
private boolean isPlayingThisPlaylist()
{
	// True only when both the service and a playlist exist and the playlist has the same id as the
	// service's list.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

// Tests whether platform has write settings permission
//=================================================================================================
private boolean canWriteSettings()
{
 // Settings.System.canWrite exists only from Android M, so older versions report true and the
 // write-settings prompt is never shown there.
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
 {
  return Settings.System.canWrite(this);
 }
 else
 {
  return true;
 }
}

// Tests whether device includes phone service
//=================================================================================================
private boolean hasPhoneService()
{
 TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 // A null TelephonyManager counts as having phone service. Only a phone type of NONE, for example
 // on a wifi-only tablet, returns false.
 return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

// Handle player control buttons
//=================================================================================================
@Override
public void onClick(View view)
{
	// Dispatches on the clicked view's id. Every branch returns, so at most one control acts per
	// click.
	if (view == null) return;
	int id = view.getId();

	if (id == R.id.play)
	{
		if (audioService != null)
		{
			// Play hands this playlist to the service first, so the index sent is a row of this
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Sends the playlist's current position, or row 0 when there is no playlist.
			intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
		return;
	}

	if (id == R.id.pause)
	{
		if (audioService != null)
		{
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		return;
	}

	if (id == R.id.stop)
	{
		if (audioService != null)
		{
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		return;
	}

	if (id == R.id.prev)
	{
		// When the service plays this playlist, previous and next go to the service. Otherwise
		// only the local playlist's cursor moves and the rows are redrawn to show the new current
		// row.
		if (isPlayingThisPlaylist())
		{
			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (playlist != null)
		{
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)  adapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		return;
	}

	if (id == R.id.next)
	{
		if (isPlayingThisPlaylist())
		{
			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (playlist != null)
		{
			// The MANUAL reason marks this as a user step rather than automatic advancing at the
			// end of a track.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)  adapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		return;
	}

	// Toggle shuffle mode
	if (id == R.id.indicator_shuffle)
	{
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			getString(R.string.audio_shuffle_is_on);
			return;
		}
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		getString(R.string.audio_shuffle_is_off);
		return;
	}

	// Cycle the repeat mode
	if (id == R.id.indicator_repeat)
	{
		// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
		// ALL_TRACKS back to OFF. A toast names the new mode.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		switch (repeatMode)
		{
		case OFF:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;

		case ONE_TRACK:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			return;

		case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			return;

		default:
			return;
		}
	}
}

// Set PlaylistAdapter's playlist
//=================================================================================================
void refreshAdapter()
{
    // Without a recycler view there is nothing to update, and the auto-play checks below are
    // skipped too.
    if (recyclerView == null)
    {
 	   return;
    }

	// If no adapter has been created for the recycler view yet, create one now
    if (recyclerView.getAdapter() == null)
    {
   	 // The first call creates the adapter, with the activity itself as the first three arguments
   	 // and this screen's row layout. Later calls only swap the playlist into the existing adapter.
   	 recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591485));
    }
    else
    {
     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	 if (adapter != null)  adapter.setPlaylist(playlist);
    }

    // Scroll recycler view to the saved list index
	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	// Scrolls to the index saved by saveListIndex, or to 0 when none is stored, so a refresh or a
	// return to the screen shows the same rows.
	if (preferences != null)
	{
		int position = preferences.getInt(LIST_INDEX_PREF_KEY, 0);
		if (layoutManager != null)
		{
 	     layoutManager.scrollToPosition(position);
		}
	}

    // Start auto-play if the service is stopped, or paused on another playlist
    if (playlist != null && audioService != null)
    {
     // Auto-play needs both a playlist and a bound service. Otherwise the flags stay set for
     // onServiceConnected to act on.
     if (autoPlayTrack >= 0)
     {
      boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      // && binds tighter than ||. Playback starts when the service is stopped, or when it is
      // paused on a different playlist. A service that is playing, or paused on this list, is left
      // as it is.
      if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
      {
       playTrack(autoPlayTrack);
      }
      // The requested track is cleared whether or not it was played, so it never plays later by
      // surprise.
      autoPlayTrack = -1;
     }
     else
     {
      // With nothing requested there is nothing to do. autoPlayOnResume is already false on this
      // path.
      if (!autoPlayOnResume)  return;
      boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
      {
       playTrack(0);
      }
     }
     autoPlayOnResume = false;
    }
}

/**
* Sets the repeat mode on the audio service and the playlist, and saves it
*
* @param repeatMode    The mode to set
* @param repeatMessage Message to show as repeat mode is set, pass null to suppress
*/
private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage)
{
 // The mode is applied to the service, the playlist and the stored preference, so getRepeatMode
 // and the next loaded playlist all agree.
 if (audioService != null)
 {
  audioService.setRepeatMode(repeatMode);
 }

 if (playlist != null)
 {
  playlist.repeatMode = repeatMode;
 }

 SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
 if (preferences != null)
 {
  SharedPreferences.Editor editor = preferences.edit();
  if (editor != null)
  {
   editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
   // commit writes synchronously, so the new mode is stored before getRepeatMode next reads it.
   editor.commit();
  }
 }

 if (repeatMessage != null && repeatMessage.length() > 0)
 {
  if (repeatMessage != null && repeatMessage.length() > 0)
  {
   // One toast is created and reused. Quick taps on the repeat button replace its text instead of
   // stacking new toasts.
   if (toast == null)  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   if (toast != null)
   {
    toast.setText(repeatMessage);
    toast.show();
   }
  }
 }
}

/**
 * Prompt user for whether to grant write settings permission
 */
private void requestWriteSettingsPermission(int itemType, int itemPosition)
{
	// The chosen sound type and row are kept here because the answer arrives later, in
	// onActivityResult.
	pendingType = itemType;
	pendingPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
        {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
          // OK opens the system screen where the user grants write-settings access. Any other
          // button, including Cancel, which showConfirmDialog also routes here, drops the pending
          // request.
          switch (which)
          {
           case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this application's own entry.
            intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
            startActivityForResult(intent, REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION);
            return;

           default:
            pendingType = -1;
            pendingPosition = -1;
          }
         }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
          pendingType = -1;
          pendingPosition = -1;
         }
        };
        // The request only continues once onActivityResult sees the same request code after the
        // user comes back from settings.
        showConfirmDialog(message, onOk, onCancel);
}

/**
 * Request permission to write to external storage, then set the sound
 */
private void requestStoragePermission(int type, int position)
{
	// Stored first so that onRequestPermissionsResult knows which row to use once the user
	// answers.
	pendingType = type;
	pendingPosition = position;
    // When storage access is already granted, the code skips the prompts and sets the sound at
    // once, further down.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
     // When Android says the user should see a reason, a confirm dialog explains first, and only
     // OK goes on to the system permission request.
     if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
     {
          String message = getString(R.string.file_save_permission_request);
          DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
          {
           @Override
           public final void onClick(DialogInterface dialog, int which)
           {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The sound type is used as the request code. Example: an alarm request uses code 3,
              // so onRequestPermissionsResult maps it back to TYPE_ALARM.
              ActivityCompat.requestPermissions(Audio591485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
              return;

            default:
              pendingType = -1;
              pendingPosition = -1;
            }
           }
          };
          DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
          {
           @Override
           public final void onCancel(DialogInterface dialog)
           {
            pendingType = -1;
            pendingPosition = -1;
           }
          };
          showConfirmDialog(message, onOk, onCancel);
          return;
     }
     ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
     return;
    }

    // Maps the context menu groups 1, 2 and 3 to ringtone, notification and alarm. Any other type
    // sets nothing and only clears the pending values.
    switch (type)
    {
     case 1:
      setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
     case 2:
      setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
     case 3:
      setRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    }
    pendingType = -1;
    pendingPosition = -1;
}

/**
 * Returns the analytics event name
 */
private static String getEventName()
{
 // Returns "soundboard_event": the lower-cased activity type followed by "_event".
 return "Soundboard".toLowerCase() + "_event";
}

/**
* Issues request to expand the playlist from the application's resources
*/
private void expandPlaylist()
{
 // The intent carries only the resource array ids. The manager reads the tracks from them and
 // fills in the playlist shell placed in its static slot below.
 Intent intent = new Intent("com.pelretia.andnewringtones.Audio591485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591485_PlaylistManager.class);

 // The shell has no tracks. It fixes the id, the manual load mode, the current repeat and shuffle
 // modes, and the class to reopen.
 Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
 expander.id = PLAYLIST_ID;
 expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
 expander.shuffleMode = getShuffleMode();
 expander.repeatMode = getRepeatMode();
 expander.ownerClassName = getClass().getName();
 Audio591485_PlaylistManager.setCurrentPlaylist(expander.build());

 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591485_track_files);
 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591485_track_titles);
 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591485_track_descriptions);
 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591485_track_types);
 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
 // Asks the manager to save the result, so the EXPANDED handler does not have to.
 intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
 startService(intent);
 // The spinner keeps running until the EXPANDED broadcast, or an ERROR carrying ERROR_EXPANDING,
 // stops it.
 startRefreshProgress();
}

/**
* Save list first visible item index
*/
private void saveListIndex()
{
if (layoutManager != null)
{
 // The first fully visible row is saved rather than the first partly visible one, so scrolling
 // back never cuts off the top row.
 int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
 // NO_POSITION, for example with an empty list or a row taller than the screen, is stored as 0.
 if (completelyVisibleIndex == RecyclerView.NO_POSITION)  completelyVisibleIndex = 0;
 SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
 if (preferences != null)
 {
  SharedPreferences.Editor editor = preferences.edit();
  if (editor != null)
  {
   editor.putInt(LIST_INDEX_PREF_KEY, completelyVisibleIndex);
   editor.commit();
  }
 }
}
}

/**
* Builds the "listening to" text for a track
*/
private String buildNowPlayingText(AudioItem track)
{
	// Builds share text for one track in the listening_to format, or an empty text when there is
	// nothing to name.
	String text = "";

	if (track != null)
	{
		String title = track.title;
		if (title != null && title.length() > 0)
		{
			String album = track.album;
			String artist = track.artist;
			String year = track.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The brackets are added only when the track has an album, artist or year. The parts
			// are joined with ", " in the order album, artist, year.
			if (hasAlbum || hasArtist || hasYear)
			{
				// Example: title "Rain", no album, artist "Ann", year "1999" gives "Rain (Ann,
				// 1999)". Album "Sky" with the same artist and year gives "Rain (Sky, Ann, 1999)".
				String details = title + " (";
				if (hasAlbum)
				{
					details = details + album;
					if (hasArtist)
					{
						details = details + ", " + artist;
					}
					if (hasYear)
					{
						details = details + ", " + year;
					}
				}
				else if (!hasArtist)
				{
					// With neither album nor artist, the year alone goes in the brackets, as in
					// "Rain (1999)".
					if (hasYear)
					{
						details = details + year;
					}
				}
				else
				{
					details = details + artist;
					if (hasYear)
					{
						details = details + ", " + year;
					}
				}
				title = details + ")";
			}
			// A shareable URI is added after a space, as in "Rain (Ann) " followed by the URI.
			// Otherwise the text is just the title.
			text = track.hasUrl() ? (title.length() > 0 ? title + " " : title) + track.url : title;
		}
		else
		{
			// A track with no title is shared by its URI alone. If that is empty too, the text
			// stays empty.
			String url = track.url;
			if (url != null && url.length() > 0)  text = track.url;
		}
	}

	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
}

/**
* Handle write settings permission result
*/
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Back from the write-settings screen, a request that is now allowed moves on to the storage
	// permission step with the remembered type and row.
	if (requestCode == REQUEST_ANDROID_WRITE_SETTINGS_PERMISSION)
	{
		if (canWriteSettings())
		{
			if (pendingType != -1 && pendingPosition != -1)
			{
				requestStoragePermission(pendingType, pendingPosition);
			}
		}
		else
		{
			// If access was not granted, the pending request is dropped and the sound is not set.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

  // The superclass is called for every request code, including this one.
  super.onActivityResult(requestCode, resultCode, data);
}

/**
* Handle permission check results
*/
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
{
 // The request codes are the sound types that requestStoragePermission used. A denied or empty
 // result sets nothing.
 switch (requestCode)
 {
  case 1:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
   {
    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
   }
   break;

  case 2:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
   {
    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
   }
   break;

  case 3:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
   {
    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
   }
   break;

  default:
   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   break;
 }

 // The pending values are cleared for every code, granted or not, so a later answer cannot reuse
 // an old row.
 pendingType = -1;
 pendingPosition = -1;
}

/**
* Create options menu
*/
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
 MenuInflater inflater = getMenuInflater();
 inflater.inflate(R.menu.soundboard_list_options_menu, menu);

 // When sharing is on, the share item always shows as an icon on the toolbar. When it is off, the
 // item is removed from the inflated menu.
 if (shareActionEnabled)
 {
  MenuItem item = menu.findItem(R.id.share);
  if (item != null)
  {
   item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   if (item != null)
   {
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setIcon(R.drawable.ic_share_black_24dp);
   }
  }
 }
 else
 {
  menu.removeItem(R.id.share);
 }

 // The refresh item is kept only for an expandable playlist, and any indicator start that was
 // waiting for the menu runs now.
 if (needRefreshAction)
 {
  refreshMenuItem = menu.findItem(R.id.refresh);
  if (startProgressWhenReady) startRefreshProgress();
 }
 else
 {
  // Clearing the reference makes later indicator starts only set the flag, since there is no item
  // to animate.
  refreshMenuItem = null;
  menu.removeItem(R.id.refresh);
 }

 return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
* Handle selection of a menu item.
*
* @param item The item that was selected
* @return true if the item was handled here, otherwise the result of super.onOptionsItemSelected(item)
*/
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
boolean isItemHandled;
switch (item.getItemId())
{
 case R.id.goto_current_track:
  // This screen always answers with a "no current track" toast, whatever is playing.
  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  isItemHandled = true;
  break;

 case R.id.refresh:
  // Save the list index so the rebuilt list scrolls back to it
  saveListIndex();
  // The list index is saved before expanding, so refreshAdapter scrolls back to the same rows when
  // the rebuilt list arrives.
  expandPlaylist();
  getEventName();
  getActivityTitleForAnalytics();
  isItemHandled = true;
  break;

 case R.id.repeat_mode_all:
  // The three repeat items need a playlist. Without one they are passed to the superclass instead.
  // No toast is shown, since the radio check shows the choice.
  if (playlist != null)
  {
   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
   isItemHandled = true;
  }
  else
  {
   isItemHandled = false;
  }
  break;

 case R.id.repeat_mode_off:
  if (playlist != null)
  {
   setRepeatMode(Playlist.RepeatMode.OFF, null);
   isItemHandled = true;
  }
  else
  {
   isItemHandled = false;
  }
  break;

 case R.id.repeat_mode_single:
  if (playlist != null)
  {
   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
   isItemHandled = true;
  }
  else
  {
   isItemHandled = false;
  }
  break;

 case R.id.share:
 {
  String textToShare = "";

  // If the audio service has a track, share its title
  if (audioService != null && audioService.isActive())
  {
   // The service's title is used unless it is empty or equals the no_track placeholder. A
   // shareable URI of the current item is then added after a space.
   String title = audioService.getNowPlayingText();
   if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
   {
    textToShare = getString(R.string.listening_to, title);
   }
   AudioItem track = audioService.getCurrentItem();
   if (track != null && track.hasUrl())
   {
    if (textToShare.length() > 0)  textToShare = textToShare + " ";
    textToShare = textToShare + track.url;
   }
  }

  // Otherwise, share the playlist's current track, if there is one
  else if (playlist != null && playlist.getCurrentIndex() != -1)
  {
   // When the service is not active, the share text is built from the playlist's current row, if
   // it has one.
   textToShare = buildNowPlayingText(playlist.getCurrentItem());
  }

  // With nothing to share, the text falls back to app text chosen by accentColor, which onCreate
  // set.
  if (textToShare.length() == 0)  textToShare = getString(R.string.listening_to, AppText.getText(this, accentColor));

  Intent sharingIntent = new Intent(Intent.ACTION_SEND);
  sharingIntent.setType("text/plain");
  sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
  startActivity(sharingIntent);
  isItemHandled = true;
 }
 break;

 case R.id.shuffle_mode_off:
  {
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	isItemHandled = false;
  }
 break;

 case R.id.shuffle_mode_on:
  {
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	isItemHandled = false;
  }
 break;

 case R.id.stop:
  if (audioService != null)
  {
   // Stop is sent only when a service is bound, but the item counts as handled either way.
   startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
  }
  isItemHandled = true;
  break;

 default:
  isItemHandled = false;
  break;
}

// Let the superclass handle items not handled here
if (!isItemHandled)
{
 // Unhandled items, including the two shuffle items, go to the superclass.
 return super.onOptionsItemSelected(item);
}

return true;
}

/**
* Prepare the menu options
*/
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
 // Initialize the repeat mode radio button
 MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
 if (repeatMenuItem != null)
 {
  SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
  if (repeatSubMenu != null)
  {
   // ONE_TRACK and ALL_TRACKS check their own items. Every other mode leaves repeat_mode_off
   // checked.
   Playlist.RepeatMode repeatMode = getRepeatMode();
   int checkedItemId = R.id.repeat_mode_off;
   switch (repeatMode)
   {
    case ONE_TRACK:
      checkedItemId = R.id.repeat_mode_single;
      break;
    case ALL_TRACKS:  checkedItemId = R.id.repeat_mode_all;  break;

    default:
      break;
   }
   MenuItem menuItem = repeatSubMenu.findItem(checkedItemId);
   if (menuItem != null)  menuItem.setChecked(true);
  }
 }

 return super.onPrepareOptionsMenu(menu);
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
 super.onRestoreInstanceState(savedInstanceState);
}

/**
* Called to save the activity state
*/
@Override
public void onSaveInstanceState(Bundle outState)
{
 super.onSaveInstanceState(outState);

 // The track being fetched is saved only while a fetch is pending, so onCreate can tell that the
 // progress dialog has to resume.
 if (trackInfoItem != null)
 {
  outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, trackInfoItem);
 }
 outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
 outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
 // The scroll offset is read from the live dialog view only while the dialog shows. Otherwise the
 // last stored trackInfoScrollY is not saved.
 if (showingTrackInfo && trackInfoView != null)
 {
  View scrollView = trackInfoView.findViewById(R.id.scrollview);
  if (scrollView != null)
  {
   trackInfoScrollY = scrollView.getScrollY();
   outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
  }
 }

 outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
 outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
 outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
 outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
 outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
 outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

 outState.putBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY, startProgressWhenReady);
 outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
 outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
 outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
}

// Show a confirmation dialog box
private void showConfirmDialog
(
	String message,
	DialogInterface.OnClickListener onOk,
	DialogInterface.OnCancelListener onCancel
)
{
	// Cancel uses the same listener as OK. Its BUTTON_NEGATIVE value lands in each caller's
	// default branch, which clears the pending request.
	AlertDialog alertDialog = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onOk)
         .setNegativeButton(android.R.string.cancel, onOk)
         .setOnCancelListener(onCancel)
         .create();
        alertDialog.show();
}

@Override
public void onCreate(Bundle savedInstanceState)
{
 // The superclass runs first. The recycler view is looked up right after it.
 super.onCreate(savedInstanceState);

 // The manager is kept for registering and unregistering the receivers in onStart and onStop.
 localBroadcastManager = LocalBroadcastManager.getInstance(this);

 setToolbarTitle(R.string.Audio591485_activity_title);

 recyclerView = findViewById(R.id.recycler);
 // Fixed size lets RecyclerView skip layout passes when only the contents of rows change.
 recyclerView.setHasFixedSize(true);
 layoutManager = new LinearLayoutManager(this);
 recyclerView.setLayoutManager(layoutManager);

	// accentColor is set only once. It picks the fallback share text.
	if (accentColor == -1)  accentColor = AppText.getAccentColor(this);

    // Restore the saved instance state
    boolean trackInfoPending;
	if (savedInstanceState != null)
	{
		// Track info is pending if its dialog was showing, or if a fetch was running, which shows
		// up as a restored trackInfoItem.
		trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
		showingTrackInfo = trackInfoPending;
		lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
		trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
		if (trackInfoItem != null)  trackInfoPending = true;

		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
		trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
		trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
		trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
		trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

		statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
		// Putting the saved status text back on screen also caches the title view.
		if (statusText != null)  setStatusText(statusText);
		startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY);
		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
	}
	else
	{
		trackInfoPending = false;
	}

 Intent activityIntent = getIntent();
 if (activityIntent != null)
 {
  // A row index from the launching intent is played once the service and playlist are ready. -1
  // means none.
  autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_ID_EXTRA, -1);
  activityIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
 }
 // Opening the screen does not play anything by itself.
 autoPlayOnResume = false;

 // When a load or expand is already running, for example after recreation, nothing new is started.
 // The result will arrive at PlaylistManagerReceiver.
 if (!Audio591485_PlaylistManager.isLoading(this))
 {
  // Expandable means the resource arrays can be expanded by the manager. Such a list is loaded
  // from its saved file, and the manager falls back to expanding.
  playlistExpandable = Playlist.isExpandable(this, R.array.Audio591485_track_types, R.array.Audio591485_track_files);
  if (playlistExpandable)
  {
   // Reload the saved playlist if it is older than a day, or always while track info is shown
   needRefreshAction = true;
   // Example: normally a file up to one day old is reused. With track info pending, the max age is
   // 0, so the list is expanded afresh.
   loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
  }

  // Otherwise build the playlist from resources immediately
  else
  {
   Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   expander.id = PLAYLIST_ID;
   // Lists that cannot be expanded are built here, synchronously from the same four resource
   // arrays, without the manager.
   Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio591485_track_files, R.array.Audio591485_track_titles, R.array.Audio591485_track_descriptions, R.array.Audio591485_track_types);
   resourceExpander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
   resourceExpander.shuffleMode = getShuffleMode();
   resourceExpander.repeatMode = getRepeatMode();
   resourceExpander.ownerClassName = getClass().getName();
   // The built list goes to the adapter at once. The service gets it when it connects.
   playlist = resourceExpander.build();
   refreshAdapter();
  }
 }
 else
 {
	 // Without saved state the two flags are worked out again. With saved state they were restored
	 // above.
	 if (savedInstanceState == null)
	 {
		 needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591485_track_types, R.array.Audio591485_track_files);
	 }

	 // If the playlist is being expanded, show the progress indicator
	 if (Audio591485_PlaylistManager.isExpanding(this))
	 {
		 // An expand already in progress gets its indicator back, or the indicator waits for the
		 // menu through the deferral flag.
		 startRefreshProgress();
	 }
 }

 // The hardware volume keys control the music stream while this screen is in front.
 setVolumeControlStream(AudioManager.STREAM_MUSIC);

 AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

 Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 // The rotation is recorded so onPause can tell a rotation from the user leaving the screen.
 if (display != null)  displayRotation = display.getRotation();
}

@Override
protected void onStart()
{
 super.onStart();

 // Look up whether to favor download or stream
 playerType = PodcastPreferences.getPlayerType(this);

 // Bind to the audio service
 if (!serviceBound && !serviceStartRequested)
 {
  // Marking the bind as requested stops playTrack and later onStart calls from binding again
  // before onServiceConnected arrives.
  serviceStartRequested = true;
  // Binds to SoundboardService and not to the AudioService class used for download autoplay. The
  // START action and PLAYER_TYPE 1 travel with the bind intent.
  Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null, this, SoundboardService.class);
  intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
 }

 // Start the audio service receiver
 if (audioServiceReceiver == null)
 {
  // Filters for the actions handled by AudioServiceReceiver. Each receiver is registered only when
  // its field is null, and onStop unregisters it and nulls the field, so registrations stay
  // paired.
  IntentFilter intentFilter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
  intentFilter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
  intentFilter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
  intentFilter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
  intentFilter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  audioServiceReceiver = new AudioServiceReceiver();
  // Receivers are local, so only broadcasts sent through LocalBroadcastManager inside this process
  // arrive.
  if (audioServiceReceiver != null)  localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
 }

 // Start the set ringtone receiver
 if (setRingtoneReceiver == null)
 {
  IntentFilter intentFilter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
  intentFilter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  setRingtoneReceiver = new SetRingtoneReceiver();
  if (setRingtoneReceiver != null)  localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
 }

 // Start the playlist manager receiver
 if (playlistManagerReceiver == null)
 {
  IntentFilter intentFilter = new IntentFilter("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_LOADED");
  intentFilter.addAction("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
  intentFilter.addAction("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_SAVED");
  intentFilter.addAction("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
  intentFilter.addAction("com.pelretia.andnewringtones.Audio591485.PlaylistManager.broadcast.ERROR");
  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  playlistManagerReceiver = new PlaylistManagerReceiver();
  if (playlistManagerReceiver != null)  localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
 }
}

@Override
protected void onRestart()
{
 super.onRestart();

 // Only expandable playlists take part in the manager's status handling. Others were built in
 // onCreate and need nothing here.
 if (playlistExpandable)
 {
  // Continue processing a playlist that was expanded or saved while stopped
  AdManager.onActivityRestart();
  // The manager's last recorded status decides the next step: a finished expand is run again, and
  // a saved list is reloaded if it is more than a day old.
  PlaylistStatus status = Audio591485_PlaylistManager.readStatus(this);
  if (status == PlaylistStatus.EXPANDED)
  {
   expandPlaylist();
   return;
  }
  if (status == PlaylistStatus.SAVED)
  {
   loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
  }
 }
}

@Override
protected void onResume()
{
 super.onResume();
}

@Override
protected void onPause()
{
 super.onPause();

 // Stop playback when leaving the activity, unless the display is being rotated
 if (audioService != null && audioService.isPlaying())
 {
  // Playback is stopped only when the rotation has not changed. Example: onCreate saw rotation 0
  // and the screen is now at 1, so this is a rotation and the track keeps playing.
  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null)
  {
   int rotation = display.getRotation();
   if (displayRotation == rotation)
   {
    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    startService(intent);
   }
  }
 }

 // Remember the list item that appears at the top of the screen
 saveListIndex();

 // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again later in the same
 // recreation.
 retainingConfig = false;
}

@Override
protected void onStop()
{
 super.onStop();

 // Saves the list unless a save is already under way. The manager's static slot receives the
 // current playlist.
 if (playlistExpandable && !Audio591485_PlaylistManager.isSaving(this))
 {
  savePlaylist();
 }

 // The cache refresh is cancelled so that it cannot touch the adapter after the screen stops.
 if (cacheRefreshTask != null)
 {
  cacheRefreshTask.cancel(true);
  cacheRefreshTask = null;
 }

 // Unbinding also resets the request flag, so the next onStart binds again.
 if (serviceStartRequested)
 {
  unbindService(audioServiceConnection);
  serviceBound = false;
  // audioService keeps its reference after unbinding, so the pause and destroy callbacks can still
  // send it stop intents.
  serviceStartRequested = false;
 }

 if (audioServiceReceiver != null)
 {
  localBroadcastManager.unregisterReceiver(audioServiceReceiver);
  audioServiceReceiver = null;
 }

 if (setRingtoneReceiver != null)
 {
  localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
  setRingtoneReceiver = null;
 }

 if (playlistManagerReceiver != null)
 {
  localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
  playlistManagerReceiver = null;
 }

 // The cached views are dropped so the next use looks them up again, and progressRunnable stops at
 // its seekBar check.
 trackTitleView = null;
 seekBar = null;

 // Stops any refresh indicator and clears its deferral flag.
 stopRefreshProgress();
}

@Override
protected void onDestroy()
{
 // Stop playback when the activity is destroyed, unless the configuration is being changed
 if (audioService != null && !retainingConfig && audioService.isPlaying())
 {
  // Playback is stopped unless onRetainCustomNonConfigurationInstance marked this destroy as part
  // of a configuration change.
  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  startService(intent);
 }

 // If a track info task is pending, cancel it
 if (trackInfoTask != null)
 {
  trackInfoTask.cancel(true);
  trackInfoTask = null;
 }
 // The references are cleared before the superclass runs, so later callbacks find no service and
 // no pending track.
 trackInfoItem = null;
 audioService = null;
 super.onDestroy();
}

@Override
protected void onUserLeaveHint()
{
 // Called when the user leaves for another task, for example with the home button. Playback stops
 // unless the activity is only being recreated.
 if (audioService != null && !retainingConfig && audioService.isPlaying())
 {
  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
 }
}

//=================================================================================================
/**
 * Flags that the activity is being recreated for a configuration change
 * @return An object to retain
 */
@Override
public Object onRetainCustomNonConfigurationInstance()
{
 // Marks the coming destroy as part of a recreation, so onDestroy and onUserLeaveHint keep the
 // track playing.
 retainingConfig = true;
 return super.onRetainCustomNonConfigurationInstance();
}

//=================================================================================================
private boolean isNewHtml(String badHtml)
{
 // True for any non-null URI other than the last stream that gave no metadata. A failed stream is
 // therefore fetched once, and later requests show empty info at once.
 return badHtml != null && !badHtml.equals(lastBadHtml);
}

/**
 * Create the track info dialogs
 */
@Override
protected Dialog onCreateDialog(int id)
{
 // Dialogs are created once per id and reused. onPrepareDialog fills them in each time they are
 // shown.
 switch (id)
 {
	 // The track info dialog
	 case DIALOG_TRACK_INFO:
	  // The view is kept so that onPrepareDialog can fill it in and onSaveInstanceState can read
	  // its scroll position.
	  trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	  return new AlertDialog.Builder(this)
	   .setTitle(R.string.track_info_dialog_title)
	   .setView(trackInfoView)
	   .setPositiveButton(android.R.string.ok,
	     new DialogInterface.OnClickListener()
	     {
	      @Override
	      public final void onClick(DialogInterface dialog, int whichButton)
	      {
	       // Closing the dialog by OK or by cancel clears the flag, so a later recreation does not
	       // reopen it.
	       showingTrackInfo = false;
	      }
	     }
	    )
	   .setOnCancelListener(
	     new DialogInterface.OnCancelListener()
	     {
	      @Override
	      public final void onCancel(DialogInterface dialog)
	      {
	       showingTrackInfo = false;
	      }
	     }
	    )
	   .create();

	 // A cancellable progress dialog while waiting for track info
	 case DIALOG_GETTING_TRACK_INFO:
	 {
	  // The progress dialog is indeterminate. Cancelling it stops the running fetch and removes
	  // the dialog.
	  ProgressDialog progressDialog = new ProgressDialog(this);
	  progressDialog.setMessage(getString(R.string.getting_track_info));
	  progressDialog.setIndeterminate(true);
	  progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	  {
	   @Override
	   public final void onCancel(DialogInterface cancelDialog)
	   {
	    // Without a running task the cancel only closes the dialog, and the track info stays
	    // cleared.
	    if (trackInfoTask != null)
	    {
	     trackInfoTask.cancel(true);
	     trackInfoTask = null;
	     trackInfoItem = null;
	     removeDialog(DIALOG_GETTING_TRACK_INFO);
	    }
	   }
	  });
	  return progressDialog;
	 }

	 default:
	  return super.onCreateDialog(id);
 }
}

/**
 * Fill in the track info dialog, or start fetching the track info
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
 // Each time the info dialog is shown it is filled from the trackInfo fields, which may have been
 // restored from saved state.
 super.onPrepareDialog(id, dialog);

 if (id == DIALOG_TRACK_INFO)
 {
  // Every section below shows its heading, divider and text only when its value is non-empty.
  // Otherwise all three are hidden.
  if (showingTrackInfo && trackInfoView != null)
  {
   TextView titleText = trackInfoView.findViewById(R.id.title_text);
   // An empty title shows the track_has_no_title text instead.
   if (titleText != null)  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

   // If there is no track artist, hide the artist header and text
   View headerView = trackInfoView.findViewById(R.id.artist_heading);
   View dividerView = trackInfoView.findViewById(R.id.artist_line);
   TextView textView = trackInfoView.findViewById(R.id.artist_text);
   if (trackInfoArtist != null && trackInfoArtist.length() > 0)
   {
    if (headerView != null)  headerView.setVisibility(View.VISIBLE);
    if (dividerView != null)  dividerView.setVisibility(View.VISIBLE);
    if (textView != null)  {  textView.setText(trackInfoArtist);  textView.setVisibility(View.VISIBLE);  }
   }
   else
   {
    if (headerView != null)  headerView.setVisibility(View.GONE);
    if (dividerView != null)  dividerView.setVisibility(View.GONE);
    if (textView != null)  textView.setVisibility(View.GONE);
   }

   // If there is no track album, hide the album header and text
   headerView = trackInfoView.findViewById(R.id.album_heading);
   dividerView = trackInfoView.findViewById(R.id.album_line);
   textView = trackInfoView.findViewById(R.id.album_text);
   if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
   {
    if (headerView != null)  headerView.setVisibility(View.VISIBLE);
    if (dividerView != null)  dividerView.setVisibility(View.VISIBLE);
    if (textView != null)  {  textView.setText(trackInfoAlbum);  textView.setVisibility(View.VISIBLE);  }
   }
   else
   {
    if (headerView != null)  headerView.setVisibility(View.GONE);
    if (dividerView != null)  dividerView.setVisibility(View.GONE);
    if (textView != null)  textView.setVisibility(View.GONE);
   }

   // If there is no track year, hide the year header and text
   headerView = trackInfoView.findViewById(R.id.year_heading);
   dividerView = trackInfoView.findViewById(R.id.year_line);
   textView = trackInfoView.findViewById(R.id.year_text);
   if (trackInfoYear != null && trackInfoYear.length() > 0)
   {
    if (headerView != null)  headerView.setVisibility(View.VISIBLE);
    if (dividerView != null)  dividerView.setVisibility(View.VISIBLE);
    if (textView != null)  {  textView.setText(trackInfoYear);  textView.setVisibility(View.VISIBLE);  }
   }
   else
   {
    if (headerView != null)  headerView.setVisibility(View.GONE);
    if (dividerView != null)  dividerView.setVisibility(View.GONE);
    if (textView != null)  textView.setVisibility(View.GONE);
   }

   // If there isn't shoutcast metadata, hide the shoutcast header and text
   headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
   dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
   textView = trackInfoView.findViewById(R.id.shoutcast_text);
   if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
   {
    if (headerView != null)  headerView.setVisibility(View.VISIBLE);
    if (dividerView != null)  dividerView.setVisibility(View.VISIBLE);
    if (textView != null)  {  textView.setText(trackInfoShoutcast);  textView.setVisibility(View.VISIBLE);  }
   }
   else
   {
    if (headerView != null)  headerView.setVisibility(View.GONE);
    if (dividerView != null)  dividerView.setVisibility(View.GONE);
    if (textView != null)  textView.setVisibility(View.GONE);
   }

   // If there isn't a track description, hide the description header and text
   headerView = trackInfoView.findViewById(R.id.description_heading);
   dividerView = trackInfoView.findViewById(R.id.description_line);
   textView = trackInfoView.findViewById(R.id.description_text);
   if (trackInfoDescription != null && trackInfoDescription.length() > 0)
   {
    if (headerView != null)  headerView.setVisibility(View.VISIBLE);
    if (dividerView != null)  dividerView.setVisibility(View.VISIBLE);
    if (textView != null)
    {
     textView.setText(trackInfoDescription);
     textView.setVisibility(View.VISIBLE);

     // Restore the saved scroll position
     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
     // The scroll is posted so that it runs after the dialog has laid out its text. Scrolling
     // before layout would have no height to scroll within.
     if (scrollView != null)
     {
      scrollView.post
      (
       new Runnable()
       {
        @Override
        public final void run()
        {
         scrollView.scrollTo(0, trackInfoScrollY);
        }
       }
      );
     }
    }
   }
   else
   {
    if (headerView != null)  headerView.setVisibility(View.GONE);
    if (dividerView != null)  dividerView.setVisibility(View.GONE);
    if (textView != null)  textView.setVisibility(View.GONE);
   }
  }
 }
 else if (id == DIALOG_GETTING_TRACK_INFO)
 {
  // The fetch is chosen from the track being asked about: a live stream's page, an asset file's
  // tags, or the tags at a remote URL.
  final AudioItem trackInfoTrack = trackInfoItem;
  // Without a track the dialog is removed in a post, which runs after the show that triggered this
  // method has finished.
  if (trackInfoTrack == null)
  {
   // Remove the get track info dialog if there isn't a track
   if (mainHandler != null)
   {
    mainHandler.post(new Runnable()
    {
     @Override
     public final void run()
     {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
     }
    });
   }
   return;
  }

  // Live stream: fetch its page unless it already failed
  if (trackInfoTrack.type.isLiveStream())
  {
   // A stream that has already failed is not fetched again. Its dialog opens with empty metadata,
   // showing only the title and description.
   if (isNewHtml(trackInfoTrack.url))
   {
    // The task is stored so that cancelling the dialog, or onDestroy, can stop it.
    trackInfoItem = trackInfoTrack;
    MetadataReadynessListener listener = new MetadataReadynessListener()
    {
     @Override
     public final void onMetadataReady(TrackMetadata metadata)
     {
      // Remember a stream whose page gave no metadata
      if (metadata == null || metadata == TrackMetadata.empty())  lastBadHtml = trackInfoTrack.url;
      showTrackInfo(trackInfoTrack, metadata);
     }
    };
    // The listener records a failed stream before showing the dialog, so the next request for the
    // same URI skips the network.
    ItemPicker task = new ItemPicker(listener);
    trackInfoTask = task;
    task.execute(new String[] {trackInfoTrack.url});
    return;
   }
   showTrackInfo(trackInfoTrack, TrackMetadata.empty());
   return;
  }

  // Non-stream tracks use the same listener. showTrackInfo clears the task and track once the tags
  // arrive.
  trackInfoItem = trackInfoTrack;
  MetadataReadynessListener onTagsCompleteListener = new MetadataReadynessListener()
  {
   @Override
   public final void onMetadataReady(TrackMetadata tags)
   {
    showTrackInfo(trackInfoTrack, tags);
   }
  };

  // Asset: read the tags from the asset file
  if (trackInfoTrack.isAsset())
  {
   TrackInfoTask task = new TrackInfoTask(onTagsCompleteListener);
   trackInfoTask = task;
   try
   {
    String trackName = trackInfoTrack.url;
    String folderName = playlist != null ? playlist.folder : null;
    // The asset path is the playlist folder joined with the track URI. Example: folder "sounds"
    // and URI "a.mp3" give "sounds/a.mp3". An empty folder gives just "a.mp3".
    String fileName = folderName != null && !"".equals(folderName) ? folderName + "/" + trackName : trackName;
    task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
    return;
   }
   catch (IOException e)
   {
    // If the asset will not open, the dialog still appears, with the title and description and no
    // tags.
    e.printStackTrace();
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null)
    {
     mainHandler.post(new Runnable()
     {
      @Override
      public final void run()
      {
       showTrackInfo(trackInfoTrack, TrackMetadata.empty());
      }
     });
    }
    return;
   }
  }

  // Otherwise read the tags from the track's URL
  StreamInfoTask task = new StreamInfoTask(onTagsCompleteListener);
  // Tracks that are neither live streams nor assets have their tags read from their URL.
  trackInfoTask = task;
  task.execute(new String[] {trackInfoTrack.url});
 }
}

 //=================================================================================================
 @Override
 public void onDelayedAdLoad()
 {
  super.onDelayedAdLoad();

  // Loads the content ad again into the same container that onCreate used.
  AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 }

 // Implement playlist item clicked callback
 //=================================================================================================
 @Override
 public final void onItemClick(int position)
 {
  // A negative position, such as RecyclerView.NO_POSITION, is ignored.
  if (position < 0)  return;

  playTrack(position);
  getEventName();
  getActivityTitleForAnalytics();
 }

 // Implement playlist item context menu callback
 //=================================================================================================
 @Override
 public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
 {
  // The row's position is stored as each item's id, so onContextItemSelected reads the row back
  // from getItemId.
  if (playlist != null && playlist.isValidIndex(position))
  {
   AudioItem item = playlist.getItem(position);

   if (item != null)
   {
    contextMenu.setHeaderTitle(item.title);
   }
   else
   {
    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
   }

   // Ringtones only work on phones
   if (ringtoneMenuEnabled && hasPhoneService())
   {
    // The ringtone item is offered only on devices with phone service, the same test setRingtone
    // makes again.
    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
   }
   if (notificationMenuEnabled)
   {
    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
   }
   if (alarmMenuEnabled)
   {
    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareMenuEnabled)
   {
    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
   }
  }
 }

 // Handle context menu item clicks
 //=================================================================================================
 @Override
 public boolean onContextItemSelected(MenuItem item)
 {
	 // An id of -1 never comes from this screen's rows, so that item goes to the superclass.
	 int itemId = item.getItemId();
	 if (itemId == -1)  return super.onContextItemSelected(item);

	 // The group id selects the action: 1 to 4 from the menu built above, and 6 and 11 to 19 for
	 // the track info, download, playback and cache actions.
	 int groupId = item.getGroupId();

	 // Show track info
	 if (groupId == 6)
	 {
		 // Track info is shown in two steps. The chosen track is stored, and the progress dialog's
		 // onPrepareDialog starts the fetch.
		 if (playlist != null)
		 {
			 AudioItem trackInfoTrack = playlist.getItem(itemId);
			 if (trackInfoTrack != null)
			 {
				 trackInfoTrack.type.isLiveStream();
				 trackInfoItem = trackInfoTrack;
				 showDialog(DIALOG_GETTING_TRACK_INFO);
			 }
		 }
		 return true;
	 }

	 switch (groupId)
	 {
	 case 1:
		 // Set the selected item as a ringtone
		 if (ringtoneMenuEnabled)
		 {
			 // When settings can already be written, the request goes straight to the storage
			 // step. Otherwise the user is first sent to grant write-settings access. The same
			 // type number is kept through both steps.
			 if (canWriteSettings())
			 {
				 requestStoragePermission(1, itemId);
			 }
			 else
			 {
				 requestWriteSettingsPermission(1, itemId);
			 }
			 return true;
		 }
		 // A group whose flag is off breaks out and still returns true, so the choice is used up
		 // and does nothing.
		 break;

	 case 2:
		 // Set the selected item as a notification sound
		 if (notificationMenuEnabled)
		 {
			 if (canWriteSettings())
			 {
				 requestStoragePermission(2, itemId);
			 }
			 else
			 {
				 requestWriteSettingsPermission(2, itemId);
			 }
			 return true;
		 }
		 break;

	 case 3:
		 // Set the selected item as an alarm sound
		 if (alarmMenuEnabled)
		 {
			 if (canWriteSettings())
			 {
				 requestStoragePermission(3, itemId);
			 }
			 else
			 {
				 requestWriteSettingsPermission(3, itemId);
			 }
			 return true;
		 }
		 break;

	 case 4:
	 {
		 // Share the selected track
		 Intent intent = null;
		 // The row's track is shared with the same text builder as the toolbar share, and falls
		 // back to the app text when that builder gives nothing.
		 if (shareMenuEnabled)
		 {
			 if (playlist != null)
			 {
				 AudioItem track = playlist.getItem(itemId);
				 if (track != null)
				 {
					 String text = buildNowPlayingText(track);

					 if (text.length() == 0)  text = getString(R.string.listening_to, AppText.getText(this, accentColor));

					 intent = new Intent(Intent.ACTION_SEND);
					 intent.setType("text/plain");
					 intent.putExtra(Intent.EXTRA_TEXT, text);
				 }
				 else
				 {
					 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				 }
			 }
			 else
			 {
				 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			 }
			 if (intent != null)
			 {
				 startActivity(intent);
				 return true;
			 }
		 }
		 break;
	 }

	 // Download the track and play it on download completion
	 case 11:
		 // Only downloadable tracks that are not live streams are downloaded. Any other choice is
		 // still reported as handled.
		 if (playlist != null)
		 {
			 AudioItem track = playlist.getItem(itemId);
			 if (track != null && track.isCacheable() && !track.type.isLiveStream())
			 {
				 // Separate request codes from IdGenerator keep each PendingIntent distinct, so a
				 // second download does not replace the first one's autoplay intent.
				 int requestCode = IdGenerator.nextId();
				 Playlist currentPlaylist = playlist;
				 String title = track.title;

				 // Intent that plays the track once it is downloaded
				 Intent autoplayIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY", null, this, AudioService.class);
				 // When the download finishes, the autoplay intent tells the service which row,
				 // playlist id, manager prefix and title to use.
				 autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", itemId);
				 autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
				 if (currentPlaylist != null)  autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID", currentPlaylist.id);
				 autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio591485_PlaylistManager.getPrefix());
				 if (title != null && !title.isEmpty())  autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", title);

				 Intent loadIntent = Audio591485_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				 // A nested pending intent lets the service ask the manager to load the saved
				 // playlist file if it needs the list again.
				 autoplayIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

				 PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
				 if (pendingIntent != null)
				 {
					 // A bound cache service gets the download directly. Otherwise a DOWNLOAD
					 // intent starts the service with the same URI and autoplay intent.
					 if (audioCacheService != null)
					 {
						 audioCacheService.startDownload(track.url, false, true, pendingIntent);
					 }
					 else
					 {
						 Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						 downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", track.url);
						 downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", true);
						 downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", pendingIntent);
						 startService(downloadIntent);
					 }
					 getEventName();
					 getActivityTitleForAnalytics();
					 return true;
				 }
				 // Reached only when PendingIntent.getService returns null. The download is then
				 // not started.
				 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				 return true;
			 }
		 }
		 return true;

	 // Download the selected track to the cache
	 case 12:
		 if (playlist != null)
		 {
			 AudioItem selectedItem = playlist.getItem(itemId);
			 if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
			 {
				 // Downloads without autoplay, directly through the bound cache service or through
				 // a DOWNLOAD intent when it is not bound.
				 if (audioCacheService != null)
				 {
					 audioCacheService.download(selectedItem.url);
					 return true;
				 }
				 Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				 downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", selectedItem.url);
				 downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
				 startService(downloadIntent);
				 return true;
			 }
		 }
		 return true;

	 // Cancel the selected track's download
	 case 13:
		 // Cancelling needs the bound cache service. Without it the choice does nothing.
		 if (playlist != null && audioCacheService != null)
		 {
			 AudioItem selectedItem = playlist.getItem(itemId);
			 if (selectedItem != null)
			 {
				 audioCacheService.cancelDownload(selectedItem.url);
				 return true;
			 }
		 }
		 return true;

	 // Play the track
	 case 14:
	 case 15:
		 // Both play groups start the row through playTrack, which also binds the service if
		 // needed.
		 playTrack(itemId);
		 getEventName();
		 getActivityTitleForAnalytics();
		 return true;

	 // Pause the track if it is the service's current one
	 case 16:
		 // Pause and stop act only when the row is the current track of this playlist in the
		 // service. Otherwise they would affect a different track.
		 if (audioService != null && playlist != null
			 && playlist.isSamePlaylist(audioService.getPlaylist())
			 && playlist.isCurrentIndex(itemId))
		 {
			 audioService.playerType = 1;
			 audioService.setPlayOnLoad(false);
			 startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			 return true;
		 }
		 return true;

	 // Stop the track if it is the service's current one
	 case 17:
		 if (audioService != null && playlist != null
			 && playlist.isSamePlaylist(audioService.getPlaylist())
			 && playlist.isCurrentIndex(itemId))
		 {
			 audioService.playerType = 1;
			 audioService.setPlayOnLoad(false);
			 startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			 return true;
		 }
		 return true;

	 // Clear the track's cache entry, releasing it first if it is the current one
	 case 18:
		 if (audioService != null && playlist != null)
		 {
			 boolean changed = false;
			 // When the row is the service's current track, the service releases the track before
			 // the cache entry is cleared. Otherwise only the entry is cleared.
			 if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			 {
				 audioService.playerType = 1;
				 audioService.setPlayOnLoad(false);
				 audioService.resetPlayback();
				 if (audioCacheService != null)
				 {
					 audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
				 }
				 changed = true;
			 }
			 else if (audioCacheService != null)
			 {
				 audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
				 changed = true;
			 }
			 // The rows are redrawn so the cleared row shows its new cache state.
			 if (changed)
			 {
				 RecyclerView.Adapter adapter = recyclerView.getAdapter();
				 if (adapter != null)
				 {
					 adapter.notifyDataSetChanged();
					 return true;
				 }
			 }
		 }
		 return true;

	 // Delete the selected track from the cache
	 case 19:
		 if (playlist != null)
		 {
			 AudioItem track = playlist.getItem(itemId);
			 if (track != null)
			 {
				 // Deletes the cached file, directly through the bound service or through a DELETE
				 // intent that starts it.
				 if (audioCacheService != null)
				 {
					 audioCacheService.deleteItem(track.url);
					 return true;
				 }
				 Intent deleteIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				 deleteIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", track.url);
				 startService(deleteIntent);
				 return true;
			 }
		 }
		 return true;

	 default:
		 // Groups above 4 that are not handled here go to the superclass. Lower ones, such as a
		 // disabled 1 to 4, are used up.
		 if (groupId > 4)  return super.onContextItemSelected(item);
		 break;
	 }

	 return true;
 }

    @Override
    protected void onToolbarSwatchReady(int color, int index)
    {
     // A color of -1 leaves toolbarColor unchanged.
     if (color != -1)
     {
      toolbarColor = color;
     }
    }

    @Override
    protected boolean getHandleCustomWindowColor()  {  return false;  }

    @Override
    protected void setContentView()
    {
     setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()   {   return "Soundboard";   }

    /**
     * Returns the page title used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
     return getString(R.string.Audio591485_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
     // Names the parent activities from a string array resource.
     return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is only available with the material theme
     */
    @Override
    protected boolean isParentReachable()
    {
     // Parent navigation is offered only when the current theme is the material theme.
     return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()  {  return false;  }

    @Override
    protected boolean isToolbarEnabled()
    {
     return true;
    }
}
