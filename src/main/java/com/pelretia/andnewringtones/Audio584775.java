/*
 * Presents a list of bundled audio tracks, plays them through a bound audio service, and lets the
 * user set a track as ringtone, notification or alarm sound. onStart binds the service and
 * registers three local broadcast receivers; onStop saves the playlist, unbinds the service and
 * unregisters the receivers. Every service call therefore checks for a null service. The playlist
 * lives in the pl field. It is either built directly from resource arrays or loaded, expanded and
 * saved by the playlist manager service, whose results come back as broadcasts that replace pl.
 * Playback commands go to the service as intents, and track info dialogs are filled by background
 * metadata tasks whose listeners post back through uiHandler.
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

import com.pelretia.andnewringtones.Playlist.AdvanceReason;
import com.pelretia.andnewringtones.Playlist.PlaylistLoadMode;
import com.pelretia.andnewringtones.Playlist.RepeatMode;
import com.pelretia.andnewringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the list adapter's callbacks, so a tap on a row reaches onItemClick and a long press
 * reaches onCreateItemContextMenu, while toolbar buttons reach onClick.
 */
public class Audio584775 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Also read by saveListIndex and refreshPlaylistView to store and restore the first fully
     * visible row across visits.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Dialog id for the indeterminate progress dialog; showing it makes onPrepareDialog start the
     * metadata fetch for gettingTrackInfoItem.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Dialog id for the track info dialog that onPrepareDialog fills from the track* fields.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;

    /**
     * Request code for the system write-settings screen; it is kept apart from the values 1 to 3
     * so onActivityResult cannot mistake it for a permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Codes 1, 2 and 3 name the kind of sound to set. The code is stored in pendingRingtoneType
     * and also used as the runtime permission request code, so onRequestPermissionsResult can tell
     * which sound the grant was for.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = RINGTONE_PERMISSION + 1;
    private static final int ALARM_PERMISSION = NOTIFICATION_PERMISSION + 1;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group.
     */
    private static final int SET_SOUND_MENU = 1;
    private static final int SET_NOTIFICATION_SOUND_MENU = 2;
    private static final int SET_ALARM_SOUND_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;

    /**
     * Group ids for the cache and playback actions that onContextItemSelected also handles; only
     * the first four groups are added by onCreateItemContextMenu.
     */
    private static final int PLAY_AFTER_DOWNLOADING_MENU = 11;
    private static final int DOWNLOAD_NOW_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_BUT_DO_NOT_CACHE_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_FROM_CURRENT_MENU = 18;
    private static final int DELETE_CACHED_COPY_MENU = 19;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum age of the
     * saved playlist when loading.
     */
    private static final long DAILY_INTERVAL_MSECS = 86400000L;

    /**
     * A ringtone request must survive the asynchronous rationale dialog, permission prompt and
     * settings screen, so its kind and index are kept here; -1 means no request is pending, and
     * every path resets both to -1 when it ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Player type sent in each PLAYER_TYPE extra and copied into service.playerType whenever this
     * activity hands the service a playlist.
     */
    private static final int ServiceType = 1;

    private static boolean sFirstLaunch = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private AudioService service;
    private AudioCacheService cacheService;

    /**
     * The activity's playlist. It can be replaced by the playlist manager's result or by the
     * service's own instance when both hold the same list, so code must not keep an older
     * reference to it.
     */
    private Playlist pl;
    /**
     * Last status message shown in the track title view; saved to the bundle and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the track info dialog has first been created.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; it is saved across recreation, and onCreate then
     * passes a max age of 0 instead of one day when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * -1 means the accent colour has not been fetched yet; onCreate fills it once.
     */
    int accentColor = -1;

    /**
     * Contents of the track info dialog, written by setTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Vertical scroll of the dialog's description, restored by a posted scrollTo once the dialog
     * is laid out.
     */
    int trackInfoScrollY;

    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is in use, and it
     * is saved so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PlaylistLoadTask infoTask;
    /**
     * Url of the last live stream whose metadata came back empty. It is volatile so a write from
     * whichever thread runs the metadata listener is seen by later reads.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs before onDestroy during a
     * configuration change, and cleared in onPause; onDestroy and onUserLeaveHint skip stopping
     * playback while it is true.
     */
    private boolean configurationChanging;
    private AudioServiceReceiver receiver;

    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Receives playback broadcasts from the audio service between onStart and onStop and mirrors
     * them in the list, seek bar and status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Updates only apply when the service is playing this activity's playlist; otherwise
            // playback started from another screen would drive this list.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // Any state change redraws every row, so each row binds again against the new playback
            // state.
            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio584775.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop, so a position update that arrives without a seek
                // bar is dropped; the time label is looked up on first use.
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
            }
            else if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            else if ("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            else if ("com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title through setStatusText, which also stores
                // it for the saved state.
                final String errorMessage = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service: adopts loaded or expanded playlists,
     * falls back to expanding when nothing was saved, and stops the refresh spinner after an
     * expand or an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This has to be computed before pl is replaced, because isSamePlaylist compares
                // against the old pl. It is also true when the service has no playlist yet.
                boolean serviceOnMostRecentPlaylist = false;
                if (service != null) {
                    if ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(pl)) {
                        serviceOnMostRecentPlaylist = true;
                    }
                }

                // The user's stored repeat choice and the shuffle mode from getShuffleMode
                // override whatever the loaded playlist carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio584775_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    pl = playlist;
                    pl.repeatMode = repeatMode;
                    pl.shuffleMode = shuffleMode;

                    // Hands the new list to the service only when the service is on no playlist or
                    // on this same one.
                    updateServicePlaylist(pl);

                    refreshPlaylistView();

                    // Writes the merged playlist, with the current modes, back to the JSON file.
                    savePlaylist();

                    // If the service was following this playlist before the load, point it at the
                    // new instance so later index and state changes are shared.
                    if (serviceOnMostRecentPlaylist) {
                        service.setPlaylist(pl);
                        service.playerType = ServiceType;
                    }
                }
            }
            else if ("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a load, except that no save is issued, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceOnMostRecentPlaylist = false;
                if (service != null) {
                    if ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(pl)) {
                        serviceOnMostRecentPlaylist = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio584775_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    pl = playlist;
                    pl.repeatMode = repeatMode;
                    pl.shuffleMode = shuffleMode;

                    updateServicePlaylist(pl);

                    refreshPlaylistView();

                    if (serviceOnMostRecentPlaylist) {
                        service.setPlaylist(pl);
                        service.playerType = ServiceType;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                hideRefreshProgress();
            }
            else if ("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException if the extra holds a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Only an expand error stops the spinner; save and load errors leave the
                        // screen unchanged.
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist url with the files on disk and with
     * what the playback service is doing, off the UI thread. It returns whether any record
     * changed, and onPostExecute then redraws the rows. All state is read through the owner field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio584775 owner;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean changed = false;

            Playlist playlist = owner.pl;
            if (playlist != null && owner.cacheService != null) {
                // Network and cache availability are read once per run, so every item in the loop
                // is judged against the same snapshot.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean online = NetworkState.isOnline();
                if (owner.service != null) {
                    // Only when the service is on this playlist can one of its items be the
                    // service's current item.
                    boolean serviceOnMostRecentPlaylist =
                            owner.pl.isSamePlaylist(owner.service.getPlaylist());

                    AudioItem current;
                    if (serviceOnMostRecentPlaylist) {
                        current = owner.service.getCurrentItem();
                    }
                    else {
                        // Placeholder current item when the service is on another playlist; every
                        // use of isCurrent below is also guarded by serviceOnMostRecentPlaylist.
                        current = AudioItem.empty();
                    }

                    int count = owner.pl.size();
                    // The loop also checks for cancellation, so onStop's cancel ends a long pass
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.pl.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A pinned item whose file is gone, or whose cache storage is
                                // unavailable, is unpinned.
                                if (cacheItem.cached) {
                                    // Check whether item is actually available.
                                    boolean available = cacheAvailable && owner.isCacheFileAvailable(cacheItem.fileName);

                                    if (!available) {
                                        // Item is not available, so unpin it.
                                        owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Check whether item is actually available.
                                    boolean available = cacheAvailable && owner.isCacheFileAvailable(cacheItem.fileName);

                                    // A DOWNLOADED item is pinned if its file exists; otherwise it
                                    // falls back to NONE so it can be downloaded again. Either way
                                    // the record changes.
                                    if (available) {
                                        // Item is available, so pin it.
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        // Item is not available, so revert
                                        // to not downloaded status.
                                        owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued items start downloading only while online, and only if
                                // they can be cached and are not live streams.
                                if (online && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.url);
                                    }
                                }
                                else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    // For example, if item A is still marked PLAYING but the
                                    // service has moved on to item B, A is set to STOPPED.
                                    if (!serviceOnMostRecentPlaylist || !isCurrent) {
                                        // Item is not being played by service, so stop it.
                                        owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked from the service's live state,
                            // so the row shows streaming, playing or paused to match.
                            if (serviceOnMostRecentPlaylist && isCurrent) {
                                if (owner.service.isPlaying()) {
                                    // Current item is playing or streaming, so mark it as such.
                                    if (owner.service.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.service.isPaused()) {
                                    // Current item is paused, so mark it as such.
                                    owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only file availability is reconciled; play states
                    // are left alone.
                    int count = owner.pl.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.pl.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Check whether item is actually available.
                                    boolean available = cacheAvailable && owner.isCacheFileAvailable(cacheItem.fileName);

                                    if (!available) {
                                        // Item is not available, so unpin it.
                                        owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Check whether item is actually available.
                                    boolean available = cacheAvailable && owner.isCacheFileAvailable(cacheItem.fileName);

                                    if (available) {
                                        // Item is available, so pin it.
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        // Item is not available, so revert
                                        // to not downloaded status.
                                        owner.cacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }
            else if (owner.pl != null) {
                // Cache service is not available.
                AudioCacheService unavailableService = owner.cacheService;
            }

            // Boxed result read back by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled run leaves the rows alone; otherwise the rows are redrawn only when
            // something changed.
            Boolean boolResult = (Boolean)result;
            if (isCancelled()) {
            }
            else if (boolResult) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    private int toolbarColor;

    /**
     * Describe item based on metadata embedded in the file.
     * NOTE: does not include localized manual description from list.
     * @param item The item to describe.
     * @return The description.
     */
    private String describeItem(AudioItem item)
    {
        // The result is the title, then artist, album and year in parentheses, then the url.
        // Example: title "Song", artist "A", no album, year "1999", url "u" gives "Song (A, 1999)
        // u", wrapped in the listening_to string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only if at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    String artistAlbumYear = title + " (";
                    if (haveArtist) {
                        artistAlbumYear += artist;
                        if (haveAlbum) {
                            artistAlbumYear += ", " + album;
                        }
                        if (haveYear) {
                            artistAlbumYear += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        artistAlbumYear += album;
                        if (haveYear) {
                            artistAlbumYear += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        artistAlbumYear += year;
                    }
                    artistAlbumYear += ")";

                    title = artistAlbumYear;
                }

                // The url is appended after a space; title is non-empty here, so the space is
                // always added.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                description = title;
            }
            else {
                // Without a title only the url describes the item, and with no url either the
                // description stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // An empty description yields "", so callers can put in their own default share text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the request first, because the rationale dialog and the permission prompt answer
     * asynchronously. It then either asks for WRITE_EXTERNAL_STORAGE or, if that permission is
     * already held, sets the sound at once.
     */
    private void checkStoragePermissionAndApply(final int ringtoneType, final int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user first sees a confirm dialog; its
            // positive button issues the request, using pendingRingtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio584775.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                            break;

                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
            }
            else {
                // The request code is the ringtone kind (1 to 3), which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // The permission is already held, so the kind code is mapped to the RingtoneManager
            // type and applied immediately.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case NOTIFICATION_PERMISSION: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case ALARM_PERMISSION: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // The request is finished, so the pending markers are cleared.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it may
     * have. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long periodMilliseconds)
    {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio584775.PlaylistManager.action.LOAD", null,
                this, Audio584775_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio584775_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastInfo;
        // Metadata counts as present only if it is non-null and not the shared empty instance,
        // compared by reference. Example: item title "Radio" with song "Tune" gives "Radio", a
        // blank line, then "Tune".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Five lines: online or offline status from a non-zero streamStatus, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
        }
        else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so that onPrepareDialog hides their sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Drops the fetch state and resets the dialog scroll without touching any dialog.
     */
    void refreshTrackInfo() {
        infoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. uiHandler belongs to the thread that created the activity, so dialog calls
     * run there whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * False if no cache service is bound or the name is null or empty; otherwise true only if the
     * file exists at the cache service's local path.
     */
    private boolean isCacheFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Hands the playlist to the service, keeping the service's current track if it is in the playlist.
     */
    private void updateServicePlaylist(Playlist playlist)
    {
        if (service != null && playlist != null) {
            Playlist oldPlaylist = service.getPlaylist();
            // A service without a playlist simply takes the new one.
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                // When the contents are equal the service's index stays valid, so only the
                // playback state is copied.
                if (!oldPlaylist.contentEquals(pl)) {
                    // The service is on a different playlist, so it is left untouched.
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The index is kept if it still points at the service's current item.
                    // Otherwise the item is looked up by identity, then by url. Example: the old
                    // index is 3 but the service's item now sits at 5 in the new list, so the
                    // current index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show the right play
                // state.
                playlist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(playlist);
            service.playerType = ServiceType;
        }
    }

    /**
     * Returns from the system write-settings screen. If the grant was given, the stored request
     * continues with the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionAndApply(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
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
     * Handles the player buttons; play, pause and stop go to the service as intents, while
     * previous and next move the list's own cursor when the service is on another playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play gives the service this playlist and starts at the playlist's current index, or at 0
        // with no playlist.
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(pl);
                service.playerType = ServiceType;
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                int index = 0;
                if (pl != null) {
                    index = pl.getCurrentIndex();
                }
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index);
                intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", ServiceType);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist the service moves back; otherwise only the local
            // cursor moves and the rows are redrawn.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(service.getPreviousAction(), null,
                        this, service.getClass());
                startService(intent);
            }
            else if (pl != null) {
                pl.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the cursor moves with a MANUAL reason.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(service.getNextAction(), null,
                        this, service.getClass());
                startService(intent);
            }
            else if (pl != null) {
                pl.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            String toast;
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the choice and
            // showing a toast for each step.
            RepeatMode repeatMode = getRepeatMode();
            String toast;
            switch (repeatMode) {
                case OFF: {
                    toast = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, toast);
                }
                break;

                case ONE_TRACK: {
                    toast = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, toast);
                }
                break;

                case ALL_TRACKS: {
                    toast = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, toast);
                }
                break;
            }
        }
    }

    /**
     * The item id carries the track's adapter index and the group id carries the action, as set by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // Items without an id belong to other menus and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound first needs the write-settings grant on Android 6 and later, then
            // the storage permission; both paths end in setAsSound.
            case SET_SOUND_MENU: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndApply(RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsAndApply(position, RINGTONE_PERMISSION);
                    }
                }
            }
            break;

            case SET_NOTIFICATION_SOUND_MENU: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndApply(NOTIFICATION_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsAndApply(position, NOTIFICATION_PERMISSION);
                    }
                }
            }
            break;

            case SET_ALARM_SOUND_MENU: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndApply(ALARM_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsAndApply(position, ALARM_PERMISSION);
                    }
                }
            }
            break;

            // Shares a text description of the selected track; if the track has no title or url,
            // the app's default text is used inside the listening_to string.
            case SHARE_MENU: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (pl != null) {
                        AudioItem audioItem = pl.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppText.getText(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // gettingTrackInfoItem.
            case TRACK_INFO_MENU: {
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        gettingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;

            // Downloads the track and plays it once the download ends. Live streams and items that
            // cannot be cached are ignored.
            case PLAY_AFTER_DOWNLOADING_MENU: {
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request that item is downloaded and played.
                        int intentId = IdGenerator.nextId();

                        // The play intent carries the index, playlist id, manager action prefix
                        // and title, so the service can play the right track even if this activity
                        // is gone.
                        Playlist playlist = pl;
                        String trackTitle = audioItem.title;

                        // Set up play intent.
                        Intent playIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", ServiceType);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio584775_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE", trackTitle);
                        }

                        // Set up intent to load the playlist.
                        int flags = 0;
                        // The load intent is wrapped as a PendingIntent so that the service can
                        // reload this playlist from its file before playing. Each PendingIntent
                        // gets its own id from IdGenerator so the two are not treated as the same
                        // intent.
                        Intent loadIntent = Audio584775_PlaylistManager.createLoadIntent(this,
                                "Audio584775_playlist.json");
                        playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, flags));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                intentId, playIntent, flags);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // request and autoplay intent go to the cache service as a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else {
                                // Set up download intent.
                                Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads in the background without autoplay, using the bound cache service if there
            // is one.
            case DOWNLOAD_NOW_MENU: {
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request that item is downloaded in the background.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_MENU: {
                if (pl != null && cacheService != null) {
                    AudioItem audioItem = pl.getItem(position);
                    if (audioItem != null) {
                        // Request that download is cancelled.
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
            }
            break;

            // Both play variants start the track the same way.
            case PLAY_BUT_DO_NOT_CACHE_MENU:
            case PLAY_MENU: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case PAUSE_MENU: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so pausing another row does nothing.
                if (service != null && pl != null &&
                        pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position)) {
                    service.playerType = ServiceType;
                    service.setPlayOnLoad(false);
                    Intent serviceIntent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case STOP_MENU: {
                if (service != null && pl != null &&
                        pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position)) {
                    service.playerType = ServiceType;
                    service.setPlayOnLoad(false);
                    Intent serviceIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case RESET_FROM_CURRENT_MENU: {
                // Restarting the service's current track resets playback and zeroes the saved
                // progress. For any other row only the saved progress is zeroed, and only if the
                // cache service is bound.
                if (service != null && pl != null) {
                    boolean serviceOnMostRecentPlaylist =
                            pl.isSamePlaylist(service.getPlaylist()) &&
                            pl.isCurrentIndex(position);
                    boolean itemWasCleared = false;
                    if (serviceOnMostRecentPlaylist) {
                        service.playerType = ServiceType;
                        service.setPlayOnLoad(false);
                        service.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(pl.urlAt(position), 0);
                        }
                        itemWasCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(pl.urlAt(position), 0);
                        itemWasCleared = true;
                    }

                    if (itemWasCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy, directly or by sending a DELETE intent to the cache
            // service.
            case DELETE_CACHED_COPY_MENU: {
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group counts as consumed, even when its guard skipped the action.
        return true;
    }

    /**
     * Restores dialog and refresh state, reads an autoplay request from the launching intent, and
     * then either starts loading the playlist or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584775_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppText.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restoring the track info fields before showDialog runs again lets a recreated dialog
        // show the same contents.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (gettingTrackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index of -1 means no autoplay; it is used once the service connects or the
            // playlist view refreshes.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        if (!Audio584775_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584775_track_types,
                    R.array.Audio584775_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 instead of one day is passed when a track info dialog is being
                // restored or fetched.
                long periodMilliseconds = showingTrackInfo || gettingTrackInfo ? 0 : DAILY_INTERVAL_MSECS;
                loadPlaylist(periodMilliseconds);
            }
            else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio584775/playlist_1023694_893159_584775";

                expander = expander.withResources(this,
                        R.array.Audio584775_track_files,
                        R.array.Audio584775_track_titles,
                        R.array.Audio584775_track_descriptions,
                        R.array.Audio584775_track_types);

                expander.loadMode = PlaylistLoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                pl = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584775_track_types,
                        R.array.Audio584775_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress resumes the spinner; if the menu does not exist yet,
            // showRefreshProgress defers it.
            if (Audio584775_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is compared in onPause to tell leaving the screen apart from
        // rotating it.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept so onPrepareDialog and onSaveInstanceState can
                    // reach its fields and scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // Both closing paths clear showingTrackInfo so the
                                            // dialog is not shown again after recreation.
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }

            case GET_TRACK_INFO_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the fetch and discards the
                            // dialog.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });

                    return progressDialog;
                }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows share in the action bar or removes it, and keeps the refresh item only for playlists
     * that can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show share in the action bar if enabled.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The menu item now exists, so a spinner requested earlier through refreshPending can
        // start.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Defers to the base class's three-argument form with the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Leaving for good stops playback; a configuration change keeps it running.
        if (service != null && !configurationChanging && service.isPlaying()) {
            // Stop playing
            Intent intent = new Intent(service.getStopAction(), null, this,
                    service.getClass());
            startService(intent);
        }

        // A fetch still running is cancelled so it cannot report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu items.
     * @param item The menu item.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that set handled to false fall back to the superclass.
        boolean handled = true;
        String toast = "";
        switch (item.getItemId()) {
            // No track is selected from here; a toast is always shown.
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            break;

            // The scroll position is saved first so refreshPlaylistView can restore it after the
            // expand.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // A null toast makes setRepeatMode change the mode silently.
            case R.id.repeat_mode_all: {
                if (pl != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    toast = null;
                    setRepeatMode(mode, toast);
                }
                else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (pl != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    toast = null;
                    setRepeatMode(mode, toast);
                }
                else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (pl != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    toast = null;
                    setRepeatMode(mode, toast);
                }
                else {
                    handled = false;
                }
            }
            break;

            // Prefers the service's now-playing text plus the url while the service is active;
            // otherwise describes the playlist's current item. If both are empty, the app's
            // default text is used.
            case R.id.share: {
                String text = "";
                String itemText = "";
                if (service != null && service.isActive()) {
                    String serviceTitle = service.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += audioItem.url;
                    }
                }
                else if (pl != null) {
                    int index = pl.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = pl.getCurrentItem();
                        itemText = describeItem(audioItem);
                    }
                }
                text = itemText;

                if (text.length() == 0) {
                    String defaultText = AppText.getText(this, accentColor);
                    text = getString(R.string.listening_to, defaultText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            // Shuffle entries are not handled here and go to the superclass.
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                handled = false;
            }
            break;

            case R.id.stop: {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Stops playback when the display rotation is the same as at creation; a different rotation is
     * taken as a configuration change, and playback continues.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (service != null) {
            if (service.isPlaying()) {
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();

                    if (startRotation == rotation) {
                        // Stop playing.
                        Intent intent = new Intent(service.getStopAction(), null, this,
                                service.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Remembers the list position for the next refreshPlaylistView.
        saveListIndex();

        // Cleared here so that a later onRetainCustomNonConfigurationInstance, which comes after
        // onPause, decides the next onDestroy.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog. Each of the five sections shows its heading, divider and
        // text only when its string is non-empty, and hides all three otherwise.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String text = trackTitle;
                    // A missing title is shown as the track_has_no_title text rather than as a
                    // blank.
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    view.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after the dialog has been laid
                            // out, when scrollTo can reach the saved offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // Showing the progress dialog starts the metadata fetch for the chosen item; with no
            // item the dialog is removed.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried only if their url differs from the last one that gave
                // no metadata; a repeated bad url goes straight to an empty info dialog.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.url)) {
                        gettingTrackInfoItem = audioItem;

                        // Notify listener when stream metadata is available.
                        MetadataReadynessListener listener = new MetadataReadynessListener()
                        {
                            @Override
                            public final void onMetadataReady(TrackMetadata metadata)
                            {
                                // Empty metadata records the url, so the next request for this
                                // stream skips the network query.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    // Remember the stream so that it isn't queried again.
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        ItemPicker parser = new ItemPicker(listener);
                        infoTask = parser;
                        parser.execute(new String[]{ audioItem.url });
                        return;
                    }

                    // Last retrieval failed for this URL, so don't try again.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // Non-stream items: the listener shows whatever metadata arrives, empty or not.
                gettingTrackInfoItem = audioItem;

                // Notify listener when data is available.
                MetadataReadynessListener listener = new MetadataReadynessListener()
                {
                    @Override
                    public final void onMetadataReady(TrackMetadata metadata)
                    {
                        showTrackInfo(audioItem, metadata);
                    }
                };

                // Bundled assets are read from the app's asset folder; any other item is treated
                // as a network stream.
                if (audioItem.isAsset()) {
                    // Get mp3 metadata.
                    TrackInfoTask mediaMetadataTask = new TrackInfoTask(listener);
                    infoTask = mediaMetadataTask;

                    try {
                        String path = audioItem.url;

                        // Example: playlist folder "sounds" and url "a.mp3" open the asset
                        // "sounds/a.mp3".
                        String folder = pl != null ? pl.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        mediaMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // If the asset can't be opened, the fetch state is cleared and an empty
                        // info dialog is shown.
                        ex.printStackTrace();

                        // Clean up.
                        infoTask = null;
                        gettingTrackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Get stream metadata.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                // Stream metadata is fetched from the item's url in the background.
                infoTask = streamTask;
                streamTask.execute(new String[]{ audioItem.url });
            }
            else {
                // Removal is posted so it happens after onPrepareDialog has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the current repeat mode in the repeat submenu.
     * @param menu Menu being prepared.
     * @return The result of the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF is the default; only ONE_TRACK and ALL_TRACKS change which entry gets the
                // check mark.
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermissionAndApply. Only the first result is
     * checked, because each request asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Go ahead and set ringtone.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Go ahead and set notification sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_PERMISSION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Go ahead and set alarm sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whether or not the permission was granted.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }


    /**
     * On return to an expandable playlist, an EXPANDED status leads to a new expand, and a SAVED
     * status reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio584775_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload only if over a day has passed.
                long periodMilliseconds = DAILY_INTERVAL_MSECS;
                loadPlaylist(periodMilliseconds);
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
     * Runs before onDestroy during a configuration change, so setting the flag here keeps playback
     * alive through the restart.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch, refresh and status state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is under way, and onCreate uses its presence to
        // know a fetch was interrupted.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binding is asynchronous, so serviceStartRequested marks a bind in progress and guards
     * unbindService, while serviceBound is set only once onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Binds the playback service once and registers the three local receivers; onStop undoes each
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
        // then fills service.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE", ServiceType);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it isn't already, and onStop unregisters and clears
        // it.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {

            // Listen for results of creation of ringtones.
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (plReceiver == null) {

            // Listen for playlist load/save/expand results.
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelretia.andnewringtones.Audio584775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            plReceiver = new PlaylistManagerReceiver();
            if (plReceiver != null) {
                localBroadcastManager.registerReceiver(plReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist.
        if (playlistExpandable && !Audio584775_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves don't overlap.
            savePlaylist();
        }

        // Stops the background cache pass before the services it reads go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows the request flag, since the connection may not have finished yet.
        if (serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (plReceiver != null) {
            localBroadcastManager.unregisterReceiver(plReceiver);
            plReceiver = null;
        }

        // The cached views are dropped; after onStart they are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed, and refreshPending is cleared so it does not come back on its
        // own.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index)
    {
        // -1 means no colour was picked, so the previous toolbar colour stays.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through Home or a similar user action stops playback, unless a configuration
        // change is under way.
        if (service != null && !configurationChanging && service.isPlaying()) {
            // Stop playing.
            Intent intent = new Intent(service.getStopAction(), null, this,
                    service.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio584775_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is judged by the shared checker for the "material" style.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Extra names read from the launching intent in onCreate.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_AUTOPLAY_TRACK =
            AUTOPLAY_TRACK;

    private static final String EXTRA_FROM_NOTIFICATION =
            "fromNotification";

    /**
     * Starts a fresh expansion by the playlist manager. The manager's current playlist is seeded
     * with this playlist's id, modes and owner class, and the track arrays travel as resource ids.
     * The manager saves after expanding, and the result comes back as PLAYLIST_EXPANDED or an
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio584775.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584775_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio584775/playlist_1023694_893159_584775";
        expander.loadMode = PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio584775_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584775_track_files);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584775_track_titles);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584775_track_descriptions);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584775_track_types);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio584775_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The manager saves its current playlist, so pl is set as current just before the SAVE intent
     * is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio584775.PlaylistManager.action.SAVE", null,
                this, Audio584775_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio584775_playlist.json");
        Audio584775_PlaylistManager.setCurrentPlaylist(pl);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in the activity's private preferences. NO_POSITION
     * (nothing fully visible) is stored as 0.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the listIndex value.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private static String getEventName()
    {
        // Always yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * One toast is reused, so rapid mode changes replace the text instead of stacking messages.
     */
    private Toast toast = null;

    /**
     * Reads the repeat mode that setRepeatMode stored, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist or
     * service value is used only when no preferences are available.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (pl != null) {
                repeatMode = pl.repeatMode;
            }
            else if (service != null) {
                repeatMode = service.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gives the shuffle mode that new playlists and expanders receive and that loaded playlists
     * are set to; it starts from SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (pl != null) {
                shuffleMode = pl.shuffleMode;
            }
            else if (service != null) {
                shuffleMode = service.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on first use or swaps in the current pl, scrolls back to the saved row,
     * and then handles any pending autoplay.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // Update current list by assigning the new (refreshed) data to the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    pl, R.layout.audio_list_row_audio584775));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(pl);
            }
        }

        // Load last viewed position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on another playlist, so it
        // never interrupts playback of this list.
        if (pl != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = pl.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is tried once and then forgotten, whether or not it played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSame = pl.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing to autoplay, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds that same
     * playlist.
     */
    private boolean isCurrentPlaylistActive()
    {
        boolean active =
                service != null &&
                pl != null &&
                pl.isSamePlaylist(service.getPlaylist());
        return active;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Before Android 6 the write-settings grant did not exist, so it is taken as held.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as capable; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh menu item doesn't exist yet, the request is remembered and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            // Show progress once the menu item is available.
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a deferred spinner is also cancelled.
     */
    void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Stores the request and asks for confirmation; a positive answer opens the system
     * write-settings screen for this package, and onActivityResult then continues the request.
     */
    private void requestWriteSettingsAndApply(final int itemIndex, int ringtonePermission)
    {
        pendingRingtoneType = ringtonePermission;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                    break;

                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null url counts as not different, so no fetch is started for it.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean different = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                different = true;
            }
        }
        return different;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name for getRepeatMode. A
     * null or empty toast shows no message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast)
    {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (pl != null) {
            pl.repeatMode = repeatMode;
        }

        // Save the new repeat mode.
        SharedPreferences prefs =
                getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            if (toast != null && toast.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toast);
                    this.toast.show();
                }
            }
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Makes the index current in pl, then asks the service to play it; the item is checked through
     * the adapter first, so an index the adapter doesn't hold is ignored.
     */
    private void playTrack(int adapterIndex)
    {
        int index = adapterIndex;
        if (pl != null) {
            pl.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (service != null) {
                service.setPlaylist(pl);
                service.playerType = ServiceType;
                // setPlayOnLoad(false) precedes the explicit play intent, which carries the index
                // to start at.
                service.setPlayOnLoad(false);

                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                // Bind to the service if not bound yet.
                if (!serviceBound) {
                    // If the service is not bound yet, the play intent is reused to bind it, so
                    // later updates reach this activity.
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }

    }

    /**
     * Stores the text for the saved state and shows it in the track title view, looked up on first
     * use.
     */
    private void setStatusText(String status)
    {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Sends the item, its playlist folder and the sound type to SetRingtoneService. It refuses
     * without mounted external storage, for live streams, for invalid indexes and for ringtones on
     * devices without phone support.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!available) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (pl != null) {
            AudioItem audioItem = null;
            if (pl.isValidIndex(itemIndex)) {
                audioItem = pl.getItem(itemIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds work on any device; a ringtone needs phone
                // support.
                if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                    intent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver plReceiver;

    private AudioCacheApi task;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper; the
     * dialog and toast work in showTrackInfo depends on this.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate records the display rotation.
     */
    private int startRotation = -1;

    /**
     * -1 means no autoplay request; set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the running service instance.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (pl != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(pl);
                    service.playerType = ServiceType;
                    service.setPlayOnLoad(false);
                }
                else if (pl.isSamePlaylist(serviceList)) {
                    pl = serviceList;
                    service.playerType = ServiceType;
                    service.setPlayOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An autoplay request that waited for the service runs now and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; the service reference is kept until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is told which file to use and asked to load this screen's cache
            // data once it is connected.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestCacheLoad("Audio584775_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            task = null;
        }
    };

    private boolean blinkVisible = false;

    /**
     * Each run toggles the time label's visibility while currentTimeView exists.
     */
    private BlinkHelper blinkHelper
            = new BlinkHelper(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Copies the service's position to the seek bar and time label, then runs again after 1000 ms
     * while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (service == null) {
                // Service no longer available.
                return;
            }

            if (seekBar == null) {
                // View no longer available.
                return;
            }

            int position = service.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else {
                // A position of -1 is passed to the seek bar as it is, and the label shows "0:00".
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Rescheduling on the seek bar stops as soon as the service is not playing.
            if (service.isPlaying()) {
                long intervalMilliseconds = 1000;
                seekBar.postDelayed(progressRunnable, intervalMilliseconds);
            }
        }
    };

    /**
     * Switches for the context menu entries and the share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Adds the options for the audio item at the specified index to a context menu.
     * @param menu The context menu.
     * @param adapterIndex The index within the adapter that contains the list of audio objects.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterIndex)
    {
        // A missing playlist or an index outside it produces no menu entries.
        if (pl == null || !pl.isValidIndex(adapterIndex)) {
            return;
        }

        AudioItem item = pl.getItem(adapterIndex);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with phone support, matching the check in
        // setAsSound.
        if (ringtoneMenuEnabled) {
            if (isPhoneCapable()) {
                menu.add(SET_SOUND_MENU, adapterIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(SET_NOTIFICATION_SOUND_MENU, adapterIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(SET_ALARM_SOUND_MENU, adapterIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU, adapterIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    private boolean ringtoneMenuEnabled = true;

    /**
     * Starts the audio track at the specified index in the adapter.
     * @param adapterIndex The index within the adapter that contains the list of audio objects.
     */
    @Override
    public final void onItemClick(int adapterIndex)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (adapterIndex < 0) {
            return;
        }

        // Play track.
        playTrack(adapterIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

}
