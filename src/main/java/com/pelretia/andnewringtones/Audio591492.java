/*
 * Shows a fixed list of audio tracks, plays them through a bound SoundboardService, and lets the
 * user share a track or set it as ringtone, notification sound or alarm sound. In onCreate the
 * playlist is either built at once from four parallel resource arrays, or requested from
 * Audio591492_PlaylistManager. In that case PlaylistManagerReceiver installs the loaded or
 * expanded result, hands it to the service and redraws the RecyclerView. onStart binds the audio
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Setting a sound passes two permission gates, write-settings and then
 * external storage, with pendingGroupId and pendingItemId carrying the chosen menu group and track
 * position across the asynchronous callbacks. Playback is stopped when the activity is paused,
 * left or destroyed, unless a rotation or a retained configuration change is under way.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
@SuppressWarnings("deprecation")
public class Audio591492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Context menu group ids. populateTrackMenu puts the track position in each entry's item id,
     * so onContextItemSelected reads the action from getGroupId and the track from getItemId. The
     * ringtone, notification and alarm values are also used as runtime-permission request codes in
     * startSetForType, and onRequestPermissionsResult matches them again.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    /**
     * populateTrackMenu adds only groups 1 through 4. The remaining groups are handled in
     * onContextItemSelected when a menu item arrives carrying one of these group ids.
     */
    private static final int MENU_ITEM_GET_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_STOP_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_ONLY = 14;
    private static final int MENU_ITEM_PLAY_AND_ENQUEUE = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REMOVE_STATUS = 18;
    private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

    /**
     * Sound types sent to SetRingtoneService and named by getRingtoneTypeName. They are 1, 2 and
     * 4, so they differ from the menu group numbers. For example, the alarm menu group 3 maps to
     * type 4, so the code always translates through a switch and never passes a group id as a
     * type.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Managed dialog ids, created in onCreateDialog and filled or started in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the menu group
     * numbers 1 to 3, which serve as permission request codes, so onActivityResult and
     * onRequestPermissionsResult never confuse the two flows.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared again in onPause. While it is true, onUserLeaveHint and
     * onDestroy leave playback running.
     */
    private boolean configurationChanging;
    /**
     * Display rotation captured in onCreate and compared in onPause. It starts at -1, and real
     * rotation values run from 0 to 3, so if no display was found the comparison in onPause never
     * matches and playback is not stopped there.
     */
    private int initialRotationValue = DISPLAY_ROTATION_ERROR;
    private final static int DISPLAY_ROTATION_ERROR = -1;
    /**
     * serviceBound is true only between onServiceConnected and the next disconnect or unbind.
     * serviceStartRequested stops onStart from issuing a second bindService while a bind is still
     * pending, and onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate both adding the matching context menu entries and acting on them when they
     * are selected, so turning one off hides the entry and ignores stale selections alike.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each run of blinkRunnable so that successive runs alternate the time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly. It
     * controls saving in onStop, reloading in onRestart, and whether the refresh action is
     * offered. It survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * -1 in both fields means no request is pending. They hold the context menu group and track
     * position while the user passes the write-settings screen or the storage-permission dialog,
     * and every exit path of those flows resets them to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;    // the group or item Id we were given last time we called requestPermissions
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshNeeded keeps the refresh action in the options menu. refreshProgressPending records a
     * progress request made before onCreateOptionsMenu has supplied refreshItem, so the menu can
     * apply it once the item exists.
     */
    private boolean refreshNeeded;
    private boolean refreshProgressPending;

    /**
     * Position from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * either in onServiceConnected or in refreshPlaylistView, whichever first has both a playlist
     * and a bound service, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;    // track to play once the service is connected
    private boolean playFirstOnConnect;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioCacheApi cacheObserver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop. Its loops check isCancelled on each track, so a
     * cancellation ends the scan early.
     */
    private Audio591492.CacheSyncTask cacheSyncTask;
    // Flag indicating whether we have called bind on the service.
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    private int toolbarSwatch;
    int accentColor = -1;
    private int noFlagMaskA = -536870913;
    private int noFlagMaskB = -536870913;

    /**
     * Static, so one helper is shared by every instance of this activity. It is used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created once and reused, so tapping the repeat indicator several times replaces the text of
     * the one toast instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * The track-info fields below are written by showTrackInfo, shown by onPrepareDialog, and
     * saved and restored across recreation. This lets the info dialog or the pending lookup come
     * back with the same content after a rotation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and showTrackInfo clears it when the result arrives.
     */
    PlaylistLoadTask pendingTask;
    boolean showingTrackInfo;

    /**
     * The URL compared in isNewBadHtml to decide whether a live stream's metadata is fetched. It
     * is volatile so the value written on one thread is seen on another, and it is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created when the activity is constructed, so posted work runs on that thread. showTrackInfo
     * and onPrepareDialog use it to defer dialog changes out of task callbacks and out of the
     * dialog's own prepare step.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips currentTimeView between visible and invisible and inverts blinkVisible.
     * It does nothing until the time view has been looked up.
     */
    private BlinkHelper blinkRunnable = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time text. It reposts itself
     * every 1000 ms only while the service reports it is playing, so the loop stops by itself on
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

        // Looks up the time view lazily, because onStop clears the cached views and the layout may
        // not contain it.
        private void setTimeText(String text) {
            if (currentTimeView == null) {
                currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(text);
            }
        }

    };

    /**
     * Receives the audio service binder. It decides which playlist object the service and the UI
     * share and starts any autoplay that was waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. The service reached through its serviceReference
            // may still be null, which the check below allows for.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // If the service has no playlist, or an empty one, it takes ours. If it already holds
            // the same playlist, the activity adopts the service's instance, so the current index
            // and state seen in the list are the ones being played. A different playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // adopt the service playlist because we're playing it
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // see if we have to select an item for playback
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);    // play the autoplay track as soon as the service is connected
                    autoPlayTrack = -1;    // reset so we don't keep playing the same track each time we connect
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy, so the
        // null checks elsewhere do not detect a lost connection.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * When connected, the cache service is pointed at its shared data file and asked to load this
     * activity's own cache file. A disconnect clears cacheBound and cacheObserver but keeps
     * audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Audio591492_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }

    };

    /**
     * Supplies the layout that the base activity installs.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;    // Set to true if this is a detail side panel in a tablet layout
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names that the base activity uses to work out this activity's parent.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The order matters here. The list and its layout manager must exist before
     * refreshPlaylistView can attach an adapter. Saved state is read before the playlist is set
     * up, because the load age below depends on whether track info was showing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance variable initialization
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set the activity title
        setToolbarTitle(R.string.Audio591492_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not fetched yet. The accent colour is read once per instance and later used for
        // the share fallback text.
        if (accentColor == -1) {
            accentColor = AppText.getAccentColor(this);
        }

        // True when a track-info lookup was still running at save time, so its item is back in
        // pendingItem and onPrepareDialog will restart the lookup.
        boolean restoredObject = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState exactly, including the
            // spelling "LastBad7Html". A missing key yields null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredObject = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts a saved error message back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // we have to keep track of this so we can set it at right time during onCreateOptionsMenu
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track index selected for playback
        Intent intent = getIntent();
        // -1 is the default when the extra is absent, and means nothing should be played
        // automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // set up the playlist
        playFirstOnConnect = false;
        // When no load is already running, an expandable playlist is requested asynchronously and
        // arrives through PlaylistManagerReceiver. Otherwise the playlist is built right here.
        if (!Audio591492_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591492_track_types, R.array.Audio591492_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved copy may be up to one day old, 86,400,000 ms being 24 × 60 × 60 ×
                // 1000. When the activity comes back with the info dialog open or a lookup
                // pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !restoredObject ? 86400000L : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays with MANUAL load mode and the stored shuffle and repeat modes.
                // refreshPlaylistView is called at once because no manager broadcast will follow.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591492/playlist_1023694_893159_591492";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio591492_track_files,
                        R.array.Audio591492_track_titles, R.array.Audio591492_track_descriptions,
                        R.array.Audio591492_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load started by an earlier instance is still running, and its result will reach
            // PlaylistManagerReceiver. Expandability is recomputed only on a fresh start, because
            // after recreation it was already restored. An expansion in progress shows the refresh
            // progress again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591492_track_types, R.array.Audio591492_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio591492_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // initialize the ad loader
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // save the current display rotation, to use it onPause to see if the rotation
        // changed while the activity was on the foreground
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Remembers the starting rotation for the comparison in onPause.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotationValue = display.getRotation();
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591492_activity_title);
    }

    /**
     * Loads the ad into the same container again when the base activity asks for a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // if the intent filter has not been initialized, do it now
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver, which ignores them unless the
            // service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone service reports success or failure through these two actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The playlist manager reports the outcome of load, save and expand requests here. A load
        // that fails leads to an expansion, and an expansion ends the refresh progress.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * The share action is pinned to the bar when enabled and removed otherwise. The refresh item
     * is kept, and its reference stored, only when refreshNeeded is set. A progress request made
     * before the menu existed is applied now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // make the share action always show if enabled
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode. OFF and any other value leave
     * the default repeat_mode_off checked.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service and starts it at the playlist's current
                // index, or 0 when there is no playlist. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index);
                    intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the previous and next buttons send it
                // intents. Otherwise only the local playlist index moves and the list is redrawn,
                // so the highlight changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, showing a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The actions handled here set result to true. Anything left false, including both shuffle
     * entries and repeat entries picked with no playlist, is passed on to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.share) {
            String sharedContent = "";
            // Sharing prefers what the service is playing. The now-playing text is used unless it
            // is empty or equal to the no_track string, and the item URL is appended when the item
            // allows it. Without a service track, the playlist's current item is described
            // instead.
            if (audioService != null && audioService.isActive()) {

                String currentTrackTitle = audioService.getNowPlayingText();
                if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    sharedContent = getString(R.string.listening_to, currentTrackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUrl()) {
                    if (sharedContent.length() > 0) {
                        sharedContent = sharedContent + " ";
                    }
                    sharedContent = sharedContent + item1.url;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedContent = describeItem(playlist.getCurrentItem());
                }
            }
            // Falls back to a message naming the app when nothing was gathered above.
            if (sharedContent.length() == 0) {
                sharedContent = getString(R.string.listening_to, AppText.getText(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedContent);
            startActivity(sendIntent);
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is stored first so that refreshPlaylistView can return to it
            // after the manager's PLAYLIST_EXPANDED broadcast replaces the list.
            savePlaylistIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            result = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            result = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries need a playlist. Without one, result stays false and the base class
            // receives the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and the action as its group id. The
        // ringtone entry appears only on devices with a phone radio, and nothing is added for an
        // invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhoneCapable()) {
                    menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot be a track position, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three set-sound groups share one flow. If writing system settings is already
            // allowed, the request goes on to the storage-permission step. Otherwise the
            // write-settings explanation is shown first.
            case MENU_ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // see if we have the required runtime permission
                    boolean ok = canWriteSettings();
                    if (ok) {
                        startSetForType(MENU_ITEM_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    // see if we have the required runtime permission
                    boolean ok = canWriteSettings();
                    if (ok) {
                        startSetForType(MENU_ITEM_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    // see if we have the required runtime permission
                    boolean ok = canWriteSettings();
                    if (ok) {
                        startSetForType(MENU_ITEM_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    shareItem(position);
                }
                break;
            case MENU_ITEM_DELETE_FROM_CACHE:
                // Uses the bound cache service directly when available, and otherwise starts it
                // with a DELETE intent carrying the item's URL.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", deleteItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_GET_TRACK_INFO:
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // lookup that matches the item's kind.
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded. Other items fall through to
                    // the shared return of true.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", downloadItem.url);
                        downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadPlayItem = playlist.getItem(position);
                    // Builds a play intent for the track, with its position, playlist id, manager
                    // prefix and title. A second pending intent lets the playlist be reloaded from
                    // the saved JSON. The cache service fires the play intent once the download
                    // finishes.
                    if (downloadPlayItem != null && downloadPlayItem.isCacheable() && !downloadPlayItem.type.isLiveStream()) {
                        // Each pending intent gets a new request code from IdGenerator. Pending
                        // intents that differ only in extras would otherwise match an existing
                        // one, and flags of 0 keep that one's old extras.
                        int downloadPlayRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = downloadPlayItem.title;
                        Intent playIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                        // add the playlist spec, if available
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio591492_PlaylistManager.getPrefix());
                        // add a toast status message if available
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio591492_PlaylistManager.createLoadIntent(
                                this,
                                "Audio591492_playlist.json");
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loaderIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                downloadPlayRequestCode,
                                playIntent,
                                0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadPlayItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", downloadPlayItem.url);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null pending intent leaves nothing to start, so an error toast is
                        // shown and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            // Both entries play the track the same way.
            case MENU_ITEM_PLAY_ONLY:
            case MENU_ITEM_PLAY_AND_ENQUEUE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_ITEM_PAUSE:
                if (audioService != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // position is its current track. For any other row nothing is sent.
                    if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_STOP:
                if (audioService != null) {
                    if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            case MENU_ITEM_REMOVE_STATUS:
                // For the current track of the service's playlist, the saved position is cleared
                // and the cached progress reset to 0. For any other track only the cached progress
                // is reset, which needs the cache service. The list is redrawn when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changedState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        }
                        changedState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        changedState = true;
                    }
                    if (changedState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above consumes the event, even when its preconditions failed and
        // nothing was done.
        return true;    // in case of fall through case due to break, return true
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The cancel listener stops the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one. If no task is running, it leaves the state alone.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. Both buttons clear
                // showingTrackInfo, so a later recreation does not reopen the dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including the automatic re-show after recreation. For the info
        // dialog it fills each section from the saved fields. For the progress dialog it starts
        // the lookup.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each section's heading, divider line and text are shown only when the value is
            // non-empty, and set to GONE otherwise. A missing title shows the track_has_no_title
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the restored text has been
                            // laid out. Before layout the content has no height, so the saved
                            // offset would have nowhere to scroll to.
                            scrollView.post(new Runnable() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Captured in a final local because the listeners below outlive this call, and
            // showTrackInfo clears pendingItem before they would read it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's metadata is fetched by ItemPicker only when its URL differs from
                // lastBadHtml. If it matches, the dialog is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        MetadataReadynessListener listener = new MetadataReadynessListener() {
                            public void onMetadataReady(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ItemPicker picker = new ItemPicker(listener);
                        pendingTask = picker;
                        picker.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataReadynessListener trackInfoTaskListener = new MetadataReadynessListener() {
                        public void onMetadataReady(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are opened relative to the playlist folder. For example, folder
                    // "sounds" and url "bell.mp3" give "sounds/bell.mp3", and an empty or null
                    // folder leaves the url alone. If opening fails, the pending state is cleared
                    // and empty metadata is shown.
                    if (item.isAsset()) {
                        TrackInfoTask assetTask = new TrackInfoTask(trackInfoTaskListener);
                        pendingTask = assetTask;
                        try {
                            String resourcePath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                resourcePath = folder + "/" + resourcePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(resourcePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoTaskListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, for example after a restore that lost it, the progress
                // dialog is removed in a posted runnable so that it happens after the current
                // showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track position comes from pendingItemId, and the request code is the menu group that
        // startSetForType used. Only the first result is checked because one permission was
        // requested. The pending ids are cleared whatever the outcome.
        int itemId = pendingItemId; // the item Id the permission was requested for
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(itemId, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(itemId, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(itemId, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The system settings screen returns no useful result, so the permission is checked
            // again directly. If it is now granted, the saved request goes on to the
            // storage-permission step; otherwise the pending ids are dropped.
            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                boolean ok = canWriteSettings();
                if (ok) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        startSetForType(pendingGroupId, pendingItemId);
                    }
                } else {
                    // permission not granted; forget the pending request
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onToolbarSwatchReady(int darkSwatch, int vibrantColor) {
        // save the swatch color used for the action bar
        if (darkSwatch != -1) {
            toolbarSwatch = darkSwatch;
        }
    }

    /**
     * Shares one row from the context menu using describeItem. It shows an error toast when the
     * playlist or the item is missing.
     */
    private void shareItem(int position) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {

                String sharedContent = describeItem(currentItem);
                if (sharedContent.length() == 0) {
                    sharedContent = getString(R.string.listening_to, AppText.getText(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedContent);
                startActivity(sendIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" and leaves out missing parts. For example, title
     * "Bell", artist "A", album "B" and no year give "Bell (A, B)", followed by the URL when the
     * item allows sharing it. With no title only the URL is used. The result is wrapped in the
     * listening_to format, or empty when there is neither.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String trackTitle = item.title;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += item.artist;
                    if (hasAlbum) {
                        trackTitle += ", " + item.album;
                    }
                    if (hasYear) {
                        trackTitle += ", " + item.year;
                    }
                } else if (hasAlbum) {
                    trackTitle += item.album;
                    if (hasYear) {
                        trackTitle += ", " + item.year;
                    }
                } else if (hasYear) {
                    trackTitle += item.year;
                }
                trackTitle += ")";
            }
            result = trackTitle;
            if (item.hasUrl()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            result = item.url;
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    protected void onUserLeaveHint() {
        // Leaving the activity, for example with the Home button, stops playback unless a
        // configuration change is being retained.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    protected void onStop() {
        // The playlist is saved before the service is unbound. Resetting both bind flags lets the
        // next onStart bind again. The cached title and seek bar views are dropped so they are
        // looked up afresh, and any refresh progress is cleared.
        super.onStop();
        // we only have to save the playlist if we are configured to be able to expand it
        if (playlistExpandable && !Audio591492_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind the audio service
        if (serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on pause only if the rotation is unchanged since onCreate. For example,
        // starting at rotation 0 and pausing at rotation 1 means the activity is being rebuilt for
        // the new orientation, so the music keeps playing. The scroll position is saved either
        // way.
        if (audioService != null && audioService.isPlaying()) {
            // stop playback unless the pause comes with a change of the display rotation
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotationValue == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        savePlaylistIndex();
        configurationChanging = false;
    }

    protected void onRestart() {
        super.onRestart();

        // the playlist may be reloadable; ask the playlist manager for it and reload if it was saved already
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio591492_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        // Stops playback unless the destruction is a retained configuration change. It then
        // cancels any running lookup and drops the service reference.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here are read back in onCreate. The dialog's scroll offset is taken
        // from the live view only while the dialog is showing, and otherwise it is not written, so
        // onCreate falls back to 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // the activity is recreated for a configuration change, so playback is not stopped on destroy
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setRingtone(int itemId, int ringtoneType) {
        // Requires mounted external storage, a valid track position, a track that is not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast. On
        // success SetRingtoneService receives the item, the playlist folder and the type, and
        // reports back through SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException instead of
        // returning a name.
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The mode goes to the service, the playlist and the shared preferences file. That file is
        // the same one getRepeatMode reads, so the choice survives destruction. commit writes
        // synchronously before returning.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // store the repeat mode in preferences, in case we get destroyed
        SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                // The single toast is created lazily and its text replaced, so a quick series of
                // changes shows only the latest message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    private static String getEventName() {
        String logClass = "Soundboard";
        // Returns "soundboard_event", the lower-cased class label followed by "_event".
        String result = logClass.toLowerCase() + "_event";
        return result;
    }

    private void setStatusText(String text) {
        // Stores the text so it can be saved across recreation, and shows it in the title view,
        // which is looked up again after onStop clears it.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandRefreshAction() {
        // If the refresh item exists, it is acted on right away and nothing stays pending.
        // Otherwise refreshProgressPending is set so that onCreateOptionsMenu applies the request
        // once the item exists.
        boolean startProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        refreshProgressPending = startProgress;
    }

    void collapseRefreshAction() {
        // Acts on the refresh item only if it exists, but clears the pending flag in every case.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    private void expandPlaylist() {
        // ask the playlist manager to expand the playlist from the resource arrays and save it
        Intent expandIntent = new Intent("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591492_PlaylistManager.class);
        // The manager is seeded with an expander carrying the playlist's name, load mode, stored
        // shuffle and repeat modes, and this activity's class. The intent names the four resource
        // arrays to expand from and asks for the result to be saved to the JSON file. The outcome
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio591492/playlist_1023694_893159_591492";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio591492_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591492_track_files);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591492_track_titles);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591492_track_descriptions);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591492_track_types);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591492_playlist.json");
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        expandRefreshAction();    // show progress
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        Intent loadIntent = new Intent("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.LOAD", null,
                this, Audio591492_PlaylistManager.class);
        loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591492_playlist.json");
        loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelretia.andnewringtones.Audio591492.PlaylistManager.action.SAVE", null,
                this, Audio591492_PlaylistManager.class);
        saveIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591492_playlist.json");
        // The playlist reaches the manager through its static setPlaylist before the save intent
        // is started. The intent itself carries only the file name.
        Audio591492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the playlist's current index first, so the list highlights the track even when
     * playback cannot start. The service is told to play only when the adapter returns an item for
     * that index and the service is bound. If the binding was lost, the play intent is also used
     * to bind again.
     */
    private void playTrack(int trackIndex) {
        // start playing on the service
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setPlayOnLoad(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // the title view is looked up again on its next use
                titleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True only when the service is bound to this activity and holds a playlist that our playlist
     * reports as the same.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void savePlaylistIndex() {
        if (layoutManager != null) {
            // Stores the first fully visible row under "listIndex" in the activity's own
            // preferences, for refreshPlaylistView to restore. -1, returned when no row is fully
            // visible, is stored as 0.
            int firstShownPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstShownPosition == RecyclerView.NO_POSITION) {
                firstShownPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstShownPosition);
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M the write-settings permission is granted at install time, so the check
        // passes. From M on it depends on the user's choice in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int groupId, int itemId) {
        // The ids are stored before the explanation is shown so onActivityResult can continue the
        // request. OK opens the system write-settings screen for this package, and any other
        // button or a cancel clears the ids.
        pendingGroupId = groupId;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionRationale(message, okListener, cancelListener);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPhoneCapable() {
        // Only a device whose phone type is PHONE_TYPE_NONE counts as lacking a phone. If no
        // telephony manager is available, the device is treated as phone-capable.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // a device without a phone radio can't use a ringtone
                result = false;
            }
        }
        return result;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file at the path the
        // service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Called from lookup task callbacks or posted runnables. Pending state is cleared at once,
        // and all dialog work is posted to the handler so it runs on the handler's thread after
        // the current callback returns.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With real metadata, the song title is appended after a blank line. For
                    // example, item "Radio" and song "Tune" give "Radio", an empty line, then
                    // "Tune". The status, listener counts and bitrate fill the stream section.
                    // Empty or missing metadata leaves only the item title and an empty stream
                    // section.
                    if (info != null && info != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title);
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections. The scroll offset resets to 0 for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL that differs from lastBadHtml, including every URL while
        // lastBadHtml is still null. A null URL gives false.
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    private void startSetForType(int groupId, int itemId) {
        // Second gate of the set-sound flow. The ids are stored before any dialog or permission
        // request so the later callbacks can find the track. If storage permission is already
        // granted, the sound is set right away and the ids are cleared.
        pendingGroupId = groupId;
        pendingItemId = itemId;

        // see if we have permission to write to external storage
        boolean ok = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!ok) {
            // see if we have to show a permission rationale
            boolean showRequest = (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // If the system says an explanation is due, it is shown first, and OK then requests
            // the permission. Otherwise the permission is requested straight away. In both cases
            // the menu group is the request code, which onRequestPermissionsResult maps back to a
            // sound type.
            if (showRequest) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingGroupId when the button is clicked rather than the
                                // groupId argument. The two stay equal unless something clears the
                                // field first.
                                ActivityCompat.requestPermissions(
                                        Audio591492.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionRationale(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Menu groups map to sound types through this switch because the numbers differ, for
            // example group 3 becomes type 4. Unknown groups set nothing but still clear the
            // pending ids.
            switch (groupId) {
                case MENU_ITEM_RINGTONE:
                    setRingtone(itemId, RINGTONE_TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION_SOUND:
                    setRingtone(itemId, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case MENU_ITEM_ALARM_SOUND:
                    setRingtone(itemId, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    void refreshPlaylistView() {
        // The adapter is created on the first call and given the new playlist afterwards, so the
        // list never holds two adapters. The saved scroll position is restored every time the
        // playlist changes.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591492);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // set the first shown item from preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstShownIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstShownIndex);
            }
        }
        // see if we need to auto-play an item
        if (playlist != null && audioService != null) {
            boolean activelyPlaying = false;
            // see if we actually have a track to autoplay, or if we were just asked to play the first track
            if (autoPlayTrack >= 0) {

                activelyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activelyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                activelyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activelyPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name is turned back into an enum with valueOf, so a name that is not a
            // RepeatMode constant throws IllegalArgumentException. OFF is the default when nothing
            // has been stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As written, this always returns SEQUENTIAL, whatever the playlist or service holds.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is doing. doInBackground returns whether any record changed, and onPostExecute
     * redraws the list only for a change in a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        protected Object doInBackground(final Object... args) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean networkOnline = NetworkState.isOnline();
                if (audioService == null) {
                    // the service is not running, so only the cache flags are checked
                    int z = playlist.size();
                    for (int i = 0; i < z; i ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = (cacheAvailable && isCachedFileAvailable(cacheItem.fileName));
                                    if (!cached) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // the item was downloaded; mark it cached if its file is still there
                                    boolean cached = (cacheAvailable && isCachedFileAvailable(cacheItem.fileName));
                                    if (cached) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // there is a service that might be actively playing a current item
                    boolean serviceOnPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    AudioItem currentItem = (serviceOnPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int z = playlist.size();
                    for (int i = 0; i < z; i ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameUrl = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = (cacheAvailable && isCachedFileAvailable(cacheItem.fileName));
                                    if (!cached) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // the item was downloaded; mark it cached if its file is still there
                                    boolean cached = (cacheAvailable && isCachedFileAvailable(cacheItem.fileName));
                                    if (cached) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued remote, non-live items start downloading while the
                                // network is online. A row marked PLAYING or STREAMING that is not
                                // the service's current track of this playlist is reset to
                                // STOPPED.
                                if (networkOnline && status == CacheItem.ItemStatus.QUEUED) {
                                    // schedule the download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) && (!serviceOnPlaylist || !sameUrl)) {
                                    audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the status as it is.
                            if (serviceOnPlaylist && sameUrl) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            return changed;
        }

        protected void onCancelled() {

        }

        protected void onPostExecute(final Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        public void onReceive(Context context, Intent receiveIntent) {
            String action = receiveIntent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another soundboard's playback never moves this seek bar or list.
            boolean isOurPlaylist = isPlayingThisPlaylist();
            if (!isOurPlaylist) {
                return;
            }
            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
                receiveIntent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                receiveIntent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which resets the seek bar and time text
                    // to the start.
                    int position = receiveIntent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                }
            } else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = receiveIntent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                // Service errors are shown in the title view through setStatusText, which also
                // keeps them for restoring after recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        public void onReceive(Context context, Intent receiveIntent) {
            String action = receiveIntent.getAction();
            if ("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // we don't have to do anything here; just receive the broadcast
            } else if ("com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        public void onReceive(Context context, Intent receiveIntent) {
            String action = receiveIntent.getAction();
            if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isOurPlaylist;
                // Worked out before playlist is replaced, because afterwards the comparison would
                // be against the newly loaded list. It is true when the service has no playlist or
                // holds one that is the same as ours.
                isOurPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(
                                playlist)));

                // The stored shuffle and repeat modes override those in the loaded file. The
                // result is shown and then saved again, so the file keeps the current modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // if it was our playlist that we just reloaded,
                    // then we have to also reload the service's playlist
                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOurPlaylist;
                isOurPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(
                                playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    // if it was our playlist that we just reloaded,
                    // then we have to also reload the service's playlist
                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // always collapse the action, in case it wasn't triggered by us
                collapseRefreshAction();
            } else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.Audio591492.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING ends
                // the refresh progress, and loading and saving errors are ignored here.
                String status = receiveIntent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // stop showing the refresh progress
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }

        /**
         * Hands the service a newly loaded playlist while keeping its place. Both callers have
         * already set playlist to loadedPlaylist, so matches is checked against that same object.
         * If the service holds an unrelated playlist, the method returns without handing anything
         * over.
         */
        private void updatePlaylist(final Playlist loadedPlaylist) {
            // carry the service's current track over to the newly loaded playlist
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkConsistency();
                    if (!servicePlaylist.contentEquals(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        int indexOfCurrent = servicePlaylist.getCurrentIndex();
                        // The service playlist's index is kept if the new list's item there is the
                        // service's current item. Otherwise the current item is looked up in the new list,
                        // first as an item and then by URL. For example, if the service is at
                        // index 3, its item differs, and the URL is found at 5, the new list's
                        // current index becomes 5. The index is applied only when it is valid.
                        if (indexOfCurrent == -1 || !AudioItem.areSame(loadedPlaylist.getItem(indexOfCurrent), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                indexOfCurrent = loadedPlaylist.indexOf(currentItem);
                                if (indexOfCurrent == -1) {
                                    indexOfCurrent = loadedPlaylist.indexOfUrl(currentItem.url);    // try matching by URL
                                }
                            } else {
                                indexOfCurrent = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(indexOfCurrent)) {
                            loadedPlaylist.setCurrentIndex(indexOfCurrent);
                        }
                    }
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 1;
            }
        }

    }

}
