/*
 * Runs a soundboard screen: it shows a playlist of audio tracks in a RecyclerView and binds to a
 * playback service to play, pause, stop, step and repeat them. It can also share a track or set
 * one as ringtone, notification or alarm sound. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by a playlist manager service. That service is
 * driven by intents and answers with local broadcasts, which PlaylistManagerReceiver turns into a
 * new `playlist` and pushes into the playback service through syncServicePlaylist. Setting a sound
 * is a chain of asynchronous steps: context menu, write-settings check, storage permission, then
 * setAsSystemSound. The pending choice travels between these steps in permissionType and
 * permissionTrack. Track info uses two managed dialogs: showing the progress dialog starts a
 * background fetch in onPrepareDialog, and the result comes back through showTrackInfo, which
 * opens the info dialog.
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
 * Acts as the click listener for the transport buttons and as the row click and context-menu
 * listener of PlaylistAdapter, so one instance handles every user action on the list and the
 * player controls.
 */
public class Audio591505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; the info dialog shows fetched metadata, the other is the indeterminate
     * progress dialog shown while it is fetched.
     */
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the values 1 to 3 that setSoundWithPermission uses as runtime-permission request
     * codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Filled in by audioConnection when the binding completes and set back to null in onDestroy;
     * nearly every playback path checks it for null first, because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, the context-menu download and delete actions fall
     * back to starting the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the
     * visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog, and it is reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, written by fillTrackInfo and saved across
     * recreation; an empty or null section makes onPrepareDialog hide that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set from the context menu before the progress dialog
     * opens, saved as a parcelable in onSaveInstanceState, and cleared once info is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    PlaylistLoadTask pendingTask;
    /**
     * URL compared by isNewHtml to skip a repeat HTML fetch; it is volatile so a write from
     * another thread is seen here, and it is saved under its own state key.
     */
    volatile String lastBadHtml;
    /**
     * Chooses where the playlist comes from: true means the playlist manager service loads,
     * expands and saves it, false means onCreate builds it from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once, either when the service connects or in refreshList,
     * whichever finds both playlist and service present first.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint leave playback running while it is set.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run but could not start because the options menu
     * did not exist yet; onCreateOptionsMenu starts it, and it is kept across recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be shown; onPrepareDialog fills the dialog only when
     * it is set, and onCreate loads the playlist with a max age of 0 while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheQueue;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet assigned; onCreate fills it from AppText.getAccentColor, and the share
     * paths pass it to AppText.getText for fallback text.
     */
    int appIndex = -1;
    // -- ringtones
    private int permissionType = -1;
    /**
     * Together with permissionType this holds the pending sound request across dialogs, the
     * settings screen and the permission prompt: type 1 ringtone, 2 notification, 3 alarm, with
     * the playlist index here. -1 in both means nothing is pending, and every step that ends the
     * chain resets both.
     */
    private int permissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quickly cycling repeat modes replaces the message on screen instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int customTitleColor = -536870913;
    private int customSubtitleColor = -536870913;
    /**
     * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds only when serviceBinding
     * is set, so each bind is paired with exactly one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: they decide which context-menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them, and shareActionVisible decides whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility phase toggled by timeBlinker on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track info, error toasts) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
     * really leaving the screen.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service; on connect it reconciles the activity's playlist with
     * the service's and then performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceReference, and the result is cast to
            // AudioService, so the bound service must be an AudioService subclass.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateProgressViews();
            // Nothing is reconciled until the playlist exists; if it arrives later, refreshList
            // performs the autoplay instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty list: when it is the same playlist, the
                // activity adopts the service's instance so both share current index and playback
                // state. When it is a different playlist, the service keeps its own list
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        // refreshCacheStates returns false, so play-on-load is switched off; the
                        // call is repeated on the next line only for its effect on cache states.
                        audioService.setPlayOnLoad(refreshCacheStates());
                        refreshCacheStates();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(refreshCacheStates());
                }
                refreshCacheStates();
                // An explicit track from the intent wins: it plays, both autoplay flags are
                // cleared, and the return skips the play-track-0 branch so only one track starts.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Same binder pattern as the playback connection. The service is told which shared
            // cache file to use and asked to load this activity's own cache file, both fixed
            // names, before the item states are refreshed.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestCacheLoad("Audio591505_cache.dat");
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // cacheService itself is not cleared, so code that checks cacheService for null still
            // sees the old instance after a disconnect.
            cacheBound = false;
            cacheQueue = null;
            refreshCacheStates();
        }
    };
    /**
     * Each tick first applies the current phase and then flips it: starting from false the view is
     * hidden, on the next tick it is shown, and so on.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own once playback ends. With no progress bar it defers to updateProgressViews.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means no position is available; the bar still receives -1 and the time
                    // text shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(Audio591505.this.progressUpdater, 1000L);
                    }
                    return;
                }
                updateProgressViews();
            }
        }
    };

    /**
     * Builds share text of the form title (artist, album, year), dropping empty parts and their
     * commas and appending the URL after a space. With only a URL it shares just the URL. Example:
     * title Bell, artist Band, album Chimes, no year gives Bell (Band, Chimes) followed by the
     * URL, wrapped in the listening_to string. A null item or all-empty fields give an empty
     * string, which callers replace with the app text.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // never gets empty brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Here title is never empty, so an item with a URL always gets title, a space,
                // then the URL.
                description = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    description = item.url;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Storage permission step of the sound chain. type doubles as the request code, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound kind. Without
     * permission it either explains first through a dialog or asks directly. With permission it
     * sets the sound at once and clears the pending fields. A type outside 1 to 3 sets nothing but
     * still clears them.
     */
    private void setSoundWithPermission(final int type, int track)
    {
        permissionType = type;
        permissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The system says an explanation is due, so the OK and Cancel dialog comes first; only
            // OK leads on to the permission prompt, and Cancel, back or outside touch drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionType equals type here, so the request code still
                                    // encodes the sound kind for onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio591505.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionType = -1;
                                    permissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionType = -1;
                            permissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type)
            {
                case 1:
                    setAsSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum age
     * in milliseconds. There is no direct result: PlaylistManagerReceiver gets PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes it expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591505.PlaylistManager.action.LOAD", null, this,
            Audio591505_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591505_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog. Metadata other than TrackMetadata.empty(),
     * compared by reference, adds the song title under the item title after two line separators,
     * plus a multi-line block: online or offline status from a nonzero streamStatus, then current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked,
     * so those dialog sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves just the item title, without trailing separators.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point when a fetch finishes. Pending state is cleared first so a later save does not
     * restore a finished request. The work is posted to the handler: close the progress dialog,
     * fill the fields, reset the scroll, then showDialog, which runs onPrepareDialog for the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Updates the views, so it has to run on the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, then stores its enum name under
     * REPEAT_MODE, the key getRepeatMode reads back with valueOf. commit writes synchronously. A
     * null or empty message, as the options-menu paths pass, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity",
            MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, so each listener passed here must switch on the button
     * value; back or outside touch goes only to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Stub; always reports no change.
    private static boolean updateProgressViews()
    {
        return false;
    }

    /**
     * False when there is no cache service or no file name; otherwise checks that the file exists
     * at the service's local path. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last one whose HTML was recorded as bad; a
     * null URL gives false, so such a live stream is shown without metadata.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Write-settings step of the sound chain. OK opens the system screen for this package with
     * WRITE_SETTINGS_REQUEST_CODE, and onActivityResult resumes the chain from the stored fields.
     * Cancel, back or outside touch drop the request.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        permissionType = type;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionType = -1;
                    permissionTrack = -1;
                }
            });
    }

    /**
     * Forgets the pending fetch and resets the info dialog scroll to the top.
     */
    void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Pushes a freshly loaded playlist into the service while keeping the track the service is on.
     * When the service's list differs in content and is not the same playlist, it returns and the
     * service keeps its list. Otherwise the old current index is kept if it still points at the
     * playing item, else the item is found by equality, then by URL. Example: old index 3 now
     * holds another item and the playing item sits at 5, so the loaded list's current index
     * becomes 5. A service without a list just receives the loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkConsistency();
                // Preserve current position and track selection while refreshing.
                if (!oldPlaylist.contentEquals(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // Prefer current track if it's the same track.
                    int trackNum = oldPlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackNum), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackNum = loadedPlaylist.indexOf(currentItem);
                            if (trackNum == -1)
                            {
                                trackNum = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // An index not found stays -1 and is rejected here, leaving the loaded list's
                    // own current index.
                    if (loadedPlaylist.isValidIndex(trackNum))
                    {
                        loadedPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The playback state is carried over so the swap does not look like a stop or
                // restart to the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The text is stored so onSaveInstanceState can restore it. The view is looked up lazily and
     * cached; playTrack and onStop clear the cache so a new lookup follows.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // Stub; always reports no change.
    private static boolean updateNowPlayingText()
    {
        return false;
    }

    /**
     * Marks the track as current, then plays only when the adapter has a row at that index and the
     * service is connected: it hands the playlist over, turns off play-on-load and sends a PLAY
     * intent with TRACK_INDEX. Without a service only the selection moves. When the service is not
     * yet bound, the same intent is used to bind, and onServiceConnected picks up from there.
     */
    void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of the sound chain, checked in this order: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and, for ringtones only, a device
     * with telephony. Each failure shows a long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSystemSound(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    // Stub; always reports no change.
    private static boolean refreshCacheStates()
    {
        return false;
    }

    /**
     * Maps the three RingtoneManager type constants to display names for the error toasts; any
     * other value throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // Stub; always reports no change.
    private static boolean updatePlaylistHeader()
    {
        return false;
    }

    /**
     * "Soundboard" lowercased gives soundboard, so the result is soundboard_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. A playlist
     * shell carrying the id, manual load mode, current modes and owner class is handed over
     * through the manager's static setCurrentPlaylist before the EXPAND intent starts, so it must
     * be set first. The manager also saves the file afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.pelretia.andnewringtones.Audio591505.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio591505_PlaylistManager.class);

        // Same id string that onCreate gives the resource-built playlist.
        final String playlistName = "Audio591505" + "/playlist_1023694_893159_591505";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistName;
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio591505_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio591505_track_files);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio591505_track_titles);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio591505_track_descriptions);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio591505_track_types);
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591505_playlist.json");
        expandIntent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAction();
    }

    /**
     * Binds the playlist to the list: it creates the adapter on the first call and swaps its
     * playlist afterwards. It then scrolls to the row saved by saveListIndex, defaulting to row 0.
     * Does nothing before the RecyclerView exists.
     */
    void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591505);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences props = getPreferences(MODE_PRIVATE);
        if (props != null)
        {
            int listIndex = props.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on another playlist, so it
        // never interrupts playback or takes over a paused track of this playlist. The flags are
        // cleared either way, and they stay set only when the service is not yet connected, for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            boolean needPlay = false;
            if (autoPlayTrack >= 0)
            {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist))
                {
                    needPlay = true;
                }
                if (needPlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist))
                {
                    needPlay = true;
                }
                if (needPlay)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is missing. valueOf throws for
     * a stored string that is not a RepeatMode constant. The fallbacks to the playlist, then the
     * service, then OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is never entered and the result is always
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex in this activity's private preferences for
     * refreshList. NO_POSITION, which happens when no row is fully visible, for instance with an
     * empty list, is stored as 0. Called from onPause and before a refresh.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences props = getPreferences(MODE_PRIVATE);
            if (props != null)
            {
                SharedPreferences.Editor editor = props.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily and caches it; the update is skipped when the layout has no
     * such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service is connected and playing from this same playlist; it decides
     * whether prev and next go through the service and whether service broadcasts are handled at
     * all.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate user grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, gives false. This hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress by expanding the menu item's action view; before the menu exists
     * it only records the wish in refreshProgressActive for onCreateOptionsMenu.
     */
    private void startRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and always clears the deferred start, so a
     * spinner requested before the menu existed does not start later.
     */
    void stopRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Hands the current playlist to the manager through its static holder, which must be set
     * before the SAVE intent starts, and asks it to write the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591505.PlaylistManager.action.SAVE", null,
            this, Audio591505_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591505_playlist.json");
        Audio591505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int listIndex)
    {
        // A negative index, such as NO_POSITION from a row that is no longer bound, is ignored.
        if (listIndex < 0)
        {
            return;
        }

        playTrack(listIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the sound or share action as its group id and the playlist index as its
     * item id; onContextItemSelected decodes both. Nothing is added for an invalid index, and the
     * ringtone entry needs telephony as well as its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled)
            {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio591505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen: when writing is now allowed and a request is
     * pending, the chain continues to the storage permission step; otherwise the pending request
     * is dropped. Every result also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (permissionType != -1 && permissionTrack != -1)
                    {
                        setSoundWithPermission(permissionType, permissionTrack);
                    }
                } else {
                    permissionType = -1;
                    permissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons send action intents to the service class through startService instead of
     * calling playback methods directly, and they do nothing while the service is unbound.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over the playlist and resumes at its current index, or 0 when there
                // is none.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", (playlist != null) ?
                    playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // prev and next go through the service only when it plays this playlist; otherwise
            // they just move the local selection and redraw every row.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        // Toggle Shuffle Mode
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist.ShuffleMode newMode =
                (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String message = (newMode == Playlist.ShuffleMode.SHUFFLE) ?
                getString(R.string.audio_shuffle_is_on) :
                getString(R.string.audio_shuffle_is_off);
        // Repeat Mode
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, one, and all.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * itemId is the playlist index set in onCreateItemContextMenu, and the group id selects the
     * action; item id -1 and unknown groups go to super. Group 6 stores the item and opens the
     * progress dialog, whose onPrepareDialog starts the fetch. Groups 1 to 3 go to the storage
     * step when writing settings is allowed, otherwise through the write-settings screen first. A
     * group whose feature is switched off breaks out and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareItemEnabled)
                {
                    // Share falls back to the app's own text when the item yields no description;
                    // with no item or playlist only an error toast appears and the method still
                    // returns true.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppText.getText(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play: the PLAY intent for this track becomes a PendingIntent that the
            // cache service fires when the download completes, with a second PendingIntent inside
            // for reloading the playlist. Each gets its own IdGenerator request code, because
            // PendingIntents differing only in extras would otherwise be treated as the same one.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio591505_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio591505_PlaylistManager.createLoadIntent(this,
                            "Audio591505_playlist.json");
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with AUTOPLAY set and the PendingIntent
                            // attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download, for cacheable non-live items only; AUTOPLAY false means nothing
            // plays when it finishes.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Reset progress: for the track now playing it also resets the service's playback. For
            // other rows only the cached progress is zeroed, which needs the cache service. Rows
            // are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        audioService.resetPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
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
                break;
            // Deletes the cached file, directly through a bound cache service or by a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores state, reads autoplay from the intent, then obtains the playlist. If the manager is
     * idle, an expandable playlist is loaded from its file and the answer comes as a broadcast,
     * while a plain one is built from resource arrays and shown at once. If the manager is busy,
     * only the flags are recomputed on a fresh start, and its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591505_activity_title);

        // Views are looked up right after super.onCreate, so the layout must already be in place
        // at that point.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1)
        {
            appIndex = AppText.getAccentColor(this);
        }

        boolean firstTrackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the progress dialog was open at save time; the flag
            // makes the load below use a max age of 0.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                firstTrackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Do this after setting autoplay above.
        autoPlayPending = false;

        // Starting a load or an expand here while the manager is already busy would run a second
        // job on the same playlist file.
        if (!Audio591505_PlaylistManager.isLoadingOrExpanding(this))
        {
            final int trackTypesResId = R.array.Audio591505_track_types;
            final int trackFilesResId = R.array.Audio591505_track_files;

            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; onRestart uses the same value as a
                // literal.
                long maxAgeMillis = 24*60*60*1000l;
                if (this.showingTrackInfo || firstTrackInfoPending)
                {
                    // Ignore max age while track info is shown or pending.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591505" + "/playlist_1023694_893159_591505";
                expander = expander.withResources(this, trackFilesResId, R.array.Audio591505_track_titles,
                    R.array.Audio591505_track_descriptions, trackTypesResId);
                expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built directly, so refreshList can show it now; autoplay waits until the service
                // connects.
                this.playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591505_track_types,
                    R.array.Audio591505_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expand that was already running when the activity was
            // recreated.
            if (Audio591505_PlaylistManager.isExpanding(this))
            {
                startRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream, which playback uses, instead of the
        // ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, layout);

        // The rotation is recorded on each creation; after a rotation the recreated activity
        // records the new value, so onPause sees a mismatch only on the old instance.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }
    }

    /**
     * Called once per id until removeDialog; the info dialog keeps its root view in trackInfoView
     * so onPrepareDialog can refill it each time it is shown. OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case ID_DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                View trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = trackInfoView;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                final AlertDialog dialog = dialogBuilder.create();
                return dialog;
            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next request builds it anew; if no task is running, the cancel
                // does nothing more.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(Audio591505.ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pdialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    // --------------------
    // options menu methods
    // --------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds or removes the share and refresh actions from the flags; the refresh item is kept
        // in refreshMenuItem so the spinner methods can expand and collapse it.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, or restored from saved
            // state.
            if (refreshProgressActive)
            {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Leaving for good stops playback, but not during a configuration change. Any info fetch is
     * cancelled and the service reference dropped; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, so the menu always mirrors the
     * preference instead of its last click.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int selectedResId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        selectedResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedResId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text, ignoring the no_track placeholder, plus the
     * current item's URL. Without an active service it uses the selected track's description, and
     * with nothing at all the app's own text. Refresh saves the scroll row before expanding,
     * because the list is rebuilt. The repeat entries count as handled only with a playlist;
     * otherwise they reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        // Stop
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
        // Share
        } else if (id == R.id.share) {
            String shareText = "";

            // Use current track.
            if (audioService != null && audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }

            // Use selected track.
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to,
                    AppText.getText(Audio591505.this, appIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        // Anything not handled here goes to super.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Leaving the screen stops playback unless the rotation changed, since a rotation recreates
     * the activity and playback should go on. The list row is saved, and configChanging is reset;
     * onRetainCustomNonConfigurationInstance sets it again later in a configuration-change
     * teardown, before onDestroy reads it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop playback unless the display has been rotated.
        if (audioService != null && audioService.isPlaying())
        {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int currentRotation = display.getRotation();
                if (lastDisplayRotation == currentRotation)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio591505.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListIndex();
        configChanging = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog each section shows heading,
     * line and text when its field has text and hides all three otherwise. For the progress dialog
     * it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case ID_DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted because the ScrollView has no measured content yet when the
                            // dialog is being prepared; scrolling right away would be clamped to
                            // the top.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case ID_DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingItem;
                // No item to fetch, as when the dialog is reshown with nothing pending, so an
                // error toast is posted instead.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio591505ErrorToast(this));
                    }
                    return;
                }

                if (audioItem.type.isLiveStream())
                {
                    // Live streams: parse the station HTML for metadata, unless it failed before.
                    if (isNewHtml(audioItem.url))
                    {
                        pendingItem = audioItem;
                        Audio591505PickerListener callback = new Audio591505PickerListener(this, audioItem);
                        ItemPicker task = new ItemPicker(callback);
                        pendingTask = task;
                        task.execute(audioItem.url);
                        return;
                    }
                    // Show with no metadata.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = audioItem;
                Audio591505InfoCallback callback = new Audio591505InfoCallback(this, audioItem);
                // Asset tracks are opened as file descriptors, with the playlist folder prefixed
                // when it is set: folder sounds and URL bell.mp3 give sounds/bell.mp3. If opening
                // fails, pending state is cleared and the info is shown without metadata.
                if (audioItem.isAsset())
                {
                    TrackInfoTask task = new TrackInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        String trackUrl = audioItem.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                        {
                            trackUrl = audioFolder + "/" + trackUrl;
                        }
                        task.execute(getAssets().openFd(trackUrl));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio591505ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                pendingTask = task;
                task.execute(audioItem.url);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * The request codes are the sound types 1 to 3 set by setSoundWithPermission. A grant sets the
     * stored track as that sound; a denial or an empty result does nothing. The pending fields are
     * cleared in every case, including unrelated codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * After coming back to the screen, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, SAVED reloads the file with a one-day max
     * age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio591505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs only when the activity is torn down for a configuration change, so the flag keeps
     * onDestroy and onUserLeaveHint from stopping playback during it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those onCreate reads. The scroll offset is captured only while the info
     * dialog is showing, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service unless a binding already exists or is in progress, and
     * registers the three local receivers; each registration is undone in onStop and the field
     * nulled, so every start registers exactly once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null, this,
                SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Cancels
     * the cache sync, unbinds only if a bind was issued, unregisters and nulls the receivers so
     * onStart registers them again, drops cached views and collapses the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio591505_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        stopRefreshAction();
    }

    /**
     * -1 is treated as no color, and the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;
        }
    }

    /**
     * Called when the user leaves by their own choice, such as pressing Home; playback stops then
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, reapply the stored repeat and shuffle modes, sync it into the service and
     * redraw. Only LOADED saves, because an expand already saves itself. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service takes the new list only if it
                // has none or was playing this same playlist.
                boolean resume = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    resume = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist = Audio591505_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistHeader();
                    updateProgressViews();
                    refreshCacheStates();
                }
            } else if ("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resume = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    resume = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist = Audio591505_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheStates();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAction();
            } else if (!"com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.pelretia.andnewringtones.Audio591505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, which throws for
                // an unknown name; only an expand error changes anything, by stopping the spinner.
                String statusString = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheStates();
        }
    }

    /**
     * Playback broadcasts are ignored unless the service is playing this playlist. A state change
     * redraws all rows, a position update moves the bar and time text, and an error message goes
     * to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a progress bar the update is handed to updateProgressViews instead.
                if (progressBar != null)
                {
                    int currentPosition =
                        intent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                    return;
                }
                updateProgressViews();
            } else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)
                && "com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    // Brings the cache item states in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist and both
         * services from the background thread.
         */
        Audio591505 activity;

        /**
         * Reconciles each playlist item's cache entry with what is on disk: a cached entry whose
         * file is gone, or whose storage is unavailable, loses its flag, and a downloaded but
         * unflagged entry is flagged if its file exists or reset to NONE otherwise. With a
         * connected service it also starts queued downloads when online and sets stale PLAYING or
         * STREAMING entries to STOPPED. The loop checks isCancelled on every item so onStop can
         * stop it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isCacheAvailable();
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.ItemStatus.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                    && (!isActive || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED, and a stopped service leaves the status unchanged.
                            if (isActive && isCurrent)
                            {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // true when any cache entry was changed, which tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread; the rows are redrawn only for a run that was not cancelled and
         * changed something, and only while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
