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
import android.support.v4.content.LocalBroadcastManager;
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
 * Passes itself to PlaylistAdapter as both the row-click and the row-context-menu listener, and to
 * the transport buttons as their click listener. All three callbacks read and change the shared
 * playlist and audioService fields.
 */
public class Audio591499 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Context-menu group ids choose the branch in onContextItemSelected, while each menu item's id
     * carries the playlist position it acts on. Keep these distinct from each other so one switch
     * can dispatch on them.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_START_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_NO_REFRESH = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_FROM_LOCAL_STORAGE = 19;
    /**
     * Permission request codes are passed to requestPermissions and also stored in
     * permissionRequestCode. onRequestPermissionsResult and applyWithPermission map them back to a
     * RingtoneManager sound type, so each value must stay unique among the codes handled there.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending set-as-sound request.
     */
    private static final int SETTINGS_MODIFY_REQUEST_CODE = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * PROGRESS_TRACK_INFO shows while metadata is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_TRACK_INFO = 3;
    /**
     * KEY_LIST_INDEX and KEY_REPEAT_MODE are SharedPreferences keys that survive process restarts.
     * The remaining keys name entries in the instance-state Bundle written by onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final int DEFAULT_TRACK_INFO_SCROLL_Y = 0;
    /**
     * 86400000 ms is 24 hours, the age limit passed with an ordinary playlist load. The zero limit
     * below is passed instead when onCreate is restoring track-info state.
     */
    private static final long MAX_AUTO_PLAYLIST_AGE_MILLIS = 86400000L;
    private static final long MAX_REFRESH_PLAYLIST_AGE_MILLIS = 0;
    /**
     * Compared as an int with AudioService.getPosition() in progressUpdater to tell an unknown
     * position from a real one.
     */
    private static final long UNKNOWN_POSITION = -1;
    /**
     * Interval at which progressUpdater reposts itself while the service reports it is playing.
     */
    private static final int REPEAT_DELAY_MILLISECONDS = 1000;
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Together with pendingTrackIndex, holds a set-as-sound request that is waiting for a dialog,
     * the settings screen or the permission result. -1 means nothing is pending; each cancel,
     * denial or completed request puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by audioServiceConnection when the bind completes and nulled in onDestroy. Nearly every
     * playback path checks it for null first, because clicks can arrive before the bind finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheBinding;
    /**
     * Replaced in three places: by the service's own instance when it holds the same playlist at
     * connect time, by the playlist manager's loaded or expanded playlist, or by the
     * resource-built playlist in onCreate.
     */
    private Playlist playlist;
    int trackInfoScrollY;
    private TextView trackTitleView;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    PlaylistLoadTask pendingTask;
    /**
     * serviceStarted records that bindService was called in this start cycle, while serviceBound
     * records that the connection callback actually arrived. onStop unbinds on serviceStarted so
     * it can undo a bind that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and they are checked again
     * when an entry is chosen.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background callbacks touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared in onPause. onDestroy and onUserLeaveHint check it so they
     * do not stop playback just because of a rotation.
     */
    private boolean configChanging;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from a real departure.
     */
    private int displayRotation = -1;
    private boolean refreshOnStart;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * used at most once, by refreshList or by the service connection, whichever first finds both a
     * playlist and the service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Remembers that the refresh spinner should be running even though the refresh menu item does
     * not exist yet. onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean progressWhenReady;
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only when the
     * playlist is expandable through the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * URL that hasNewHtml rejects. When a live stream's URL equals it, the track-info request
     * shows empty metadata instead of starting a fetch. Declaring it volatile makes a write from
     * one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Last status or error message shown in the track title view. It is saved in the instance
     * state so onCreate can show it again.
     */
    private String statusText;

    /**
     * Yields "soundboard_event": "Soundboard" lowercased with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591499_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Forgets the pending fetch, its item and the saved scroll offset, so the next track-info
     * dialog starts from the top. It drops the task reference without cancelling the task.
     */
    void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * From API 23 (M) on, changing the system ringtone needs the special WRITE_SETTINGS grant,
     * which Settings.System.canWrite reports. Earlier versions treat it as granted.
     */
    private boolean canWriteSettings() {
        boolean permitted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE returns false. Callers use this to hide or refuse the ringtone option on
     * devices that cannot take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean telephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony;
    }

    /**
     * First step of setting a sound on API 23+: it records the request, then asks the user to
     * allow system-settings changes. OK opens the system write-settings screen for this package,
     * and onActivityResult then re-checks and continues through applyWithPermission.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The negative button uses this same listener, so any button other than positive
                // falls to default and drops the pending request, just as cancelling the dialog
                // does.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                        startActivityForResult(intent, SETTINGS_MODIFY_REQUEST_CODE);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                handler, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * The same OnClickListener serves both buttons, so the handler must tell them apart by the
     * which argument. A back-press or outside touch reaches cancelHandler instead.
     */
    private void showConfirmDialog(String confirm, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirm).setPositiveButton(android.R.string.ok,
                handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted it calls setAsSound now and clears the pending pair. If the user denied it
     * before, it explains with a dialog first; otherwise it asks the system directly. In both of
     * those paths the pair stays set for onRequestPermissionsResult, which reads pendingTrackIndex
     * to finish the job.
     */
    private void applyWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        boolean triedPermission = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio591499.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Marks the one path that finished synchronously, so the block after the if can clear
            // the pending pair. The asynchronous paths must keep it for the permission callback.
            triedPermission = true;
            // Maps the request code to a RingtoneManager type. An unknown code does nothing and
            // still clears the pending pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        if (triedPermission) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Dispatches the transport buttons by view id. Play hands this playlist to the service and
     * starts the play action at the playlist's current index. Prev and next go to the service only
     * while it is playing this very playlist. Otherwise they move the local cursor and redraw the
     * rows, so the chosen track is the one Play starts later.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to track 0 when no playlist has been built or loaded yet.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service intents and are silently ignored until the
                // service connection has delivered audioService.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlaybackActive is false when the service is unbound or is playing another
            // playlist, and in that case the skip only moves this playlist's own cursor.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF. setRepeatMode
            // applies each new mode to the service and the playlist, persists it and shows a
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. If the menu has not
     * been built yet, it sets progressWhenReady so onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshProgress() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        }
        progressWhenReady = waiting;
    }

    /**
     * Collapses the spinner if the item exists and always clears progressWhenReady, so a menu
     * rebuilt later does not restart it.
     */
    void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it. When no row is fully
     * visible (for example an empty list) layoutManager gives NO_POSITION, and 0 is stored
     * instead. commit writes synchronously, so the value is on disk before the next refreshList
     * reads it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = 0;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service is playing the
     * same playlist as this activity. It decides whether skip buttons and service broadcasts apply
     * here.
     */
    private boolean isPlaybackActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Publishes the playlist in the manager's static slot before starting the SAVE action, because
     * the intent carries only the file name. Reordering these two steps would let the service save
     * whatever the slot held before.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelretia.andnewringtones.Audio591499.PlaylistManager.action.SAVE", null,
                this, Audio591499_PlaylistManager.class);
        saveIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
                "Audio591499_playlist.json");
        Audio591499_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge along. The outcome returns
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.pelretia.andnewringtones.Audio591499.PlaylistManager.action.LOAD", null, this,
                Audio591499_PlaylistManager.class);
        loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
                "Audio591499_playlist.json");
        loadIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager: it builds a playlist carrying this activity's id,
     * modes and owner class, places it in the static slot, and sends the track resource array ids
     * with SAVE_AFTER_EXPANDING set. The spinner runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelretia.andnewringtones.Audio591499.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591499_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio591499/playlist_1023694_893159_591499";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local variable shadows the playlist field, so the visible list keeps its current
        // playlist until the expanded one arrives by broadcast.
        Playlist playlist = expander.build();
        Audio591499_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591499_track_files);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591499_track_titles);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591499_track_descriptions);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591499_track_types);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME",
                "Audio591499_playlist.json");
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and only swaps the playlist on later calls,
     * then scrolls to the saved list index. It then handles any pending autoplay once. A track
     * starts only when the service is stopped, or paused on another playlist, so a track already
     * playing here is never interrupted. Without both a playlist and the service it returns early,
     * and the autoplay index stays pending for onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio591499));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrackIndex);
            }
            // The autoplay request is consumed even when the service state blocked playback, so it
            // does not fire on a later refresh.
            autoPlayTrackIndex = -1;
        } else if (refreshOnStart) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        } else {
            // Only the two autoplay branches reach the line below. Any other call leaves
            // refreshOnStart as it is.
            return;
        }
        refreshOnStart = false;
    }

    /**
     * Moves the playlist cursor, then asks the adapter for the row item as a check that the index
     * is valid before starting the service's play action. It clears trackTitleView so showStatus
     * finds the view again. If the service is not yet bound, it binds with the same play intent,
     * and the connection callback will assign audioService.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a ringtone is requested on a device without telephony. Otherwise it hands the item,
     * the playlist folder and the RingtoneManager type to SetRingtoneService, which replies
     * through the SetRingtoneService broadcasts that SetRingtoneReceiver listens for. An
     * out-of-range position yields a null item and the "could not get selected item" toast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            item = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into the user-facing name used in error toasts. Any type other
     * than ringtone, notification or alarm throws IllegalArgumentException, so callers must pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        int typeNameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        name = getString(typeNameId);
        return name;
    }

    /**
     * Reads the persisted repeat mode from a named preferences file, not the activity-private one
     * used for the list index, and defaults to OFF when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name. The playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.pelretia.andnewringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * mode is assigned SEQUENTIAL before any fallback is checked, so each later null test is false
     * and the method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        if (mode == null && this.playlist != null) {
            mode = this.playlist.shuffleMode;
        }
        if (mode == null && this.audioService != null) {
            mode = this.audioService.getShuffleMode();
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, and persists its name for
     * getRepeatMode and onPrepareOptionsMenu. A null or empty toastText skips the toast, which is
     * how the options-menu path calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.pelretia.andnewringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is created lazily and reused, so rapid taps replace its text instead
                // of queueing a new toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The binder is a ServiceBinder whose serviceReference yields the AudioService. On connect the
     * service either receives this playlist (when its own is null or empty), or, when it already
     * holds the same playlist, its instance is adopted so the rows show its live cursor and state.
     * When the service holds a different non-empty playlist, that playlist is left in place.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Reuse the service's playlist if it has one; otherwise hand ours over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Handles the case where refreshList ran before the service was bound. The
                // autoplay index, or track 0 for refreshOnStart, is played here and consumed, and
                // this path does not apply refreshList's stopped-or-paused check.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshOnStart = false;
                } else if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service first selects its data file and then requests the cache load,
     * in that order. On disconnect both cache flags are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestCacheLoad("Audio591499_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the share line for an item: the title plus a parenthesised list of the artist, album
     * and year values that are present, then the URL if the item has one. For example title
     * "Song", artist "A", album "B" and a URL gives "Song (A, B) <url>" inside the listening_to
     * string. An item with no title uses its bare URL. A null item, or one with neither, gives "",
     * and callers then substitute the app text.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                trackInfo += item.title + " (";
                if (haveArtist) {
                    trackInfo += artist;
                    if (haveAlbum) {
                        trackInfo += ", " + album;
                    }
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                } else if (haveAlbum) {
                    trackInfo += album;
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                } else if (haveYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            } else {
                trackInfo = item.title;
            }
            if (item.hasUrl()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackInfo = item.url;
        }
        String text = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
        return text;
    }

    /**
     * Negative positions, such as a row that has already left the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the row position as its item id
     * and the action as its group id, which onContextItemSelected decodes. The ringtone entry
     * needs telephony, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item's id is the playlist position set in onCreateItemContextMenu, and -1 is passed
     * to the superclass. Sound entries go through canWriteSettings: with the grant they continue
     * to the storage-permission step, and without it the write-settings request comes first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent cacheIntent;
            RecyclerView.Adapter adapter;

            // Every group handled here consumes the selection, even when nothing could be done.
            consumed = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareAllowed) {
                        // Shares the same text format as the share option in the options menu, but
                        // for the long-pressed row rather than the track now playing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = getNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppText.getText(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    // Stores the item in pendingItem before showDialog, because onPrepareDialog
                    // reads pendingItem to decide which fetch to start.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    // Only cacheable, non-live items are downloaded. The cache is given a
                    // PendingIntent that will start AudioService playing this position of this
                    // playlist, and a second PendingIntent that can reload the playlist file.
                    // Fresh IdGenerator request codes keep the PendingIntents from matching
                    // earlier ones, which the system would otherwise reuse.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591499_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio591499_PlaylistManager.createLoadIntent(this,
                                    "Audio591499_playlist.json");
                            PendingIntent load_intent =
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0);
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT",
                                    load_intent);
                            PendingIntent play_intent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (play_intent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is requested by starting AudioCacheService with the
                                // URL, the autoplay flag and the play PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url,
                                            false, true, play_intent);
                                } else {
                                    cacheIntent = new Intent(
                                            "com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT",
                                            play_intent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_START_DOWNLOAD:
                    // Plain download with no autoplay. It is sent by direct call when the cache
                    // service is bound, or by DOWNLOAD intent when it is not.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                cacheIntent = new Intent(
                                        "com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD:
                    // Cancelling needs the bound cache service; with no binding the request is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_PLAY:
                case CONTEXT_MENU_GROUP_ID_PLAY_NO_REFRESH:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    // Pause and stop act only when the long-pressed row is the current track of
                    // the playlist the service is playing, so long-pressing another row cannot
                    // pause unrelated playback.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the track now playing, resets the service's playback and zeroes its saved
                // progress in the cache. For any other row it only zeroes the saved progress,
                // which needs the cache service. Rows are redrawn only if something changed.
                case CONTEXT_MENU_GROUP_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setPlayOnLoad(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_DELETE_FROM_LOCAL_STORAGE:
                    // Removes the item's local copy, by direct call when the cache service is
                    // bound or by DELETE intent when it is not.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                cacheIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Runs on the main thread through seekBar.postDelayed: it copies the service position into the
     * seek bar and the time label, showing "0:00" when the position is unknown. It reposts itself
     * only while the service is playing, so it stops after playback stops or once onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != (int) UNKNOWN_POSITION) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater,
                        REPEAT_DELAY_MILLISECONDS);
            }
        }
    };

    /**
     * Each run shows or hides the current-time label according to blinkVisible and then flips the
     * flag, so consecutive runs alternate visible and invisible. BlinkHelper decides when it runs.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets up the list, restores the track-info and refresh flags from the bundle, and reads the
     * autoplay extra. It then picks the playlist source. If the manager is idle, an expandable
     * playlist is loaded from its saved file, and a plain one is built from the resource arrays
     * and shown immediately. If the manager is already busy, no new job starts; the flags are set
     * and the spinner resumes only while an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591499_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean configurationRestored = false;
        // -1 marks the theme color as not yet read.
        if (themeColor == -1) {
            themeColor = AppText.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem =
                    savedInstanceState.
                            getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means a track-info fetch was running when state was saved. The
            // playlist load below then uses the zero age limit.
            if (pendingItem != null) {
                configurationRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y,
                    DEFAULT_TRACK_INFO_SCROLL_Y);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }
            progressWhenReady =
                    savedInstanceState.
                            getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.
                            getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.
                            getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnStart = false;
        // Skips starting another manager job while one is still running, for example across a
        // rotation. Its result will still arrive through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio591499_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio591499_track_types, R.array.Audio591499_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = MAX_AUTO_PLAYLIST_AGE_MILLIS;
                if (showingTrackInfo || configurationRestored) {
                    maxAge = MAX_REFRESH_PLAYLIST_AGE_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, so refreshList can show it without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591499/playlist_1023694_893159_591499";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio591499_track_files,
                        R.array.Audio591499_track_titles, R.array.Audio591499_track_descriptions,
                        R.array.Audio591499_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a restore the bundle already supplied these flags, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio591499_track_types,
                                R.array.Audio591499_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio591499_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
        // Baseline rotation for onPause, which stops playback only when the rotation has not
        // changed.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds the soundboard service with its START action once per start cycle, guarded by both
     * flags. audioServiceConnection then receives the service. Each receiver is registered only
     * when its field is null, and onStop unregisters and nulls it, so repeated starts do not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * For an expandable playlist it re-syncs with what the manager finished while the activity was
     * stopped: an EXPANDED status triggers a fresh expansion and a SAVED status reloads the file
     * with the 24-hour limit. Any other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio591499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AUTO_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    /**
     * Shows share as a permanent toolbar action, or removes it. The refresh item is kept and
     * remembered in refreshMenuItem only when needRefreshAction is set, and a spinner deferred by
     * startRefreshProgress is started here once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean scrollToCurrentTrackEnabled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, scrollToCurrentTrackEnabled);
    }

    /**
     * Checks the repeat submenu entry that matches the persisted repeat mode each time the menu
     * opens, so it follows changes made through the repeat indicator.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position first so the rebuilt list can return to it, then expands.
     * Share prefers the service's now-playing text, dropping the no_track placeholder and adding
     * the current URL. Without an active service it describes the playlist's current item, and
     * with nothing to describe it falls back to the app text. Repeat choices are consumed only
     * when a playlist exists; everything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.url;
                    }
                } else {
                    if (playlist != null) {
                        AudioItem item2 = null;
                        int index = playlist.getCurrentIndex();
                        // An index of -1 means the playlist has no current track, so the share
                        // text stays empty and the fallback below applies.
                        if (index != -1) {
                            item2 = playlist.getCurrentItem();
                            nowPlayingText = getNowPlayingText(item2);
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppText.getText(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * For an expandable playlist it saves unless the manager is already saving. It cancels the
     * cache sync task and unbinds only when this cycle called bindService, since unbinding a
     * connection that was never bound throws IllegalArgumentException. It unregisters every
     * receiver and drops view references. Nulling seekBar ends the progressUpdater loop on its
     * next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean persistent = Audio591499_PlaylistManager.isSaving(this);
            if (!persistent) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops playback when the service is playing and the rotation matches the one seen in
     * onCreate. A changed rotation is taken as a configuration change, and playback goes on.
     * configChanging is cleared here and set again by onRetainCustomNonConfigurationInstance if a
     * recreation follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback unless the activity is only being recreated for a configuration change. It
     * cancels any track-info fetch and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null &&
                !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * PROGRESS_TRACK_INFO is an indeterminate spinner. Cancelling it cancels the running fetch and
     * removes the dialog, so the managed-dialog cache builds a fresh one next time.
     * DIALOG_TRACK_INFO inflates trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for its scroll offset, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For PROGRESS_TRACK_INFO it starts the fetch that matches the item kind. A live stream runs
     * ItemPicker on its URL unless hasNewHtml rejects it, in which case the info shows at once
     * with empty metadata. An asset runs TrackInfoTask on its file descriptor, and any other item
     * runs StreamInfoTask on its URL. Each handler is built with this activity and the item.
     * Without a pendingItem an error toast is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case PROGRESS_TRACK_INFO:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            Audio591499PickerListener itemHandler = new Audio591499PickerListener(this, item);
                            ItemPicker picker = new ItemPicker(itemHandler);
                            pendingTask = picker;
                            picker.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio591499InfoCallback trackInfoHandler = new Audio591499InfoCallback(this, item);
                        boolean started = false;
                        if (item.isAsset()) {
                            TrackInfoTask task =
                                    new TrackInfoTask(trackInfoHandler);
                            pendingTask = task;
                            try {
                                String entry = item.url;
                                // Asset paths are relative to the playlist folder. Folder "sounds"
                                // and url "a.mp3" open "sounds/a.mp3", while a null or empty
                                // folder opens the url unchanged.
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    entry = prefix + "/" + entry;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(entry);
                                AssetFileDescriptor[] descriptors =
                                        new AssetFileDescriptor[] {afd};
                                task.execute(descriptors);
                                started = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            StreamInfoTask task =
                                    new StreamInfoTask(trackInfoHandler);
                            pendingTask = task;
                            String[] strings = new String[] {item.url};
                            task.execute(strings);
                            started = true;
                        }
                        // Only a failed asset open reaches here. The pending fields are cleared
                        // and showing the track info without a fetch is posted to the main thread.
                        if (!started) {
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio591499ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Audio591499ErrorToast(this));
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo fields. A missing title shows
                // track_has_no_title, and each other field shows its heading, separator line and
                // text only when non-empty and hides all three with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(titleText);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out, restoring the offset saved across recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * May be called off the main thread, so the UI work is posted to mainHandler. It drops the
     * progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO. Real metadata adds
     * the song title after two line separators and a block of stream status, listener counts and
     * bitrate. Metadata is treated as empty only when it is the very instance
     * TrackMetadata.empty() returns, since the test is by reference.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        this.pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        // A non-zero streamStatus is shown as online, and zero as offline.
                        String statusFormat = metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                statusFormat + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = DEFAULT_TRACK_INFO_SCROLL_Y;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL passes.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = url != null && !url.equals(lastBadHtml);
        return hasNew;
    }

    /**
     * True only when the cache service is bound and the path is non-empty and maps, through
     * getLocalPath, to a file that exists. It does file I/O and is called from CacheSyncTask in
     * the background.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Receivers call this after assigning the new list to the playlist field, so the
        // contentEquals test compares the service's list with the new one. If the content differs
        // but the service holds another playlist, it leaves the service alone. If it is the same
        // playlist with changed content, the service's current item is found again in the new
        // list. For example, with the service on index 3 and one track inserted earlier, the item
        // at 3 no longer matches, indexOf finds 4, and the cursor moves to 4.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (!currentPlaylist.contentEquals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Runs whether or not the content changed: the new list takes over the service's
                // playback state before it replaces the service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * pendingItem is saved only while a fetch is running, which lets onCreate tell a restore in
     * mid-fetch from a normal one. The scroll offset is read from the live view only when the info
     * dialog is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll_view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null) {
                trackInfoScrollY = scroll_view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On a grant it finishes the request by setting the sound for pendingTrackIndex. An empty
     * grantResults, which the system reports when the request is interrupted, counts as a denial.
     * Every result clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen re-checks the grant, because the result code does
     * not say whether the user enabled it. On success a complete pending request continues to the
     * storage-permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == SETTINGS_MODIFY_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user leaves, for example by pressing Home. It stops playback unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    /**
     * -1 means no title color was extracted, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean ignored = false;
        return ignored;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean ignored = true;
        return ignored;
    }

    /**
     * Asks the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, so setting the flag here lets onDestroy keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. A state
     * change redraws all rows, a position change moves the seek bar and time label when the seek
     * bar exists, and an error message goes through showStatus, which also keeps it for restore.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Before installing a loaded or expanded playlist it records whether the service had no
     * playlist or was on the one being replaced. The new playlist takes the persisted repeat and
     * shuffle modes, is synced into the service and shown. If the service was following the old
     * list it gets the new one explicitly. Only a load is saved here, since expansion was asked to
     * save itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceOnMostRecentPlaylist = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    serviceOnMostRecentPlaylist =
                            currentServicePlaylist == null ||
                                    currentServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591499_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceOnMostRecentPlaylist) {
                        // serviceOnMostRecentPlaylist can only be true when audioService was
                        // non-null above, so this dereference is guarded.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist falls back to rebuilding it from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnMostRecentPlaylist = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    serviceOnMostRecentPlaylist =
                            currentServicePlaylist == null ||
                                    currentServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591499_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceOnMostRecentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if ("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelretia.andnewringtones.Audio591499.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
                // spinner.
                String status_str = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (status_str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_str);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and finds the title view lazily, because
     * playTrack and onStop null the cached reference.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reconciles the cache service's entries with files on disk and with playback for each
     * playlist item, running off the main thread while reading the activity's fields. The activity
     * field must be set before execute. It returns whether any entry changed, and onPostExecute
     * redraws the rows only for a true result from a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio591499 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                changed = false;
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item for the isSameAs comparisons below.
                    AudioItem currentItem = sameList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each item so onStop's cancel(true) ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.url;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(file)) {
                                CacheItem cacheItem = activity.cacheService.getItem(file);
                                // An entry marked cached loses its flag when the cache is
                                // unavailable or its file is missing. A DOWNLOADED entry gains the
                                // flag when its file exists and is reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean hasCached =
                                            cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasCached) {
                                        activity.cacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean hasCached =
                                            cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasCached) {
                                        activity.cacheService.setItemFlag(file, true);
                                    } else {
                                        activity.cacheService.setItemStatus(file, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the status from the entry fetched at the top of this
                                // iteration.
                                CacheItem.ItemStatus status = cacheItem.status;
                                // While online, queued downloads of cacheable, non-live items are
                                // requested again.
                                if (online && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    if (!sameList || !sameItem) {
                                        activity.cacheService.
                                                setItemStatus(file, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so its row shows the live state.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.ItemStatus status_code =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.ItemStatus.STREAMING :
                                                    CacheItem.ItemStatus.PLAYING;
                                    activity.cacheService.setItemStatus(file, status_code);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.ItemStatus status_code =
                                            CacheItem.ItemStatus.PAUSED;
                                    activity.cacheService.setItemStatus(file, status_code);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback statuses are left
                    // as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.url;
                            if (activity.cacheService.hasItem(file)) {
                                CacheItem cacheItem = activity.cacheService.getItem(file);
                                if (cacheItem.cached) {
                                    boolean hasCached =
                                            cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasCached) {
                                        activity.cacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.ItemStatus.DOWNLOADED) {
                                    changed = true;
                                    boolean hasCached =
                                            cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasCached) {
                                        activity.cacheService.setItemFlag(file, true);
                                    } else {
                                        activity.cacheService.setItemStatus(file, CacheItem.ItemStatus.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService == null) {
                }
            }
            Boolean changedObj = new Boolean(changed);
            return changedObj;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
