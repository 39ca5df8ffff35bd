/*
 * Activity that shows a list of bundled sound tracks, plays them through a bound audio service,
 * and hands a chosen track to SetRingtoneService as ringtone, notification sound or alarm sound,
 * or shares a text about it. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved as a JSON file by Audio591504_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver applies; the receivers are registered in onStart and
 * removed in onStop. Setting a sound runs a permission chain, first system write-settings access
 * and then storage permission, with pendingRequestCode and pendingTrackIndex carrying the request
 * across dialogs and result callbacks. Track details are fetched by background tasks behind a
 * progress dialog and shown in a dialog that is refilled from saved fields after the activity is
 * recreated.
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
 * Soundboard screen: plays a playlist of tracks and lets the user set a
 * track as ringtone, notification sound or alarm sound, or share it.
 */
public class Audio591504 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener

{
    private static boolean           firstRun = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker andromoHelper =
			new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set by audioServiceConnection once the binding completes and cleared in onDestroy, so it is
	 * null for a while after creation; the methods below check it before each use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live
	 * ScrollView, onPrepareDialog scrolls back to it after layout, and showTrackInfo and
	 * refreshTrackInfo reset it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by buildTrackInfoString and read by onPrepareDialog, where
	 * a null or empty value hides that section of the dialog; all six are saved and restored with
	 * the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while track info dialog 2 is on screen; it is cleared by the dialog's OK and cancel
	 * handlers, and at creation it makes loadPlaylist ask for a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details are being fetched behind progress dialog 3; it is saved as a Parcelable,
	 * so after recreation onPrepareDialog starts the fetch again for the same item.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task for pendingTrackItem, kept so the progress dialog's cancel handler and
	 * onDestroy can cancel it.
	 */
	PlaylistLoadTask trackInfoTask;
	
	/**
	 * Compared by isNewHtml: a live stream whose URL equals this value is shown with empty
	 * metadata instead of being fetched again.
	 */
	volatile String lastBadHtml;

	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Playlist playlist;
	private AudioCacheApi pendingCallback;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultIconColor = -536870913;
	private int defaultTitleColor = -536870913;

	/**
	 * Whether the track resource arrays can be expanded by the playlist manager; when true the
	 * playlist goes through the manager (load, expand, save on stop, reload on restart), otherwise
	 * onCreate builds it directly from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateRecyclerAdapter or service connection that finds both a playlist
	 * and a service starts track 0, then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs just before a configuration-change
	 * destroy, and cleared in onPause; onDestroy and onUserLeaveHint check it so playback is not
	 * stopped by a configuration change.
	 */
	private boolean configChanging;
	
	/**
	 * Refresh action item from the options menu; it is null until onCreateOptionsMenu runs and
	 * whenever the refresh action is removed, which is why startRefreshAnimation may have to defer
	 * through progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set when the playlist
	 * is expandable and is saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshMenuItem is available.
	 */
	private boolean progressStartPending;
	
	private int toolbarColor;
	/**
	 * Theme value passed to AppText.getText for the fallback share text; -1 means not yet set, and
	 * onCreate then fills it from AppText.getAccentColor.
	 */
	int themeId = -1;

    // permission request waiting for a result
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as bindService is called; onStop unbinds based on serviceStarted and resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareActionEnabled controls the share item in the
	 * toolbar menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it from background
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause stops playback only while the rotation is unchanged,
	 * so turning the device does not stop the audio.
	 */
	private int initialRotation = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
	 * consumed by whichever of updateRecyclerAdapter or onServiceConnected first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Applies the playlist manager's results to this screen; registered in onStart and
	 * unregistered in onStop, so results that arrive while the screen is stopped are not seen
	 * here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (    "com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_LOADED"
							.equals(action))
			{
				// Keep the repeat and shuffle modes for the new playlist
				boolean needUpdate = false;
				// The new playlist is pushed to the service only when the service has no playlist
				// or is on this same one, so a playlist another screen is playing is not replaced.
				if (    audioService != null
					&&  (   audioService.getPlaylist() == null
						 || audioService.getPlaylist().isSamePlaylist(
								playlist)))
				{
					needUpdate = true;
				}

				// Modes are read before the playlist field is replaced, because getRepeatMode can
				// fall back to the current playlist's mode.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist =
						Audio591504_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					updateRecyclerAdapter();
					// A playlist loaded from file is saved again here; the expanded branch below
					// does not save, since expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if (    "com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
									.equals(action))
			{
				// Nothing usable was loaded from file, so the playlist is rebuilt from the bundled
				// resources; the answer then arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			}
			else if (    "com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action))
			{
				// Keep the repeat and shuffle modes for the new playlist
				// Update the service with the new playlist
				boolean needUpdate = false;
				if (    audioService != null
					&&	(	audioService.getPlaylist() == null
						|| 	audioService.getPlaylist().isSamePlaylist(
								playlist)))
				{
					needUpdate = true;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist =
						Audio591504_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					updateRecyclerAdapter();
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
				// Ends the refresh animation that expandPlaylist started; this happens even when
				// the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if (    "com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_SAVED"
									.equals(action))
			{
			}
			else if (    "com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.ERROR"
									.equals(action))
			{
	            // The status extra holds the name of a PlaylistStatus constant;
	            // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
	            // know.
	            String statusString = intent.getStringExtra(
	                    "com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	            	PlaylistStatus status = PlaylistStatus
	            			.valueOf(statusString);
	            	switch (status) {
	            		case ERROR_EXPANDING:
							// Only a failed expansion stops the refresh animation, because
							// expansion is the only request here that starts it.
							stopRefreshAnimation();
	            			break;
	            		case ERROR_LOADING:
	            			break;
	            		case ERROR_SAVING:
	            			break;
	            		default:
	            			break;
	            	} // End switch
	            }
			}
			
		}

	}
	
	/**
	 * Receives the result and error broadcasts of SetRingtoneService after applySystemSound has
	 * started it; registered in onStart and removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET"
					.equals(action))
			{
				
			}
			else if ("com.pelretia.andnewringtones.SetRingtoneService.ERROR"
					.equals(action))
			{

			}
		} // End onReceive()
		
	} // End SetRingtoneReceiver class

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	
	// Handler for messages from the Audio Service
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        
			// Broadcasts are ignored while the service is on another playlist, so this list's rows
			// and seek bar do not follow a foreign playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

	        // A state change redraws every row, so the adapter can show the new playback state on
	        // the affected track.
	        if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra(
    	             	"com.pelretia.andnewringtones.extra.STATE");
    	        int playerType = intent.getIntExtra(
    	            "com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);
    	        
    	        final RecyclerView.Adapter adapter =
    	            	recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	        else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED"
	        		.equals(action))
			{
	        	// The position extra defaults to 0; it is written to the seek bar and, formatted
	        	// by TimeFormatter, to the elapsed-time text.
	        	if (seekBar != null) {
	        		int curPos = intent.getIntExtra(
	        				"com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);

		        	final String timeString =
		        			TimeFormatter.format(curPos);
		        	
	        		seekBar.setProgress(curPos);
	        		setCurrentTimeText(
	        				timeString);
	        	}
	        }
	        else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
	        		.equals(action))
			{
	        }
	        else if ("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED"
	        		.equals(action))
			{
	        }
	        else if ("com.pelretia.andnewringtones.broadcast.ERROR"
	        		.equals(action))
			{
	        	// The error text replaces the track title and is kept in statusText, so
	        	// onSaveInstanceState stores it and onCreate shows it again after recreation.
	        	String message = intent.getStringExtra(
	        			"com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
	        	if (message != null) {
	        		setStatusText(message);
	        	}
	        }
	        
		} // End onReceive() method

	}
	
 
	/**
	 * With no metadata (null or the TrackMetadata.empty() instance, compared by identity) only the
	 * item title is used and the stream section is empty. Otherwise a non-empty song title goes
	 * under the item title after two line separators, so "Radio" with song "Song A" becomes
	 * "Radio", a blank line, then "Song A". The stream section is built as status, listeners,
	 * peak, maximum and bitrate, each on its own line with no separator after the bitrate. Artist,
	 * album and year are set to empty, so onPrepareDialog hides those sections.
	 */
	private void buildTrackInfoString(AudioItem audioItem,
			TrackMetadata metadata) {

		if (    metadata == null
			||  metadata == TrackMetadata.empty())
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		else {
			final String lineSeparator = System.getProperty(
					"line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title
						+ lineSeparator
						+ lineSeparator
						+ metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}

			if (metadata.streamStatus != 0) {
				trackInfoShoutcast = getString(
						R.string.metadata_status_online)
						+ lineSeparator;
			}
			else {
				trackInfoShoutcast = getString(
						R.string.metadata_status_offline)
						+ lineSeparator;
			}
			String listeners = getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners);
			trackInfoShoutcast +=
					listeners + lineSeparator;

			listeners = getString(
					R.string.metadata_peak_listeners,
					metadata.peakListeners);
			trackInfoShoutcast +=
					listeners + lineSeparator;

			listeners = getString(
					R.string.metadata_max_listeners,
					metadata.maxListeners);
			trackInfoShoutcast +=
					listeners + lineSeparator;

			listeners = getString(
					R.string.metadata_bitrate,
					metadata.bitrate);
			trackInfoShoutcast +=
					listeners;
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
		
	}
	
	/**
	 * Can be reached from background fetch callbacks, so the dialog work is posted to the
	 * main-thread handler. Clearing trackInfoTask and pendingTrackItem first means
	 * onSaveInstanceState stops saving the item, so a recreation does not start the fetch again.
	 * Inside the runnable, progress dialog 3 is removed before dialog 2 is shown so both never
	 * stay open together.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(3);
					buildTrackInfoString(audioItem,
							metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Drops the fetch state and the saved scroll offset without touching the dialogs.
	 */
	void refreshTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Builds the share text for one item. With a non-empty title, any non-empty album, artist and
	 * year follow in parentheses joined by ", ", and the URL is appended after a space when the
	 * item has one: title "Bell" with album "Hits" and artist "Band" and no year gives "Bell
	 * (Hits, Band)". With no title only the URL is used. The result is wrapped in the listening_to
	 * string, except that an empty text returns "" so callers can test its length and pick a
	 * fallback.
	 */
	private String describeItem(AudioItem item) {
		String trackText = "";
		
		// Build the text describing the item
		if (item != null) {
			String tempText = item.title;
			if (    tempText != null
				&&	tempText.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				
				if (    album != null
					&&	album.length() > 0)
				{
					hasAlbum = true;
				}
				
				if (    artist != null
					&&	artist.length() > 0)
				{
					hasArtist = true;
				}
				
				if (    year != null
					&&	year.length() > 0)
				{
					hasYear = true;
				}
				
				if (    hasAlbum
					||	hasArtist
					||	hasYear)
				{
					tempText = tempText + " (";
					if (hasAlbum) {
						tempText = tempText + album;
						if (hasArtist) {
							tempText = tempText + ", " + artist;
						}
						if (hasYear) {
							tempText = tempText + ", " + year;
						}
					}
					else {
						if (hasArtist) {
							tempText = tempText + artist;
							if (hasYear) {
								tempText = tempText + ", " + year;
							}
						}
						else {
							if (hasYear) {
								tempText = tempText + year;
							}
						}
					}
					tempText = tempText + ")";
				}

				if (item.hasUrl()) {
					if (tempText.length() > 0) {
						tempText = tempText + " ";
					}
					tempText = tempText + item.url;
				}
				
				trackText = tempText;
			}
			else {
				tempText = item.url;
				if (    tempText != null
					&&	tempText.length() > 0)
				{
					trackText = item.url;
				}
			}
		}
		
		String listeningTo = trackText.length() > 0 ? getString(
				R.string.listening_to,
				trackText) : "";
		
		return listeningTo;
	}

	/**
	 * The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later, after this call has returned. Without storage
	 * permission it either shows the rationale dialog or requests the permission at once, and the
	 * result goes to onRequestPermissionsResult under the same code. With the permission already
	 * granted the sound is applied right away and the pending state is cleared.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio591504.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:    // DialogInterface.BUTTON_NEGATIVE
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    applySystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
	}

	/**
	 * Shown when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles by checking access again and
	 * continuing with requestStorageAndSet; cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                request.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                                startActivityForResult(request,
                                    50);
                                break;
                            default:    // DialogInterface.BUTTON_NEGATIVE
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * One listener serves both buttons, so each caller switches on the button code it receives;
	 * dismissing with back runs cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its
	 * maximum-age extra; onCreate passes 0 or 24 * 60 * 60 * 1000 = 86,400,000, and onRestart
	 * passes 86,400,000. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent(
				"com.pelretia.andnewringtones.Audio591504.PlaylistManager.action.LOAD",
				null,
				Audio591504.this,
				Audio591504_PlaylistManager.class);
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
				"Audio591504_playlist.json");
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(i);
	}
	
	/**
	 * Publishes a playlist built with this screen's id and current modes but without track
	 * resources as the manager's current playlist, then sends the resource array ids so the
	 * manager builds the tracks, saving them to the JSON file afterwards. The refresh animation
	 * started here is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.pelretia.andnewringtones.Audio591504.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio591504_PlaylistManager.class);
		
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.id = "Audio591504/playlist_1023694_893159_591504";
		exp.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		exp.shuffleMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		exp.ownerClassName = getClass().getName();

		Playlist expanded = exp.build();

		Audio591504_PlaylistManager
			.setCurrentPlaylist(expanded);
		
		i.putExtra(
				"com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio591504_track_files);
		i.putExtra(
				"com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio591504_track_titles);
		i.putExtra(
				"com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio591504_track_descriptions);
		i.putExtra(
				"com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio591504_track_types);
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
				"Audio591504_playlist.json");
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(i);
		
		startRefreshAnimation();
	}
	
	/**
	 * The intent carries only the filename, so the playlist to save is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent i = new Intent(
				"com.pelretia.andnewringtones.Audio591504.PlaylistManager.action.SAVE",
				null,
				Audio591504.this,
				Audio591504_PlaylistManager.class);
		i.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
				"Audio591504_playlist.json");
		Audio591504_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Hands the new playlist to the audio service, keeping the current track
	private void syncPlaylist(Playlist newPlaylist) {
		if (    audioService != null
			&&	newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// The position is moved only when the service's playlist differs in content from
				// this screen's; a service on a different playlist makes the method return without
				// handing anything over.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when the new list has the service's current item
					// there; otherwise the item is searched by identity and then by URL. Example:
					// the service plays "b.mp3" at index 3 and the new list holds it at 5, so
					// getItem(3) does not match, the search yields 5 and that becomes the current
					// index; a -1 result leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (    index == -1
						||	!AudioItem.areSame(
								newPlaylist.getItem(index),
								audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list shows the same playing,
				// paused or stopped state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * The first call creates the adapter with this activity as its listeners and the row layout;
	 * later calls only swap the playlist. The scroll position saved by saveListIndex is restored
	 * next. A pending auto-play track, or track 0 when refreshPending is set, starts only if the
	 * service is stopped, or paused on a different playlist, so a paused track of this same list
	 * is left to resume; the request is consumed either way.
	 */
	void updateRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio591504));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (    playlist != null
			&&  audioService != null)
		{
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(
					audioService.getPlaylist());
				if (    audioService.isStopped()
					||	(	audioService.isPaused()
							&&	!isSameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else {
				if (refreshPending) {
					boolean isSameList = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (    audioService.isStopped()
						||	(	audioService.isPaused()
							&&	!isSameList))
					{
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}
	
	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, with OFF as the
	 * default name; valueOf throws IllegalArgumentException on an unknown stored name. The
	 * fallback to the playlist, then the service, then OFF applies only when no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
      	SharedPreferences settings = getSharedPreferences(
    			"com.pelretia.andnewringtones.SoundBoardActivity", MODE_PRIVATE);

      	Playlist.RepeatMode repeatMode = null;
      	if (settings != null) {
    		repeatMode = Playlist.RepeatMode.valueOf(
    				settings.getString(
    				"REPEAT_MODE",
    				Playlist.RepeatMode.OFF.name()));
      	}

      	if (repeatMode == null) {
      		if (playlist != null) {
      			return playlist.repeatMode;
      		}
      		if (audioService != null) {
      			return audioService.getRepeatMode();
      		}
      		repeatMode = Playlist.RepeatMode.OFF;
  		}
  	
  		return repeatMode;
	}
	
	/**
	 * Yields the SEQUENTIAL value assigned on its first line; it seeds the shuffle mode of new
	 * playlists and expanders.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
  	
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      	if (shuffleMode == null) {
      		if (playlist != null) {
      			return playlist.shuffleMode;
      		}
      		if (audioService != null) {
      			return audioService.getShuffleMode();
      		}
      		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      	}
  	
      	return shuffleMode;

	}

	/**
	 * Applies the mode to the service and the local playlist, then persists it under the key
	 * getRepeatMode reads, so it carries over to later playlists and launches. One Toast is
	 * reused, so quick repeated taps replace its text instead of queueing messages; a null or
	 * empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences(
				"com.pelretia.andnewringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (    message != null
			&&	message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * When the menu is not built yet, the request is remembered in progressStartPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}
	
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(final String url) {
		boolean isNew = (	url != null
					&&	!url.equals(
								lastBadHtml));
		return isNew;
	}

	/**
	 * Maps the stored name through the cache service's getLocalPath before checking the file; it
	 * is false while the cache service is not bound or the name is null or empty.
	 */
	private boolean isLocalFileExisting(String url) {
		return audioCacheService != null
				&& url != null
				&& url.length() > 0
				&& new File(audioCacheService.getLocalPath(url)).exists();
	}

	/**
	 * True when the service's playlist is this screen's playlist according to isSamePlaylist,
	 * whether or not audio is currently playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for a ringtone, that the device has
	 * telephony; each failure shows a long toast and stops. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the sound type, and reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void applySystemSound(final int trackIndex,
            final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			// Set the track as the ringtone
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(
							trackIndex);
				}
				if (item != null) {
					if (    item.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					
					if (	!hasTelephony()
						&&	ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					
					
					Intent setRingtone = new Intent(Audio591504.this,
							SetRingtoneService.class);
					setRingtone.putExtra(
							"com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM",
							item);
					setRingtone.putExtra(
							"com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtone.putExtra(
							"com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtone);
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(
									ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM :
				typeName = getString(
						R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				typeName = getString(
						R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE :
				typeName = getString(
						R.string.ringtone);
				break;
			default :
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id is the track position; onContextItemSelected decodes both. The ringtone entry is
     * left out on devices without telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	
		if (	playlist != null
			&&	playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(
					position);
			if (item != null) {
				menu.setHeaderTitle(
						item.title);
			}
			else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
		
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio591504_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request code 50 comes back from the write-settings screen; the outcome is taken from
     * canWriteSettings rather than resultCode, and the chain continues only while a pending
     * request is still held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    
    	if (requestCode == 50) {
            if (canWriteSettings()) {
                if (    pendingRequestCode != -1
                        &&  pendingTrackIndex != -1)
                {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
    	}
    	
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Play pushes the current playlist to the service and starts the current index, or 0 without a
	 * playlist. Previous and next go through the service while it is on this playlist; otherwise
	 * they only move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		
   		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent playIntent = new Intent(
				       	audioService.getPlayAction(), null, this,
				       	audioService.getClass());
				playIntent.putExtra(
				    "com.pelretia.andnewringtones.extra.TRACK_INDEX",
				    (playlist != null)
				    	? playlist.getCurrentIndex() : 0);
				playIntent.putExtra(
				    "com.pelretia.andnewringtones.extra.PLAYER_TYPE",
				    1);
				startService(playIntent);
		
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} // End of if block for onClick() of the play button
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
				       	audioService.getPauseAction(), null, this,
				       	audioService.getClass());
				startService(pauseIntent);
			}
		} // End of else block for onClick() of pause button
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
				       	audioService.getStopAction(), null, this,
				       	audioService.getClass());
				startService(stopIntent);
			}
		} // End of else block for onClick() of stop button
		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} // End of else block for onClick() of previous button
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
					this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		} // End of else block for onClick() of next button
		
		else if (id == R.id.indicator_shuffle) {
			String message = null;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances the repeat mode in a cycle, OFF to ONE_TRACK to ALL_TRACKS and
			// back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF :
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
			
		}
		
	} // End onClick() method
	
	/**
	 * The playlist cursor moves even when no item is found; nothing is started when the adapter
	 * has no item at the position or the service is not yet bound. setPlayOnLoad(false) is set
	 * before the play intent is sent, and if no binding exists yet the same intent is used to
	 * bind, with serviceStarted set so onStop releases that binding.
	 */
	private void playTrack(int position) {
      	if (playlist != null) {
      		playlist.setCurrentIndex(position);
      	}
      	
		PlaylistAdapter adapter = (PlaylistAdapter)
			recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem =
				adapter.getItem(position);
		}

		if (    selectedItem != null
			&&	audioService != null)
		{ 
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setPlayOnLoad(false);
			
			Intent playIntent = new Intent(
			       	audioService.getPlayAction(), null, this,
			       	audioService.getClass());
			playIntent.putExtra(
			    "com.pelretia.andnewringtones.extra.TRACK_INDEX",
			    position);
			
			startService(playIntent);
			
			trackTitleView = null;
			
			// Bind to the audio Service
	        if (!serviceBound) {
	            serviceStarted = true;
	            bindService(playIntent, audioServiceConnection,
	            	Context.BIND_AUTO_CREATE);
	        }
		}
	}

    /**
     * Item id -1 is not a track position, so such items go to the superclass. Groups 1 to 3 go
     * straight to the storage step when write-settings access is held, otherwise through the
     * write-settings dialog whose result chains into the storage step. Handled groups return true
     * even when a guard inside stops early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
        	PendingIntent resultIntent;
        	AudioItem selectedItem;
			
			switch (item.getGroupId()) {
			case 1 :
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, id);
					}
					else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2 :
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, id);
					}
					else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3 :
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, id);
					}
					else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4 :
				if (shareEnabled) {
					Intent sendIntent = null;
					Playlist lastPlaylist = playlist;
					if (lastPlaylist != null) {
						String trackText = null;
						final AudioItem audioItem =
								lastPlaylist.getItem(id);
						if (audioItem != null) {
							trackText = describeItem(audioItem);
							// describeItem returns "" for an item with neither title nor URL, so
							// the share falls back to the listening_to string filled with the app
							// text.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
										AppText
										.getText(
												this,
												themeId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);

						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				} // End else if block for share
				break;
			// Builds a PendingIntent for the audio service's play action, carrying the track,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist, and gives it to the cache download as the autoplay intent. Fresh
			// IdGenerator request codes keep these PendingIntents apart, since PendingIntents
			// differing only in extras would otherwise be treated as the same one.
			case 11 :   // Play for offline
				
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				// Items that cannot be cached and live streams are not downloaded.
				if (    !selectedItem.isCacheable()
					||	selectedItem.type.isLiveStream())
				{
					break;
				}
				
				int requestCode = IdGenerator
						.nextId();

				final AudioItem audioItem = selectedItem;
				final Playlist listOfItems = playlist;

				final String itemTitle = audioItem.title;
				final Intent selectedIntent =
						new Intent(
								"com.pelretia.andnewringtones.audio.action.PLAY",
								null,
								this,
								AudioService.class);

				selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.TRACK_INDEX",
						id);
				selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.PLAYER_TYPE",
						1);

				if (listOfItems != null) {
					selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.PLAYLIST_ID",
						listOfItems.id);
				}

				selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX",
						Audio591504_PlaylistManager
								.getActionPrefix());
				
				if (    itemTitle != null
					&&	!itemTitle.isEmpty())
				{
					selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.TITLE", itemTitle);
				}
				
				// Also add an Intent for refreshing the playlist
				Intent loadIntent = Audio591504_PlaylistManager
						.createLoadIntent(
								this, "Audio591504_playlist.json");
				selectedIntent.putExtra(
						"com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this,
						IdGenerator
							.nextId(),
						loadIntent,
						0));
				
				resultIntent = PendingIntent.getService(this, requestCode, 
				      	selectedIntent, 0);

				if (resultIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(
							audioItem.url, false, true, 
							resultIntent);
					}
					else {
	            		// Without a bound cache service the same download is requested by intent,
	            		// passing the autoplay PendingIntent as an extra.
	            		Intent createIntent = new Intent(
	            		    "com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",
	            		    null,
	            		    getApplicationContext(),
	            		    AudioCacheService.class);
	            		createIntent.putExtra(
	            			    "com.pelretia.andnewringtones.extra.FROM_URI", 
	            			    audioItem.url);
	            		createIntent.putExtra(
	            			    "com.pelretia.andnewringtones.extra.AUTOPLAY",
	            			    true);
	            		
	            		createIntent.putExtra(
	            			"com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT",
	            			resultIntent);
	            		
	            		startService(createIntent);
					}
					
				}
				else {
					Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					return true;
				}

				getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
				break;

			case 12 :   // Select for offline

				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				if (    !selectedItem.isCacheable()
					||	selectedItem.type.isLiveStream())
				{
					break;
				}
				
				// Downloads for later offline play without starting playback, by direct call when
				// the cache service is bound and by intent otherwise.
				if (audioCacheService != null) {
					audioCacheService.download(
							selectedItem.url);
				}
				else {
					Intent createIntent = new Intent(
							"com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					createIntent.putExtra(
						"com.pelretia.andnewringtones.extra.FROM_URI",
						selectedItem.url);
					createIntent.putExtra(
						"com.pelretia.andnewringtones.extra.AUTOPLAY", false);
					startService(createIntent);
				}

				break;

			case 13 :   // Cancel offline
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (    playlist == null
					||	audioCacheService == null)
				{
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				
				audioCacheService.cancelDownload(
						selectedItem.url);
				
				break;

			case 14 :   // Play
			case 15 :
				playTrack(id);
				getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
				break;

			case 16 :   // Pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				if (		(audioService != null)
						&&	(playlist != null)
						&&	(playlist.isSamePlaylist(audioService.getPlaylist()))
						&& 	(playlist.isCurrentIndex(id)))
				{
					audioService.playerType = 1;
					audioService.setPlayOnLoad(false);

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17 :   // Stop
				if (		(audioService != null)
						&&	(playlist != null)
						&&	(playlist.isSamePlaylist(audioService.getPlaylist()))
						&& 	(playlist.isCurrentIndex(id)))
				{
					audioService.playerType = 1;
					audioService.setPlayOnLoad(false);

					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
					       	audioService.getClass());

					startService(stopIntent);
				}
				break;

			case 18 :   // Select or deselect for offline play
				if (		(audioService != null)
					&&		(playlist != null))
				{
					boolean updateList = false;

					// When the chosen track is the one being played, playback is reset as well as
					// its cached progress; for other tracks only the progress is set back to 0,
					// and only while the cache service is bound.
					if (    playlist.isSamePlaylist(audioService.getPlaylist())
						&&	playlist.isCurrentIndex(id))
					{
						// we're playing this track, so treat it like 
						// an edit to current track
						audioService.playerType = 1;
						audioService.setPlayOnLoad(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
								playlist.urlAt(id), 0);
						}
						updateList = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.urlAt(id), 0);
						updateList = true;
					}
					
					if (updateList) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19 :   // Delete for offline
				if (    playlist == null)
				{
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				
				// Deletes the cached copy, directly when the cache service is bound and by a
				// DELETE intent otherwise.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(selectedItem.url);
				}
				else {
					Intent deleteIntent = new Intent(
							"com.pelretia.andnewringtones.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
						"com.pelretia.andnewringtones.extra.FROM_URI",
						selectedItem.url);
					startService(deleteIntent);
				}
				break;

			case (6) : {   // Track info
				if (playlist != null) {
					selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			
			default :
				return super.onContextItemSelected(item);
			}

	        return true;
        }

        return super.onContextItemSelected(item);
        
    } // End onContextItemSelected() method

 	/**
 	 * Restores the track info and menu state from the bundle, reads the auto-play request, then
 	 * obtains the playlist. If the manager is idle, an expandable playlist is loaded from file and
 	 * the list fills on the manager's broadcast, while a fixed one is built from the resource
 	 * arrays and shown at once. If the manager is still working, the screen waits for its
 	 * broadcast and restarts the refresh animation when an expansion is running.
 	 */
 	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the title for this activity
		setToolbarTitle(R.string.Audio591504_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppText.getAccentColor(this);
		}
		
		boolean waitForMetadata = false;
		
		if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean(
    			"ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString(
    				"LastBad7Html");
    		pendingTrackItem =
    			savedInstanceState.getParcelable(
    				"GettingTrackInfo");
    		// A saved pending item means a track info fetch was interrupted; like an open info
    		// dialog, it makes the playlist load below ask for a maximum age of 0.
    		if (pendingTrackItem != null) waitForMetadata = true;
    		trackInfoTitle = savedInstanceState.getString(
    			"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt(
    				"TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString(
					"StatusText");
    		if (statusText != null) {
    			setStatusText(statusText);
    		}
    		progressStartPending = savedInstanceState.getBoolean(
    				"StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean(
    				"NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean(
    				"PlaylistIsExpandable");
		}
		
		// Read the auto-play request from the launching intent
		Intent intent = getIntent();
		if (intent != null) {
			
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification", false);
		}
		
		refreshPending = false;
		
		if (!Audio591504_PlaylistManager
				.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio591504_track_types,
				R.array.Audio591504_track_files);
			if (playlistExpandable) {
				// Draw the options menu with the refresh option
				// in the action bar
				needRefreshAction = true;
				// Attempt to load the last saved playlist
				loadPlaylist((	showingTrackInfo
							||	waitForMetadata)
							? 0 : (24L * 60L * 60L * 1000L));
			}
			else {
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.id =
						"Audio591504/playlist_1023694_893159_591504";
				Playlist.PlaylistExpander tracks = exp.withResources(this,
						R.array.Audio591504_track_files,
						R.array.Audio591504_track_titles,
						R.array.Audio591504_track_descriptions,
						R.array.Audio591504_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				
				updateRecyclerAdapter();
			}
		}
		else {
			// After recreation these flags come from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio591504_track_types,
						R.array.Audio591504_track_files);
				// Draw the options menu with the refresh option
				// in the action bar if the playlist is expandable
				needRefreshAction = playlistExpandable;
			}
			// The playlist service is still running, wait
			// for the result.
			if (Audio591504_PlaylistManager
					.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Volume controls adjust the music stream on this screen
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Load the banner ad
		AdManager.showAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is the reference that onPause compares against.
		final Display display = ((WindowManager) getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
 
 	/**
 	 * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
 	 * details are fetched. For 2 the inflated layout is kept in trackInfoView so onPrepareDialog
 	 * and onSaveInstanceState can reach its views; OK and cancel both clear showingTrackInfo.
 	 * Cancelling 3 stops the fetch and removes the dialog, so the next showDialog(3) creates a new
 	 * one; it does nothing when no task is running.
 	 */
 	@Override
 	protected Dialog onCreateDialog(int id) {
 		Dialog dialog = null;
 		switch (id) {
 			case (2) :   // track info
 				// Build a custom layout for this dialog
 				LayoutInflater factory = LayoutInflater
 						.from(this);
 				trackInfoView = factory.inflate(
 					R.layout.audio_track_info, null);
 				
 				dialog = new AlertDialog.Builder(this)
 					.setTitle(R.string.track_info_dialog_title)
 					.setView(trackInfoView)
 	       			.setPositiveButton(    android.R.string.ok,
		    				new DialogInterface.OnClickListener()
		           	   		{
					    		@Override
					    		public void onClick(			    	                
				    				DialogInterface dialog,
				    				int whichButton)
					    		{
									showingTrackInfo = false;
				    			}
				    		}).            	    	
				    		setOnCancelListener(new DialogInterface
            	    	.OnCancelListener() 
            	    	{
               	   			@Override
               	   			public void onCancel(DialogInterface dialog)
               	   			{
               	   				showingTrackInfo = false;
               	   			}
               		
               	   		}).
               		create();
				break;
			case (3) :   // getting track info
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(
						R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;

 		}
 		
 		if (dialog == null) {
 			dialog = super.onCreateDialog(id);
 		}
 		
 		return dialog;
 	}
 	
    /**
     * The share item is shown as a toolbar action with its icon, or removed when sharing is off.
     * The refresh item is kept in refreshMenuItem when needed, and a refresh animation requested
     * before the menu existed is started here; otherwise the item is removed and the reference
     * cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.soundboard_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(
					R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(
					R.id.refresh);
			// Build progress indicator
			if (progressStartPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
				menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the ad for the delayed view
        AdManager.showAd(
        		this, (LinearLayout) findViewById(
        				R.id.contentAdLayout));
	}
	
	/**
	 * Playback is stopped on a real destroy but left running during a configuration change, which
	 * onRetainCustomNonConfigurationInstance has flagged by this point; a running fetch task is
	 * cancelled.
	 */
	@Override
	protected void onDestroy()
	{
		if (	audioService != null
			&&	!configChanging
			&&	audioService.isPlaying())
		{
			// Stop the audio completely
			Intent stopIntent = new Intent(
				audioService.getStopAction(),
				null, this, audioService.getClass());
			startService(stopIntent);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The view is looked up once and cached; the reference is kept until the activity goes away.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
				findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * goto_current_track only shows a toast. Refresh saves the list position first so
	 * updateRecyclerAdapter can restore it after the expansion. The repeat options act only while
	 * a playlist exists and pass a null message, so no toast appears.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String message = null;
	   	Playlist lastPlaylist = playlist;
		
      	switch (item.getItemId()) {
      	case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
           	handled = true;
      		break;
      	case R.id.refresh:
      		// Start the playlist data expansion service
      		// Show the progress indicator

      		saveListIndex();
      		
      		// Expand the playlist from the bundled resources
      		expandPlaylist();
      		getAnalyticsEventName();
			getActivityTitleForAnalytics();
      		handled = true;
      	break;
      		
      	case R.id.repeat_mode_off:
      		if (lastPlaylist != null) {
             	Playlist.RepeatMode repeatMode = null;
	      		repeatMode = Playlist.RepeatMode.OFF;
	      		setRepeatMode(repeatMode, message);
              	handled = true;
      		}
      		break;
      		
      	case R.id.repeat_mode_single:
      		if (lastPlaylist != null) {
             	Playlist.RepeatMode repeatMode = null;
	      		repeatMode = Playlist.RepeatMode.ONE_TRACK;
	      		setRepeatMode(repeatMode, message);
              	handled = true;
      		}
          	break;
      	case R.id.repeat_mode_all:
      		if (lastPlaylist != null) {
             	Playlist.RepeatMode repeatMode = null;
	      		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	      		setRepeatMode(repeatMode, message);
              	handled = true;
      		}
      		break;
      	case R.id.shuffle_mode_on:
      		break;
      	case R.id.shuffle_mode_off:
      		break;
      	case R.id.stop:
      		// Stop audio service via Intent
      		if (audioService != null) {
      			Intent serviceIntent = new Intent(
      					audioService.getStopAction(),
      					null, this,
      					audioService.getClass());
      			startService(serviceIntent);
          	}
		   	handled = true;
      		break;
      	case R.id.share:
			// While the service is active the share text is its now-playing text, unless that
			// equals the no_track string, followed by the current item's URL; otherwise the
			// playlist's current item is described; with nothing found the app text is used.
			String trackText = "";
		   	Playlist currentPlaylist = playlist;
			if (	audioService != null
				&&	audioService.isActive())
			{
				String nowPlayingText = "";
				
      			nowPlayingText = audioService.getNowPlayingText();
      			if (    nowPlayingText != null
      				&&	nowPlayingText.length() > 0
      				&&	!nowPlayingText.equals(
      						getString(R.string.no_track)))
      			{
      				trackText = getString(
      					R.string.listening_to, nowPlayingText);
      			}
      			
      			final AudioItem currentItem = audioService.getCurrentItem();
      			if (  currentItem != null
      				&&	currentItem.hasUrl())
      			{
      				if (trackText.length() > 0) {
      					trackText = trackText + " ";
      				}
      				trackText = trackText + currentItem.url;
      			}
      		}
      		else if (	currentPlaylist != null 
      				&&	currentPlaylist.getCurrentIndex() != -1) 
      		{
      			trackText = describeItem(currentPlaylist.getCurrentItem());
      		}
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to,
						AppText
						.getText(
								this,
								themeId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);

			startActivity(sendIntent);
			handled = true;
			break;
      	default:
      		break;
      	}
	
	    // Return true if handled, else call super
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install time, so no runtime check
	 * is made.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
	/**
	 * Playback is stopped only when the display rotation still equals the one at creation, so
	 * leaving the screen stops the audio while rotating the device does not. The list position is
	 * saved for the next updateRecyclerAdapter.
	 */
	@Override
    protected void onPause() {
        super.onPause();

		if (	audioService != null
			&& 	audioService.isPlaying())
		{
            final Display display = ((WindowManager) getSystemService(
                            WINDOW_SERVICE))
                    .getDefaultDisplay();

            if (display != null) {
                int displayRotation = display.getRotation();
                if (initialRotation == displayRotation) {
                    // Stop the audio completely
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
		}

        saveListIndex();

		configChanging = false;
		
    }

	/**
	 * Runs each time a managed dialog is shown, including after recreation. For 2 it fills each
	 * section and hides its heading, divider and text when the value is null or empty; the scroll
	 * offset is restored in a posted runnable because the ScrollView has no content height until
	 * layout, and only when a description is shown. For 3 it starts the matching fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
						trackInfoView.findViewById(
								R.id.title_text);
				if (titleText != null) {
					if (    trackInfoTitle != null
						&&	trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(
							getString(
								R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artist =
						trackInfoView.findViewById(
						R.id.artist_text);
				if (    trackInfoArtist != null
					&&	trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				TextView album =
						trackInfoView.findViewById(
						R.id.album_text);
				if (    trackInfoAlbum != null
					&&	trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				TextView year =
						trackInfoView.findViewById(
						R.id.year_text);
				if (    trackInfoYear != null
					&&	trackInfoYear.length() > 0)
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcast =
						trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (    trackInfoShoutcast != null
					&&	trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				TextView description =
						trackInfoView.findViewById(
						R.id.description_text);
				
				if (    trackInfoDescription != null
					&&	trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
    					final ScrollView scrollView =
    							trackInfoView.findViewById(R.id.scrollview);
    			  		if (scrollView != null) {
    			  			scrollView.post(new Runnable() {
    			  				@Override
    			  				public void run() {
    			  					scrollView.scrollTo(0, trackInfoScrollY);
    			  				}
    			  			});
    			  		}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams are fetched with ItemPicker unless their URL equals
					// lastBadHtml, in which case empty metadata is shown at once.
					if (isNewHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						Audio591504PickerListener listener =
								new Audio591504PickerListener(this, audioItem);
						ItemPicker streamInfoTask = new ItemPicker(listener);
		    			trackInfoTask = streamInfoTask;
		    			streamInfoTask.execute(new String[]{audioItem.url});
	    	    	}
	    	    	else {
	    	    		showTrackInfo(audioItem, TrackMetadata.empty());
	    	    	}
				}
				else {
					// Asset tracks are read from the bundled file,
					// other tracks from their URL
					pendingTrackItem = audioItem;
					Audio591504InfoCallback listener =
							new Audio591504InfoCallback(this, audioItem);
					// Asset files are opened from the app assets, prefixed with the playlist
					// folder when it is set: folder "sounds" and URL "bell.mp3" give
					// "sounds/bell.mp3".
					if (audioItem.isAsset()) {
						// Local file, use the load track info task
						TrackInfoTask streamInfoTask =
								new TrackInfoTask(listener);
						trackInfoTask = streamInfoTask;
		    			try {
		    				String filename = audioItem.url;
		    				final String folder = playlist != null ? playlist.folder : null;
		    				if (    folder != null
		    					&&	!"".equals(folder))
		    				{
		    					filename = folder + "/" + filename;
		    				}
							AssetFileDescriptor afd = getAssets().openFd(
		    						filename);
							streamInfoTask.execute(new AssetFileDescriptor[]{afd});
		    			}
		    			catch (IOException e) {
		    				// Unable to read from assets
		    	    	    e.printStackTrace();
		    				// When the asset cannot be opened the fetch state is cleared and a
		    				// task posted to the handler shows the info without the file's
		    				// details.
		    				trackInfoTask = null;
							pendingTrackItem = null;
		    		    	
							if (handler != null) {
								handler.post(new Audio591504ShowTrackInfoTask(this, audioItem));
							}
		    			}
					}
					else {
						// Remote stream, use the remote stream info task
						StreamInfoTask streamInfoTask =
							new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(
								new String[]{audioItem.url});
					}
				}
			}
			else {
				// With no pending item, for example when the dialog comes back without a saved
				// item, an error toast is posted instead.
				if (handler != null) {
					handler.post(new Audio591504ErrorToast(this));
				}
			}
		}
		
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode each time the menu is shown;
	 * OFF is the default choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(
				R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode =
						getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF :
						optionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						optionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						optionId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				menuItem = subMenu.findItem(
						optionId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Codes 1 to 3 come from requestStorageAndSet; the result carries only the code, so the track
     * comes from pendingTrackIndex. A denied permission does nothing more, and the pending request
     * is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
											int[] grantResults) {
	
    	switch (requestCode) {
    		case 1:
    			if (grantResults.length > 0
    				&&	grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				applySystemSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
            case 2:
				if (grantResults.length > 0
						&&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    applySystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            case 3:
				if (grantResults.length > 0
						&&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    applySystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
    	}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	
	}


	/**
	 * For an expandable playlist the manager's stored status decides what happens: EXPANDED
	 * expands again so the result is saved, SAVED loads the file with a 24-hour maximum age
	 * (86,400,000 ms), and other states change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			final PlaylistStatus status = Audio591504_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// playlist is expanded from the bundled resources, but
				// not saved; expand it again and save the result
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED){
				// playlist is saved, but isn't loaded;
				// load the playlist now
				long expirationHours = 24;
				loadPlaylist(expirationHours * 60L * 60L * 1000L);
			}
		}	
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(
				savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Called just before a configuration-change destroy, which lets onDestroy and onUserLeaveHint
	 * tell that case apart.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read from the
     * live view and stored only while the info dialog is showing; otherwise onCreate's default of
     * 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(
 			outState);
 		
 		if (pendingTrackItem != null) {
 		    outState.putParcelable(
 			    "GettingTrackInfo", pendingTrackItem);
 		}
 		
 		outState.putString(
 			"LastBad7Html", lastBadHtml);
 		outState.putBoolean(
 			"ShowingTrackInfo",
 			showingTrackInfo);
 		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
 		}
 	    outState.putString(
 			"TrackInfoTitle", trackInfoTitle);
 	    outState.putString(
 	    		"TrackInfoAlbum", trackInfoAlbum);
 	    outState.putString(
 	    		"TrackInfoArtist", trackInfoArtist);
 	    outState.putString(
 	    		"TrackInfoYear", trackInfoYear);
 	    outState.putString(
 	    		"TrackInfoShoutcast", trackInfoShoutcast);
 	    outState.putString(
 	    		"TrackInfoDescription", trackInfoDescription);
 	    outState.putBoolean(
 	    		"StartProgressWhenActionReady",
 	    		progressStartPending);
 	    outState.putBoolean(
 	    		"NeedRefreshAction", needRefreshAction);
 	    outState.putBoolean(
 	    		"PlaylistIsExpandable", playlistExpandable);
 	    outState.putString(
 	    		"StatusText", statusText);
 	}

	/**
	 * Binds to SoundboardService once per start unless a binding already exists, then registers
	 * the three local receivers. Each receiver is created only when its field is null, and onStop
	 * sets the fields back to null, so a receiver is not registered twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
        // Bind to the audio Service
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            // Bind to Service
            Intent playerIntent = new Intent(
           		"com.pelretia.andnewringtones.soundboard.action.START",
 			    null,
 			    Audio591504.this,
 			    SoundboardService.class);
            playerIntent.putExtra(
    			"com.pelretia.andnewringtones.extra.PLAYER_TYPE",
    	    		1);
            bindService(
           		playerIntent,
           		audioServiceConnection,
           		Context.BIND_AUTO_CREATE);
        }
		
		if (audioServiceReceiver == null) {
			// Setup the broadcast receiver for Audio Service messages

			IntentFilter audioServiceFilter = new IntentFilter(
					"com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
					"com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
					"com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
					"com.pelretia.andnewringtones.broadcast.ERROR");

			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Register the AudioServiceReceiver to receive messages
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.pelretia.andnewringtones.SetRingtoneService.ERROR");

			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Register the SetRingtoneReceiver to receive messages
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.pelretia.andnewringtones.Audio591504.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Register the PlaylistManagerReceiver to receive messages
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver, playlistFilter);
			}
		}
	}
 	
 	/**
 	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync task,
 	 * releases the service binding, unregisters the receivers and clears the cached views and the
 	 * refresh animation.
 	 */
 	@Override
 	protected void onStop()
 	{
 		super.onStop();
 		
 		if (playlistExpandable) {
	 		// Save the playlist to local storage
			if (!Audio591504_PlaylistManager
					.isBusy(this))
			{
				savePlaylist();
			}
 		}
 		
 		if (cacheSyncTask != null) {
 			cacheSyncTask.cancel(true);
 			cacheSyncTask = null;
 		}
 		
        // serviceStarted is set when bindService is called, so it decides whether there is a
        // binding to release here.
        if (serviceStarted)
        {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
        	serviceBound = false;
            serviceStarted = false;
        }

 		if (audioServiceReceiver != null) {
 			broadcastManager.unregisterReceiver(
 					audioServiceReceiver);
 			audioServiceReceiver = null;
		}

 		if (setRingtoneReceiver != null) {
 			broadcastManager.unregisterReceiver(
 					setRingtoneReceiver);
 			setRingtoneReceiver = null;
 		}

 		if (playlistManagerReceiver != null) {
 			broadcastManager.unregisterReceiver(
 					playlistManagerReceiver);
 			playlistManagerReceiver = null;
 		}

 		trackTitleView = null;
 		seekBar = null;
 		
 		stopRefreshAnimation();
 	}
 	
 	/**
 	 * The text is kept in statusText, so onSaveInstanceState stores it even when the title view
 	 * cannot be found.
 	 */
 	private void setStatusText(String text) {
 		this.statusText = text;
 		if (trackTitleView == null) {
			trackTitleView =
				findViewById(R.id.track_title);
		}
 		if (trackTitleView != null) {
 			trackTitleView.setText(text);
 		}
 	}

	@Override
	protected void onToolbarSwatchReady(int iconColor, int titleColor) {
		// An icon color of -1 leaves toolbarColor unchanged.
		if (iconColor != -1) {
			toolbarColor = iconColor;
		}
	}
	
	/**
	 * Leaving the screen by user action, such as pressing home, stops playback, except during a
	 * configuration change.
	 */
	@Override
 	protected void onUserLeaveHint()
 	{
		if (	audioService != null
			&&	!configChanging
			&& 	audioService.isPlaying())
		{
			// Stop the audio completely
			Intent stopIntent = new Intent(
				audioService.getStopAction(),
				null, this, audioService.getClass());
			startService(stopIntent);
		}
 	}
 	
	/**
	 * A missing TelephonyManager is treated as telephony present; a phone type of PHONE_TYPE_NONE,
	 * as on devices without a cellular radio, returns false.
	 */
	private boolean hasTelephony() {  
		TelephonyManager tm = (TelephonyManager)   
				getSystemService(Context.TELEPHONY_SERVICE);  
		if (tm == null) {  
			return true;  
		}
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);  
	}
	   
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row under "listIndex"; NO_POSITION, returned when no row is
	 * fully visible, is stored as 0. updateRecyclerAdapter scrolls back to it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == (RecyclerView.NO_POSITION)) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(
					MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit(); 
				if (editor != null) {
		            // Remember the list position
		            editor.putInt("listIndex", index);
		
		            // Commit the edits!
		            editor.commit();
				}
			}			
		}
	}

	// Toggles the visibility of the elapsed time text on each run
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles until setCurrentTimeText has looked up the time view; the visibility
			// is applied first and the flag flipped afterwards for the next run.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Updates the seek bar and the elapsed time, and runs again one second
     * later while the audio service is playing.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
	            int seekPos = 0;
	            if (seekBar != null) {
	            	seekPos = audioService
	            			.getPosition();
	   	            // A position of -1 is written to the seek bar as is, with "0:00" as the time
	   	            // text.
	   	            if (seekPos != -1) {
	   	            	seekBar.setProgress(
	   	            		seekPos);
	   	            	setCurrentTimeText(
	   	            			TimeFormatter.format(seekPos));
	   	            }
	   	            else {
	   	            	seekBar.setProgress(
	   	            			seekPos);
	   	            	setCurrentTimeText(
	   	            			"0:00");
	   	            }
		            boolean isPlaying = audioService
		            		.isPlaying();
		            // only repeat while the audio service is playing
		            if (isPlaying) seekBar.postDelayed(progressTask, 1000L);
	            }
            }
        }
    };

    /**
     * Once bound, a service that already holds a non-empty playlist which is the same as this one
     * lends its instance to the screen and the adapter, so both share its position and state. A
     * service with an empty or no playlist receives this screen's playlist, and one on a different
     * playlist is left alone. A pending auto-play track or refresh then starts playing through
     * playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(
        		ComponentName className,
        		IBinder binder) {
            audioService = (AudioService)
            		((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
		     
            // If the audio Service already has this playlist, use its
            // copy; otherwise give it ours
            if (    playlist != null
	            &&	audioService != null)
	        {
            	final Playlist lastPlaylist = audioService
					.getPlaylist();
	            if (    lastPlaylist != null
	            	&&	lastPlaylist.size() != 0)
	            {
	            	boolean isSamePlaylist = playlist.isSamePlaylist(
	            			lastPlaylist);
	            	if (isSamePlaylist) {
	            		playlist = lastPlaylist;
	            		audioService.playerType = 1;
	            		audioService.setPlayOnLoad(false);
	            		final PlaylistAdapter adapter = (PlaylistAdapter)
						recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(
									lastPlaylist);
						}
	            	}
	            }
	            else{
	            	// Synchronize the service with this playlist
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 1;
            		audioService.setPlayOnLoad(false);
	            }
	            if (autoPlayTrack >= 0) {
	            	playTrack(autoPlayTrack);
	            	autoPlayTrack = -1;
					refreshPending = false;
	            }
	            else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
	            }
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    }; // End ServiceConnection
	
	/**
	 * On connection the cache service is pointed at its data file and asked to load this screen's
	 * cache file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(
        		ComponentName className,
        		IBinder binder) {
        	audioCacheService = (AudioCacheService)
        			((ServiceBinder) binder).serviceReference.get();
        	cacheServiceBound = true;

        	audioCacheService.selectFile(
				"audio_cache.dat");
        	audioCacheService.requestCacheLoad(
				"Audio591504_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	pendingCallback = null;
        }
        
    }; // End ServiceConnection

	/**
	 * Background pass that reconciles the cache records of each playlist track with the files on
	 * disk and with the audio service's playback state. It returns whether any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio591504 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean dirty = false;
			
			if (	activity.playlist != null
				&&	activity.audioCacheService != null)
			{
				// When the cache is not available, local files count as missing, so cached flags
				// are cleared below.
				final boolean checkLocalFile = NetworkState.isCacheAvailable();
				final boolean restartPendingDownloads = NetworkState.isOnline();
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(
								activity.audioService
									.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (isCurrentPlaylist) {
						currentItem = activity.audioService
								.getCurrentItem();
					}
					
					final int countTracks = activity.playlist.size();
					for (int i = 0; (!isCancelled()
							&&	(i < countTracks)); ++i)
					{
						final AudioItem item = activity.playlist
								.getItem(i);
						if (item == null) continue;
						final String url = item.url;
						final boolean isCurrentItem = (	isCurrentPlaylist
								&&	item.isSameAs(currentItem));

						if (activity.audioCacheService.hasItem(url)) {
							final CacheItem cacheItem = 
									activity.audioCacheService.getItem(
											url);
							if (cacheItem.cached) {
								final boolean localFileExists = (	checkLocalFile
										&&	activity.isLocalFileExisting(
													cacheItem.fileName));
								// A record flagged as cached whose local file is missing loses its
								// flag.
								if (!localFileExists) {
									// Stale flag since local file is missing
									activity.audioCacheService.setItemFlag(
										url, false);
									
									dirty = true;
								}
							}
							else {
								switch (cacheItem.status) {
									// A downloaded record without the cached flag gets the flag
									// when its file exists, or is set back to NONE when it does
									// not.
									case DOWNLOADED : {
										final boolean localFileExists = (	checkLocalFile
												&&	activity.isLocalFileExisting(
															cacheItem.fileName));
										if (localFileExists) {
											// local file exists so mark item downloaded
											activity.audioCacheService.setItemFlag(
												url, true);
										}
										else {
											// local file is missing, so mark as not downloaded
											activity.audioCacheService.setItemStatus(
												url, CacheItem.ItemStatus.NONE);
										}
										dirty = true;
										break;
									}
									default :
										break;
								}
							}

							switch (cacheItem.status) {
								case QUEUED : {
									// Queued downloads are restarted only while online, and only
									// for cacheable items that are not live streams.
									if (restartPendingDownloads) {
										if (		item.isCacheable()
												&&	!item.type.isLiveStream())
										{
											activity.audioCacheService.download(
												item.url);
										}
									}
									break;
								}
								case PLAYING : {
									// Only the service's current item may stay PLAYING or
									// STREAMING; other tracks with those states are set to
									// STOPPED.
									if (!isCurrentItem) {
										activity.audioCacheService.setItemStatus(
											url, CacheItem.ItemStatus.STOPPED);
										
										dirty = true;
									}
									break;
								}
								case STREAMING : {
									if (!isCurrentItem) {
										// set item status to stopped since it isn't playing
										activity.audioCacheService.setItemStatus(
											url, CacheItem.ItemStatus.STOPPED);
										
										dirty = true;
									}
									break;
								}
								default : {
									break;
								}
							}
						}
						
						// The current item's record takes the service's state: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped service leaves the
						// record unchanged.
						if (isCurrentItem) {
		                    if (activity.audioService.isPlaying()) {
		                        final CacheItem.ItemStatus status =
		                                activity.audioService.isStreaming()
		                                        ? CacheItem.ItemStatus.STREAMING
		                                        : CacheItem.ItemStatus.PLAYING;
		                        activity.audioCacheService.setItemStatus(
		                            url, status);

		                        dirty = true;
		                    } else if (activity.audioService.isPaused()) {
		                        activity.audioCacheService.setItemStatus(
		                            url, CacheItem.ItemStatus.PAUSED);

		                        dirty = true;
		                    }
		                }

                	} // End for loop that goes through each track
				} // End if block for a bound audio service
				else {
					// no audio service
					
					final int countTracks = activity.playlist.size();
					for (int i = 0; (!isCancelled()
							&&	(i < countTracks)); ++i)
					{
						final AudioItem item = activity.playlist
								.getItem(i);
						if (item == null) continue;
						final String url = item.url;

						if (activity.audioCacheService.hasItem(url)) {
							final CacheItem cacheItem = 
									activity.audioCacheService.getItem(
											url);
							if (cacheItem.cached) {
								final boolean localFileExists = (	checkLocalFile
										&&	activity.isLocalFileExisting(
												cacheItem.fileName));
								if (!localFileExists) {
									// Stale flag
									activity.audioCacheService.setItemFlag(
										url, false);

									dirty = true;
								}
							}
							else {
								switch (cacheItem.status) {
									case DOWNLOADED : {
										final boolean localFileExists = (	checkLocalFile
												&&	activity.isLocalFileExisting(
														cacheItem.fileName));
										if (localFileExists) {
											// local file exists so mark item downloaded
											activity.audioCacheService.setItemFlag(
												url, true);
										}
										else {
											// local file is missing, so mark as not downloaded
											activity.audioCacheService.setItemStatus(
												url, CacheItem.ItemStatus.NONE);
										}
										dirty = true;
										break;
									}
									default :
										break;
								}
							}
						}
                		
	    			} // End for loop that goes through each track
				} // End else block for no audio service
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(dirty);
		}

		@Override
		protected void onPostExecute(Object result) {
			final Boolean dirty = (Boolean)
					result;
			// The rows are redrawn only when the task was not cancelled and some record changed.
			if (	!isCancelled()
				&&	dirty)
			{
	    		if (activity.recyclerView != null) {
	                final RecyclerView.Adapter adapter =
	                    	activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	    		}
			}
		}
		
	} // End CacheSyncTask class
	
	
}
