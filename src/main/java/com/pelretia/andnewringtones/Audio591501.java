/*
 * Runs a soundboard screen: a list of audio tracks that can be played through a bound playback
 * service, set as ringtone, notification or alarm sound, shared as text, cached for offline play,
 * or inspected in a track-info dialog. The playlist is built at once from resource arrays, or,
 * when it is expandable, it is loaded or expanded by the playlist manager service, whose
 * broadcasts reach PlaylistManagerReceiver, which calls syncPlaylist and refreshAdapter. onStart
 * binds the playback service and registers the local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two must stay paired. Setting a sound passes through
 * write-settings and storage permission steps that share pendingRequestCode and pendingPosition
 * until setRingtone runs. Track info uses two managed dialogs: progress dialog 3 starts a
 * background fetch, and its result fills the trackInfo fields that dialog 2 displays.
 */
package com.pelretia.andnewringtones;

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
import android.support.v4.view.MenuItemCompat;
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
 * Takes three kinds of input: player buttons arrive through onClick, row taps through onItemClick,
 * and row long-presses through onCreateItemContextMenu, whose menu entries are then handled in
 * onContextItemSelected.
 */
public class Audio591501 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when audioConnection connects and cleared in onDestroy; almost every playback path
     * checks it for null first, because the bind is asynchronous and the service may not be there
     * yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; when it is null, the download, delete and play-after-download
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pending run does not touch rows after the screen is
     * gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of track-info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved and restored across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text that dialog 2 shows; setTrackInfo fills them,
     * onSaveInstanceState saves them, and onCreate restores them so the dialog can be rebuilt
     * after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means progress dialog 3 is in use, it is saved
     * under GettingTrackInfo, and on restore it makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch started from onPrepareDialog for dialog 3; cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    PlaylistLoadTask infoTask;
    /**
     * Volatile because it is read here and may be written from another thread; isNewUrl compares a
     * live-stream URL with it, and a match shows empty metadata instead of starting a fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to load or expand them; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service is connected or the adapter is refreshed; cleared
     * after one use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when the instance is kept across a configuration change, so onDestroy and
     * onUserLeaveHint do not stop playback; onPause clears it.
     */
    private boolean retaining;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until the menu is created or when needRefreshAction
     * removes it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it later; also kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet chosen; onCreate replaces it with the accent colour, which then feeds the
     * fallback share text.
     */
    int themeColor = -1;
    /**
     * Pending set-sound request: code 1 is ringtone, 2 notification and 3 alarm, with the list
     * position beside it; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultValueA = -536870913;
    private int defaultValueB = -536870913;
    /**
     * audioBound is true only between a connection and its loss or onStop; audioBindRequested
     * stops onStart and playTrack from binding twice and tells onStop whether unbindService is
     * needed.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Feature switches: each one gates a context-menu entry and its handler, and shareMenuEnabled
     * keeps or removes the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * State of the blink, read and then flipped by blinkTask on each run.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation taken in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority
     * over playFirstOnConnect and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service that takes a shared service reference out of the binder
     * and hands over this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            setupSeekBar();
            // If the service has no playlist, it gets this one; if it already plays the same
            // playlist, this screen adopts the service's instance so the list shows its current
            // index and state; a different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(updateCacheFlags());
                } else if (playlist.isSamePlaylist(list)) {
                    playlist = list;
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(updateCacheFlags());
                    updateCacheFlags();
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                updateCacheFlags();
                // Starts playback at most once: the intent's track wins over the play-first
                // request, and both flags are cleared so a later reconnect does not start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects and loads the cache files named for
     * this screen, and on loss it drops the cache API.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestCacheLoad("Audio591501_cache.dat");
            updateCacheFlags();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
            updateCacheFlags();
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The flag holds what the next tick shows and is then flipped, so runs alternate:
                // with false the text turns invisible and the flag becomes true, and the next run
                // makes it visible again.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is still given
                    // that value, but the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while playing, so the updates end
                    // by themselves after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio591501.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar nothing is updated and nothing is rescheduled on this
                    // run.
                    setupSeekBar();
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then artist, album and year in brackets
     * separated by commas, then the URL after a space. For title Bell, artist Ann, no album and
     * year 1999 with a URL, it gives Bell (Ann, 1999) followed by the URL; with no title only the
     * URL is used, and an empty result returns an empty string instead of the listening_to
     * wording.
     */
    private String listeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artistName = item.artist;
                final String albumName = item.album;
                final String yearName = item.year;
                final boolean hasArtist = artistName != null && artistName.length() > 0;
                final boolean hasAlbum = albumName != null && albumName.length() > 0;
                final boolean hasYear = yearName != null && yearName.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artistName;
                        if (hasAlbum) {
                            trackTitle += ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasYear) {
                            trackTitle += ", " + yearName;
                        }
                    } else if (hasYear) {
                        trackTitle += yearName;
                    }
                    trackTitle += ")";
                }
                listeningTo = trackTitle;
                if (item.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.url;
                }
            } else {
                final String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Second step of setting a sound: it makes sure storage may be written, and then setRingtone
     * runs. The request is stored first, because the rationale dialog's listener and
     * onRequestPermissionsResult read it back from the pending fields.
     */
    private void requestSetPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPosition = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the permission is requested only after
            // the user confirms; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio591501.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Do not clear pending values yet because onRequestPermissionsResult() still needs them.
            }
        } else {
            // Permission already held: the request code is turned into a RingtoneManager type
            // here, and unknown codes do nothing; the pending fields are cleared afterwards
            // because no callback follows.
            switch (requestCode) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591501.PlaylistManager.action.LOAD", null, this, Audio591501_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591501_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns an item and its stream metadata into the dialog text fields; it only sets fields and
     * does not show anything.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title;
        String streamInfo;
        // Metadata that is null, or the very object TrackMetadata.empty() returns (compared by
        // reference), leaves the title as the item's own and the stream section empty, so
        // onPrepareDialog hides that section.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            title = item.title;
            streamInfo = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            // The current song title goes below the track title, separated by a blank line made of
            // two line separators.
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                title = item.title;
            }
            // Any non-zero streamStatus counts as online; the five stream lines are status,
            // current and unique listeners, peak, maximum and bitrate, joined with line
            // separators.
            int stringId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(stringId);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            streamInfo = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;

        }
        trackInfoTitle = title;
        trackInfoShoutcast = streamInfo;
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those rows
        // for both stream and file info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the fetch state and the scroll offset without closing any dialog.
     */
    void refreshTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called when a fetch finishes, possibly off the main thread, so the dialog work is posted to
     * the main handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The order matters: progress dialog 3 is removed first, then the fields are filled
            // before showDialog(2), because onPrepareDialog reads them while the dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog first.
                    removeDialog(3);
                    setTrackInfo(item, metadata);

                    // Reset scroll position in case the scroll view from a previous dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, when present, and stores its enum
     * name under REPEAT_MODE in the preferences that getRepeatModeSetting reads; commit writes
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the playlist preferences.
        final SharedPreferences sp = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(Audio591501.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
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

    // Always false; kept as hooks for seek bar, now-playing, cache and control updates.
    private static boolean setupSeekBar() {
        return false;
    }

    private static boolean updateNowPlaying() {
        return false;
    }

    private static boolean updateCacheFlags() {
        return false;
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * False for null and for the URL that failed before; only a URL that is new in this sense
     * starts a live-stream fetch in onPrepareDialog.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Looks the view up once and caches it; if the layout lacks it, the text is dropped without
     * error.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * First step of setting a sound when the app may not change system settings; the user is sent
     * to the system settings screen for this app.
     */
    private void requestWriteSettingsPermission(int request, int position) {
        // Cannot use runtime permission request for settings. Need system screen for it.
        pendingRequestCode = request;
        pendingPosition = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                        // Request code 50 is matched in onActivityResult, which goes on to
                        // requestSetPermission with the pending values stored above.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Brings a freshly loaded playlist in line with what the service is playing before handing it
     * over, so playback continues on the same track and position.
     */
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();

                // Only adjust the loaded playlist when it matches the one the service is playing.
                if (!serviceList.contentEquals(playlist)) {
                    if (!serviceList.isSamePlaylist(loaded)) return;

                    int serviceIndex = serviceList.getCurrentIndex();

                    // Select the track the service is playing in the loaded playlist.
                    if (serviceIndex == -1 || !AudioItem.areSame(loaded.getItem(serviceIndex), audioService.getCurrentItem())) {
                        final AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            serviceIndex = loaded.indexOf(playing);
                            if (serviceIndex == -1) {
                                serviceIndex = loaded.indexOfUrl(playing.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }

                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(serviceIndex)) {
                        loaded.setCurrentIndex(serviceIndex);
                    }
                }

                // Pass the position the Service was playing so it can resume playing from the same point.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the loaded list is
            // handed over without any index or position adjustment.
            audioService.setPlaylist(loaded);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
     * up again after playTrack or onStop clears the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays a row: the playlist's current index is moved first, then, if the adapter has an item
     * there and the service exists, the playlist is handed over and a play intent with TRACK_INDEX
     * is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final Object item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Play-on-load is cleared because the explicit play intent below starts the track.
            audioService.setPlayOnLoad(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes setStatusText look it up again.
            trackTitleView = null;

            // Binds as well if the service is not bound yet, so audioConnection runs and the
            // screen gets its reference.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid item, not a live
     * stream, and, for ringtones only, a phone service; each failure shows a long toast and stops.
     * If all pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int stringId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(Audio591501.this, getString(stringId, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String ringtoneName = ringtoneTypeName(ringtoneType);
                    int stringId = R.string.unable_to_set_live_stream;
                    Toast.makeText(Audio591501.this, getString(stringId, ringtoneName), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE requires the phone service.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    int stringId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(Audio591501.this, stringId, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                int stringId = R.string.error_could_not_get_selected_item;
                Toast.makeText(Audio591501.this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringId = R.string.error_no_playlist;
            Toast.makeText(Audio591501.this, stringId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * setRingtone is only called with those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Yields the lower-cased activity type followed by _event, that is soundboard_event.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards; the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelretia.andnewringtones.Audio591501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591501_PlaylistManager.class);

        // Create the expander then ask the PlaylistManager to set the pending playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio591501/playlist_1023694_893159_591501";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();
        Audio591501_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591501_track_files);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591501_track_titles);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591501_track_descriptions);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591501_track_types);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591501_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * position stored by saveListIndex, with 0 when none is stored.
     */
    void refreshAdapter() {
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591501));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only if the service is stopped, or paused on another
        // playlist, so a paused track of this same playlist is not restarted; the request is
        // cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, with OFF as the default; the fallbacks to the playlist,
     * the service and OFF are used only when the preferences object is null, and an unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The mode starts as SEQUENTIAL and that value is what callers receive; expandPlaylist,
     * onCreate and the receiver copy it into the playlists they build or load.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshAdapter; NO_POSITION, for
     * example with an empty list or a row taller than the screen, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and plays the same playlist as this screen; previous and
     * next, and every playback broadcast, depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True on versions before API 23, where no runtime check exists; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A telephony manager reporting PHONE_TYPE_NONE, as on devices without telephony, yields
     * false; if no manager is returned the phone service is assumed present.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            // Can't detect. Assume phone service exists.
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh action view as the busy indicator; if the menu is not built yet, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and clears any deferred request, so a later menu
     * rebuild does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter and then starts SAVE, so
     * the service writes that list to the JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591501.PlaylistManager.action.SAVE", null, this, Audio591501_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591501_playlist.json");
        Audio591501_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row position; onContextItemSelected decodes both, and the ringtone entry is
     * offered only with a phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591501_activity_title);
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
        // The material argument is passed through to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen opened with request code 50; the grant is judged by
     * canWriteSettings rather than by resultCode, and on success the stored request moves on to
     * the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSetPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // Cannot set ringtone. Cancel the set command.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player button clicks. Play hands the playlist to the service and plays its current index, or
     * 0 without a playlist; previous and next go to the service when it plays this playlist, and
     * otherwise only move this list's selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, and shows a toast naming the new mode.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu, so NO_POSITION goes to the
     * superclass; groups 1 to 3 start the write-settings step if needed, otherwise the storage
     * step, and every handled group returns true even when its feature is disabled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int which = item.getItemId();
        if (which == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetPermission(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetPermission(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetPermission(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    // The share text comes from listeningToText, and when that is empty the
                    // listening_to wording is filled with AppText text instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(which);
                        if (item1 != null) {
                            String listeningTo = listeningToText(item1);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppText.getText(Audio591501.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(Audio591501.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio591501.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download and then play: only for cacheable, non-live tracks, and the play intent is
            // wrapped in a PendingIntent that the cache service fires when the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem loadedTrack = playlist.getItem(which);
                    if (loadedTrack != null && loadedTrack.isCacheable() && !loadedTrack.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // Android treats PendingIntents with the same request code and equal
                        // intents (extras not compared) as the same one, which would reuse older
                        // extras.
                        final int notificationId = IdGenerator.nextId();
                        final String trackTitle = loadedTrack.title;
                        final Intent notificationIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY", null, this, AudioService.class);
                        notificationIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", which);
                        notificationIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            notificationIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID", playlist.id);
                        }
                        notificationIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio591501_PlaylistManager.actionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            notificationIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", trackTitle);
                        }

                        // The nested load intent lets the playback service reload this playlist
                        // from its JSON file before playing the given index.
                        final Intent loadIntent = Audio591501_PlaylistManager.buildLoadIntent(this, "Audio591501_playlist.json");
                        notificationIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent playIntent = PendingIntent.getService(this, notificationId, notificationIntent, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(loadedTrack.url, false, true, playIntent);
                            } else {
                                // Send download intent to start playing after the download completes.
                                final Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", loadedTrack.url);
                                intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio591501.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Download without playing: the bound cache service is called directly, or otherwise a
            // DOWNLOAD intent with AUTOPLAY false is sent.
            case 12: {
                if (playlist != null) {
                    AudioItem loadedTrack = playlist.getItem(which);
                    if (loadedTrack != null && loadedTrack.isCacheable() && !loadedTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(loadedTrack.url);
                        } else {
                            final Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", loadedTrack.url);
                            intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem loadedTrack = playlist.getItem(which);
                    if (loadedTrack != null) {
                        cacheService.cancelDownload(loadedTrack.url);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(which);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; for any other row the choice is accepted but does nothing.
            case 16: {
                final boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                if (isPlaying) {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                final boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                if (isPlaying) {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Resets listening progress: for the current track of the playing playlist the
            // playback is reset and the cached progress set to 0; for other rows only the cached
            // progress is reset, which needs the cache service; rows are redrawn only if something
            // changed.
            case 18: {
                if (audioService != null) {
                    boolean changed = false;
                    if (playlist != null) {
                        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 1;
                            audioService.setPlayOnLoad(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(which), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(which), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            }
            // Removes the cached copy, directly through the bound service or through a DELETE
            // intent to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem loadedTrack = playlist.getItem(which);
                    if (loadedTrack != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(loadedTrack.url);
                        } else {
                            final Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", loadedTrack.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Track info: the item is stored and progress dialog 3 is shown; the fetch itself
            // starts in onPrepareDialog, which runs each time the dialog is shown.
            case 6: {
                if (playlist != null) {
                    final AudioItem loadedTrack = playlist.getItem(which);
                    if (loadedTrack != null) {
                        final boolean isLive = loadedTrack.type.isLiveStream();
                        pendingTrackItem = loadedTrack;
                        showDialog(3);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up the list, restores the saved dialog and status state, then gets a playlist: it
     * starts a load, builds it directly from the resource arrays, or waits for a load already
     * running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591501_activity_title);

        recycler = findViewById(R.id.recycler);
        // The list rows are set to a fixed size, so content changes do not make the RecyclerView
        // measure itself again.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppText.getAccentColor(this);
        }

        boolean showingTrackProgress = false;
        // Keys here must match those written in onSaveInstanceState, including the literal
        // LastBad7Html and GettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // While the manager is idle a new load or build begins here; if it is already loading or
        // expanding, its broadcast will deliver the playlist instead.
        if (!Audio591501_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591501_track_types,
                    R.array.Audio591501_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used while the info dialog or its progress is being restored;
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxage = showingTrackInfo || showingTrackProgress ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxage);
            } else {
                // Non-expandable tracks are turned into a playlist here on the main thread and
                // shown at once, with no manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio591501/playlist_1023694_893159_591501";
                final Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Audio591501_track_files,
                        R.array.Audio591501_track_titles,
                        R.array.Audio591501_track_descriptions,
                        R.array.Audio591501_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start expandability is still worked out so the refresh action is offered;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591501_track_types,
                        R.array.Audio591501_track_files);
            }
            if (Audio591501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation saved here lets onPause tell a rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called from showDialog(); onPrepareDialog() runs after this method.
        final Dialog dialog;
        switch(id) {
            // Progress dialog for a track-info fetch; cancelling it stops the task and removes the
            // dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new
            // fetch.
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            // Remove dialog so it can be re-shown from scratch if needed.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            // Track-info dialog; its view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState, and both closing paths clear showingTrackInfo so a recreated
            // screen does not reopen it.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon, or removed entirely when
        // disabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshItem lets startRefreshAnimation act on it, and a deferred request from
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the instance is kept for a configuration change, then cancels any info
     * fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Repeat items count as handled only with a playlist, while shuffle items are
     * not counted as handled and go on to the superclass; refresh saves the list position before a
     * new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the current URL; without an active service it uses the current
            // playlist item, and if everything is empty it falls back to the AppText wording.
            String currentTrack = "";
            if (audioService != null && audioService.isActive()) {
                String streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                    currentTrack = getString(R.string.listening_to, streamTitle);
                }
                final AudioItem media = audioService.getCurrentItem();
                if (media != null && media.hasUrl()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += media.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentTrack = listeningToText(playlist.getCurrentItem());
            }
            if (currentTrack.length() == 0) {
                currentTrack = getString(R.string.listening_to, AppText.getText(Audio591501.this, themeColor));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
            startActivity(shareIntent);
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Leaving the screen while playing stops playback, but a changed rotation counts as a rotation
     * and lets it go on; for example, rotation 0 at creation and 1 here keeps playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                // Do not auto-stop playing if the user is rotating the screen.
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListIndex();
        // Cleared here so a later leave is not mistaken for a configuration change;
        // onRetainCustomNonConfigurationInstance sets it again when one happens.
        retaining = false;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the view, hiding each section with no
     * value; for dialog 3 it starts the background fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Only show these fields if a value is available.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height and the restored offset can take effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams with a new URL go to ItemPicker, and a live URL equal to lastBadHtml
            // shows empty metadata at once; asset tracks are read through an AssetFileDescriptor,
            // and all other tracks by URL through StreamInfoTask.
            final AudioItem loadedTrack = pendingTrackItem;
            if (loadedTrack != null) {
                final boolean isLive = loadedTrack.type.isLiveStream();
                if (isLive) {
                    if (isNewUrl(loadedTrack.url)) {
                        pendingTrackItem = loadedTrack;
                        final Audio591501PickerListener listener = new Audio591501PickerListener(this, loadedTrack);
                        final ItemPicker picker = new ItemPicker(listener);
                        infoTask = picker;
                        picker.execute(loadedTrack.url);
                    } else {
                        showTrackInfo(loadedTrack, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = loadedTrack;
                    final Audio591501InfoCallback listener = new Audio591501InfoCallback(this, loadedTrack);

                    if (loadedTrack.isAsset()) {
                        final TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;
                        try {
                            // The asset path is the URL under the playlist folder; for folder
                            // sounds and URL bell.mp3 it becomes sounds/bell.mp3, and with no
                            // folder the URL is used as is.
                            String realPath = loadedTrack.url;
                            final String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                realPath = folderName + "/" + realPath;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(realPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio591501ShowTrackInfoTask(this, loadedTrack));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(loadedTrack.url);
                    }
                }
            } else {
                // Dialog 3 shown with no item, such as after a restore without GettingTrackInfo,
                // posts an error toast instead.
                if (handler != null) {
                    handler.post(new Audio591501ErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, with OFF as the default, each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem checkedItem = subMenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the row comes from pendingPosition; the pending
     * request is cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return to a stopped screen an expandable playlist is refreshed by the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load no older than one day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio591501_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the instance is kept through a configuration change; the flag spares playback in
     * onDestroy and onUserLeaveHint.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is captured from the live view only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds SoundboardService with its START action once per start, then registers the playback,
     * ringtone and playlist receivers; the null checks keep a receiver from being registered
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds only if a bind was requested, unregisters each
     * receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio591501_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to Views so they can be garbage collected.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        // A colour of -1 is ignored and the previous toolbar colour kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Called when the user leaves by choice, for example by pressing Home; playback stops unless
     * the instance is being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes; LOADED and EXPANDED install the new playlist with
     * the stored repeat and shuffle modes, sync it with the service and redraw, NOT_LOADED falls
     * back to expandPlaylist, and ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the previous playlist; the new list goes to the service only if the
                // service had none or was playing that previous one.
                final boolean replaceCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                final Playlist loadedPlaylist = Audio591501_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again, so the modes applied above are written
                    // back to the file.
                    savePlaylist();
                    if (replaceCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlayerControls();
                    setupSeekBar();
                    updateCacheFlags();
                }
            } else if ("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean replaceCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // Unlike a load, an expansion is not saved here, since expandPlaylist asked the
                // manager to save after expanding.
                final Playlist loadedPlaylist = Audio591501_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (replaceCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheFlags();
                }
                stopRefreshAnimation();
            } else if ("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.pelretia.andnewringtones.Audio591501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheFlags();
        }
    }

    /**
     * Receives playback broadcasts, but only while the service plays this screen's playlist; state
     * changes redraw the rows, position changes move the seek bar and time text, and errors become
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                final int playerType = intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    setupSeekBar();
                }
            } else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlaying();
            } else if ("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the cache records against the files on disk and against the service's playback state,
     * and reports whether the rows need a redraw; owner must be set before execute, and the loops
     * stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio591501 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (owner.playlist != null && owner.cacheService != null) {
                final boolean cacheAvailable = NetworkState.isCacheAvailable();
                final boolean dataAvailable = NetworkState.isOnline();
                final int itemCount;

                if (owner.audioService != null) {
                    final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem;
                    // With another playlist playing, an empty item stands in as current, so no row
                    // here matches it and every PLAYING or STREAMING record is reset below.
                    if (samePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Mark the playing track as PLAYING, STREAMING or PAUSED; mark other 'was-playing' tracks STOPPED.
                    itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.url;
                            final boolean sameItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(itemUrl)) {
                                final CacheItem it = owner.cacheService.getItem(itemUrl);

                                // An item flagged as cached whose file is missing, or whose cache
                                // storage is not available, loses the flag.
                                if (it.cached) {
                                    final boolean fileExists = cacheAvailable && owner.cacheService != null && it.fileName != null &&
                                            it.fileName.length() > 0 && new File(owner.cacheService.getLocalPath(it.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // An item marked DOWNLOADED but not flagged is flagged if its
                                    // file exists, or else set back to NONE, so its download can
                                    // start again.
                                    final boolean downloaded = it.status == CacheItem.ItemStatus.DOWNLOADED;
                                    if (downloaded) {
                                        final boolean fileExists = cacheAvailable && owner.cacheService != null && it.fileName != null &&
                                                it.fileName.length() > 0 && new File(owner.cacheService.getLocalPath(it.fileName)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
                                        }

                                        needsUpdate = true;
                                    }
                                }

                                final CacheItem.ItemStatus status = it.status;
                                // Queued downloads resume only while online and only for
                                // cacheable, non-live tracks.
                                if (dataAvailable && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (samePlaylist && sameItem) {
                                        // do nothing;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // Mark the current track status in the cache service with the correct playing status.
                            if (samePlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, and no playing state
                    // is changed.
                    itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.url;
                            if (owner.cacheService.hasItem(itemUrl)) {
                                final CacheItem it = owner.cacheService.getItem(itemUrl);
                                if (it.cached) {
                                    final boolean fileExists = cacheAvailable && owner.cacheService != null && it.fileName != null &&
                                            it.fileName.length() > 0 && new File(owner.cacheService.getLocalPath(it.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        needsUpdate = true;
                                    }
                                } else if (it.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    final boolean fileExists = cacheAvailable && owner.cacheService != null && it.fileName != null &&
                                            it.fileName.length() > 0 && new File(owner.cacheService.getLocalPath(it.fileName)).exists();
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService service = owner.cacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean needsRefresh = (Boolean) result;
            // A cancelled task never redraws, even if it reported changes before it was cancelled.
            if (!isCancelled() && needsRefresh) {
                if (owner.recycler != null) {
                    final RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
