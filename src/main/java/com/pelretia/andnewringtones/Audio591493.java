/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback, ringtone setting and
 * track info from it. The playlist is either built straight from resource arrays in onCreate, or
 * loaded or expanded by the playlist manager service; that service answers with local broadcasts,
 * and PlaylistManagerReceiver swaps the result in, hands it to the playback service and redraws
 * the list. The playback service is bound in onStart and unbound in onStop, and the three
 * receivers are registered and unregistered in the same two methods. Setting a ringtone passes
 * through a WRITE_SETTINGS check, then a storage permission check, with pendingType and
 * pendingPosition carrying the request across dialogs and permission callbacks. Track details are
 * fetched behind progress dialog 3 and then shown in info dialog 3's successor, dialog 2.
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
 * Acts as its own click listener and as both PlaylistAdapter listeners; refreshAdapter passes this
 * activity into the adapter for those roles, so list taps arrive in onItemClick and long presses
 * in onCreateItemContextMenu.
 */
public class Audio591493 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance of the activity and read only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private static boolean autoPlayEnabled = true;
    /**
     * Set when track 0 should start once both the playlist and the service exist; onCreate clears
     * it, and the service connection or refreshAdapter clears it again after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever runs first with both a playlist and a bound service, onServiceConnected or
     * refreshAdapter, plays it and resets it to -1, so the track starts only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop so a running reconciliation cannot touch the list after the
     * activity is hidden.
     */
    private Audio591493.MetadataTask metadataTask;

    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;

    /**
     * Refresh menu item; null until onCreateOptionsMenu finds it, and null when refreshNeeded
     * removed it from the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when expansion progress should show but the refresh item did not yet exist;
     * onCreateOptionsMenu applies it once the item is inflated.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it follows
     * playlistExpandable and survives rotation through the saved state.
     */
    private boolean refreshNeeded;

    private boolean playlistExpandable;

    // State to remember after rotation etc...
    private boolean retainingInstance;

    /**
     * Scroll offset of the info dialog's description, saved in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line stream statistics text built by fillTrackInfo; empty for tracks that are not live
     * streams.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched for dialog 3. It is written into the saved state, and
     * a restored non-null value makes onCreate treat the launch as a restore.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind progress dialog 3; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    PlaylistLoadTask pendingTask;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose metadata came back null or empty; isNewBadHtml compares
     * against it so that stream is not queried again right away. Volatile, so a write from the
     * metadata callback is seen by other threads.
     */
    volatile String lastBadHtml;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it to
     * decide whether to stop playback.
     */
    private int displayRotation = -1;
    /**
     * Position and type of a ringtone request waiting on a dialog or permission result. Either
     * holds -1 when no request is pending, and type values 1, 2 and 3 mean ringtone, notification
     * and alarm.
     */
    private int pendingPosition = -1;
    private int pendingType = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Stays -1 until onCreate reads the accent from AppText; it is later passed to AppText.getText
     * to build the fallback share text.
     */
    int colorIndex = -1;

    /**
     * Turns any broadcast it receives into a refreshCacheInfo call.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            Audio591493.refreshCacheInfo();
        }
    }

    /**
     * Registered in onStart for five playback service actions, and applies them to the list, seek
     * bar, time label and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            String action = intent.getAction();
            // Broadcasts about a playlist other than the one this activity shows are ignored, so
            // another screen's playback cannot change this list.
            if (!Audio591493.this.isPlayingPlaylist()) return;
            if ("com.pelretia.andnewringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelretia.andnewringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE",0);
                // A state change can alter the icon of any row, so every row is redrawn instead of
                // the one track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // With the seek bar present, the broadcast position moves it and the time label;
                // without it, the controls are refreshed instead.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelretia.andnewringtones.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    Audio591493.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                Audio591493.updatePlaybackControls();
                return;
            }
            if ("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio591493.updateNowPlayingText();
                return;
            }
            // Only the ERROR action gets past this test, and then only when it carries a message;
            // TRACK_CHANGED and any other action end here with no effect.
            if (!"com.pelretia.andnewringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelretia.andnewringtones.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pelretia.andnewringtones.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio591493.this.setTitleText(text);
                }
            }
        }
    }

    /**
     * Looked up lazily in setTitleText; playTrack and onStop set it to null so the next use finds
     * the view again.
     */
    private TextView titleView;
    /**
     * One toast reused for every repeat-mode message, so a quick series of taps replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheApi cacheBinding;
    /**
     * Replaced in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is set by the connection callbacks; serviceStarted marks a bindService call
     * that onStop must match with unbindService, and both guard against binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Created with the activity, so the runnables it posts run on the thread that built the
     * activity, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the playback service binder; it adopts or hands over the playlist and starts any
     * pending auto-play.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,IBinder iBinder){
            // The binder is expected to be a ServiceBinder holding a reference to the service; any
            // other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio591493.this.serviceBound = true;
            Audio591493.updatePlaybackControls();
            // Without a playlist there is nothing to sync yet; PlaylistManagerReceiver does the
            // sync once one arrives.
            if (Audio591493.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist equal to ours, its instance
                // is adopted so the current index and playback state shown match what is playing,
                // and the adapter is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio591493.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio591493.this.playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(Audio591493.refreshCacheInfo());
                        Audio591493.refreshCacheInfo();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is handed ours.
                    audioService.setPlaylist(Audio591493.this.playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(Audio591493.refreshCacheInfo());
                }
                Audio591493.refreshCacheInfo();
                // An explicit track from the launching intent wins over the plain auto-play of
                // track 0; both flags are cleared so refreshAdapter does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name){
            Audio591493.this.serviceBound = false;
        }
    };

    /**
     * Builds the "listening to" text for a track. For title "Song", artist "A", no album and year
     * "1999", the inner text is "Song (A, 1999)", followed by a space and the URL when the item
     * has one, and the result is wrapped in the listening_to string. With no title it falls back
     * to the URL alone, and with neither, or a null item, it returns "".
     */
    private String buildTrackText(AudioItem item){
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistOK = artist != null && artist.length() > 0;
            boolean albumOK = album != null && album.length() > 0;
            boolean yearOK = year != null && year.length() > 0;
            // The parenthesis is added only when at least one of artist, album or year is
            // non-empty, and parts are joined with ", " in that order.
            if (artistOK || albumOK || yearOK) {
                String text = title + " (";
                if (artistOK) {
                    text = text + artist;
                    if (albumOK) {
                        text = text + ", " + album;
                    }
                    if (yearOK) {
                        text = text + ", " + year;
                    }
                } else if (albumOK) {
                    text = text + album;
                    if (yearOK) {
                        text = text + ", " + year;
                    }
                } else if (yearOK) {
                    text = text + year;
                }
                text += ")";
                title = text;
            }

            // The title is non-empty here, since the outer test checked it, so a space always
            // separates it from the URL.
            if (item.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
            result = title;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            result = item.url;
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets the ringtone once storage write permission is held, or asks for it. Type and position
     * are stored first so the dialog buttons and onRequestPermissionsResult can recover them. The
     * type (1, 2 or 3) doubles as the permission request code, which onRequestPermissionsResult
     * maps back to the ringtone type.
     */
    private void checkPermissionAndSet(int ringtoneType,int position){
        pendingType = ringtoneType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog asks first. OK requests the permission,
            // while Cancel, any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE")) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickL = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:{
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:{
                                ActivityCompat.requestPermissions(Audio591493.this,new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                },pendingType);
                                break;
                            }
                            default:{
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelL = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(text,clickL,cancelL);
                return;
            }
            // No rationale is due, so the permission is requested at once, and the answer arrives
            // in onRequestPermissionsResult with ringtoneType as its request code.
            ActivityCompat.requestPermissions(this,new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
            },ringtoneType);
            return;
        }
        // Permission is held: the type is mapped to a RingtoneManager constant, any other value
        // does nothing, and the pending request is cleared either way.
        switch (ringtoneType) {
            case 1:{
                setRingtone(position,RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:{
                setRingtone(position,RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:{
                setRingtone(position,RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Each run flips the time label between visible and hidden. The first run, with blinkVisible
     * false, hides the label and sets the flag to true, so the next run shows it again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable(){
        @Override
        public void run() {
            if (Audio591493.this.currentTimeView != null) {
                int vis;
                if (Audio591493.this.blinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }

                Audio591493.this.currentTimeView.setVisibility(vis);
                Audio591493.this.blinkVisible = (!Audio591493.this.blinkVisible);
            }
        }
    });
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Gate the entries offered by onCreateItemContextMenu and handled by onContextItemSelected;
     * shareMenuVisible decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age. Its broadcasts are handled by PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis){
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591493.PlaylistManager.action.LOAD",null,this,Audio591493_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME","Audio591493_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. Metadata counts as missing when it is null
     * or is the TrackMetadata.empty() instance itself, compared by reference. The stream's song
     * title is added to the item title after a blank line, and the statistics text lists status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item,TrackMetadata metadata){
        String text;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + property + property + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            text = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            text = "";
        }
        trackShoutcast = text;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Drops the pending fetch and resets the dialog scroll offset.
     */
    void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Runs the dialog switch through the handler, so callers on a background thread never touch
     * dialogs directly. Progress dialog 3 is removed, the info fields are filled, and info dialog
     * 2 is shown from the top.
     */
    void showTrackInfo(final AudioItem item,final TrackMetadata metadata){
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Audio591493.this.removeDialog(3);
                    Audio591493.this.fillTrackInfo(item,metadata);
                    Audio591493.this.trackInfoScrollY = 0;
                    Audio591493.this.showingTrackInfo = true;
                    Audio591493.this.showDialog(2);
                    Audio591493.this.isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Moves the seek bar and time label to the service's position and posts itself again after
     * 1000 ms while the service is playing, so updates stop on their own once playback stops. A
     * position of -1 shows "0:00", and a missing seek bar falls back to updatePlaybackControls.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Audio591493.this.setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        Audio591493.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio591493.this.progressRunnable,1000L);
                    }
                    return;
                }
                Audio591493.updatePlaybackControls();
            }
        }
    };
    /**
     * Receives the cache service binder. The cache file is selected before the load is requested,
     * and the disconnect clears the binding fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name,IBinder iBinder){
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio591493.this.cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestCacheLoad("Audio591493_cache.dat");
            Audio591493.refreshCacheInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name){
            Audio591493.this.cacheBound = false;
            Audio591493.this.cacheBinding = null;
            Audio591493.refreshCacheInfo();
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent){
            String action = intent.getAction();
            if (!"com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelretia.andnewringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load triggers an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            Playlist currentPlaylist = null;
            String action = intent.getAction();
            boolean shouldPlayAction = false;
            // Whether the service should take the new playlist is decided before the swap. It is
            // true when the service is bound and holds no playlist, or holds one equal to the
            // playlist shown until now.
            if ("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio591493.this.audioService != null && (Audio591493.this.audioService.getPlaylist() == null || Audio591493.this.audioService.getPlaylist().isSamePlaylist(Audio591493.this.playlist))) {
                    shouldPlayAction = true;
                }
                // Repeat and shuffle are read before the swap and copied onto the new playlist, so
                // the modes the user has chosen override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = Audio591493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio591493.this.getShuffleMode();
                currentPlaylist = Audio591493_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio591493.this.playlist = currentPlaylist;
                    Audio591493.this.playlist.repeatMode = repeatMode;
                    Audio591493.this.playlist.shuffleMode = shuffleMode;
                    Audio591493.this.syncPlaylistWithService(Audio591493.this.playlist);
                    Audio591493.this.refreshAdapter();
                    // Only the load path saves here; the expand path does not, because
                    // expandPlaylist asks the manager to save after expanding.
                    Audio591493.this.savePlaylist();
                    if (shouldPlayAction) {
                        audioService.setPlaylist(Audio591493.this.playlist);
                        audioService.playerType = 1;
                    }
                    Audio591493.updatePlaylistHeader();
                    Audio591493.updatePlaybackControls();
                    Audio591493.refreshCacheInfo();
                }
                return;
            }
            // No saved playlist could be used, so it is rebuilt from the resource arrays.
            if ("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio591493.this.expandPlaylist();
                return;
            }
            if ("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio591493.this.audioService != null && (Audio591493.this.audioService.getPlaylist() == null || Audio591493.this.audioService.getPlaylist().isSamePlaylist(Audio591493.this.playlist))) {
                    shouldPlayAction = true;
                }
                Playlist.RepeatMode repeatMode = Audio591493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio591493.this.getShuffleMode();
                currentPlaylist = Audio591493_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio591493.this.playlist = currentPlaylist;
                    Audio591493.this.playlist.repeatMode = repeatMode;
                    Audio591493.this.playlist.shuffleMode = shuffleMode;
                    Audio591493.this.syncPlaylistWithService(Audio591493.this.playlist);
                    Audio591493.this.refreshAdapter();
                    if (shouldPlayAction) {
                        audioService.setPlaylist(Audio591493.this.playlist);
                        audioService.playerType = 1;
                    }
                    Audio591493.refreshCacheInfo();
                }
                // Runs even when the manager returned no playlist, so the refresh progress always
                // ends once an expansion reports back.
                Audio591493.this.hideRefreshAction();
                return;
            }
            // Only the ERROR action is handled. The status extra is parsed with valueOf, which
            // throws for a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING has an
            // effect, hiding the refresh progress.
            if (!"com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelretia.andnewringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio591493.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * the playback service's state. It returns true when any record changed, so that onPostExecute
     * redraws the list, and it checks isCancelled between tracks so a cancel stops the loop early.
     */
    final class MetadataTask extends AsyncTask {
        Audio591493 activity;

        @Override
        protected final Object doInBackground(Object[] params){
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAvailable();
                boolean downloadEnabled = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, nowPlaying is the empty item,
                    // so no track here counts as now playing.
                    boolean isOurTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isOurTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String dataURL = listItem.url;
                            boolean isNowPlaying = listItem.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(dataURL)) {
                                CacheItem item = activity.cacheService.getItem(dataURL);
                                // A cached flag stays only while caching is available and the file
                                // still exists. A DOWNLOADED record whose file exists is marked
                                // cached; without the file it falls back to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(dataURL,false);
                                        result = true;
                                    }
                                } else if (item.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(dataURL,true);
                                    } else {
                                        activity.cacheService.setItemStatus(dataURL,CacheItem.ItemStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.ItemStatus status = item.status;
                                // Queued tracks start downloading only when online, and only if
                                // they are cacheable and not live streams.
                                if (downloadEnabled && (status == CacheItem.ItemStatus.QUEUED)) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.url);
                                    }
                                } else if (((status == CacheItem.ItemStatus.PLAYING) || (status == CacheItem.ItemStatus.STREAMING)) && (!isOurTrack || !isNowPlaying)) {
                                    activity.cacheService.setItemStatus(dataURL,CacheItem.ItemStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when neither.
                            if (isOurTrack && isNowPlaying) {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(dataURL,newStatus);
                                result = true;
                            }
                        }
                    }

                } else {
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String dataURL = listItem.url;
                            if (activity.cacheService.hasItem(dataURL)) {
                                CacheItem item = activity.cacheService.getItem(dataURL);
                                if (item.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(dataURL,false);
                                } else {
                                    if (item.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(dataURL,true);
                                    } else {
                                        activity.cacheService.setItemStatus(dataURL,CacheItem.ItemStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result){
            Boolean success = (Boolean)result;
            if (!isCancelled() && success.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE, where getRepeatMode reads it back with valueOf. commit writes at once, and the
     * toast appears only for non-empty text, so the menu paths that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String showText){
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) {
            if (showText != null && showText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio591493.this,"",Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(showText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed to
     * onClick; dismissing the dialog goes to cancelL instead.
     */
    private void showConfirmDialog(String message,DialogInterface.OnClickListener clickL,DialogInterface.OnCancelListener cancelL){
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok,clickL);
        builder = builder.setNegativeButton(android.R.string.cancel,clickL);
        builder = builder.setOnCancelListener(cancelL);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True for a non-null URL that differs from the last stream whose metadata failed, so a null
     * URL is never queried.
     */
    private boolean isNewBadHtml(String url){
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean updatePlaybackControls(){
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path from
     * getLocalPath names an existing file.
     */
    private boolean cacheFileExists(String fileName){
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    private static String formatTime(int position){
        return TimeFormatter.format(position);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position){
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and its action as its group: 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The ringtone entry
     * needs telephony, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,int position){
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The message is also stored in statusText so onCreate can restore it after rotation.
     */
    private void setTitleText(String message){
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Explains why settings write access is needed, and on OK opens the system screen that grants
     * it to this package with request code 50. onActivityResult checks for that code and resumes
     * through checkPermissionAndSet; any other answer clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType,int position){
        pendingType = ringtoneType;
        pendingPosition = position;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickL = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:{
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:{
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelretia.andnewringtones"));
                        Audio591493.this.startActivityForResult(intent,50);
                        break;
                    }
                    default:{
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelL = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(text,clickL,cancelL);
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncPlaylistWithService(Playlist newPlaylist){
        // When the service holds no playlist, the new one is handed over directly with no index
        // matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist still has the same contents, only the playback state
                // is copied. When it is a different playlist, the method returns without handing
                // anything over, so the service keeps what it is playing.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new playlist has the same item there.
                    // Otherwise the item is searched for, then its URL. For example, if the
                    // playing item was at 3 and a track was inserted before it, indexOf finds 4.
                    // An index that is still -1 or out of range leaves the new playlist's index
                    // alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private static boolean updateNowPlayingText(){
        return false;
    }

    /**
     * Points the playlist at the position, then sends the play command with that index if the
     * adapter has an item there and the service is bound. The view must already exist, since
     * recyclerView is dereferenced without a check. The title view is set to null so it is looked
     * up again, and a bind is issued if none is active.
     */
    private void playTrack(int position){
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX",position);
            startService(intent);
            this.titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent,connection,Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, the track not
     * a live stream, and telephony for the ringtone type. Each failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position,int ringtoneType){
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this,SetRingtoneService.class);
                    serviceIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_ITEM",item);
                    serviceIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                    serviceIntent.putExtra("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
    }

    private static boolean refreshCacheInfo(){
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType){
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean updatePlaylistHeader(){
        return false;
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getAnalyticsEventName(){
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Finds the time label on first use and skips the update if the layout has no such view.
     */
    private void setCurrentTimeText(String text){
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio591493_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Asks the shared ParentChecker about this activity with the "material" argument.
     */
    @Override
    protected boolean isParentReachable(){
        return Audio591493.helper.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. With access granted, a pending request resumes
     * into the storage permission step; without it, the request is dropped. All other codes go
     * only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    checkPermissionAndSet(pendingType,pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop go to the service
     * only when it is bound. Previous and next go to the service when it plays this playlist, and
     * otherwise only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view){
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                // Play restarts at the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE",1);
                startService(intent);
                String event = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
            }
            return;
        }
        if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                if (pAdapter != null) {
                    pAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                if (pAdapter != null) {
                    pAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            return;
        }
        // Only the toast text for the shuffle indicator is looked up; no mode is changed here.
        if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String str = getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String str = getString(R.string.audio_shuffle_is_off);
            return;
        }
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new mode.
        if (viewId != R.id.indicator_repeat) return;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to the base
     * class. The group picks the action: 6 track info, 1–3 ringtone types, 4 share, and 11–19
     * download, play, pause, stop, reset or delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch for pendingItem.
        if (group == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(position);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean updated = false;
        menuSwitch:
        switch (group) {
            // Each ringtone type needs settings write access first and storage permission second;
            // without write access, requestWriteSettings asks for it and keeps the request
            // pending.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1,position);
                        return true;
                    }
                    requestWriteSettings(1,position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2,position);
                        return true;
                    }
                    requestWriteSettings(2,position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3,position);
                        return true;
                    }
                    requestWriteSettings(3,position);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            String text = buildTrackText(selected);
                            // When buildTrackText yields nothing, the share falls back to the
                            // listening_to string around the AppText text.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppText.getText(this, colorIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT",shareText);
                        } else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (group) {
                    // Download and play: the play intent, which carries track index, player type,
                    // playlist id, manager prefix, title and a pending load intent, is wrapped in
                    // a PendingIntent and handed to the download. Each PendingIntent gets a fresh
                    // request code from IdGenerator.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.pelretia.andnewringtones.audio.action.PLAY",null,this,AudioService.class);
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.TRACK_INDEX",position);
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE",1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_ID",currentPlaylist.id);
                                }
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_MANAGER_PREFIX",Audio591493_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pelretia.andnewringtones.extra.TITLE",title);
                                }
                                Intent loadIntent = Audio591493_PlaylistManager.createLoadIntent(this,"Audio591493_playlist.json");
                                playIntent.putExtra("com.pelretia.andnewringtones.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,IdGenerator.nextId(),loadIntent,0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this,requestCode,playIntent,0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // cache service is started with the same request as intent
                                    // extras.
                                    if (cacheService != null) {
                                        cacheService.startDownload(selected.url,false,true,playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",selected.url);
                                    downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY",true);
                                    downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY_INTENT",playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Download only, with no auto-play; cacheable, non-live tracks only.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selected.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",selected.url);
                                downloadIntent.putExtra("com.pelretia.andnewringtones.extra.AUTOPLAY",false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Cancels a download only through a bound cache service.
                    case 13:
                        if (this.playlist != null && cacheService != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.url);
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Groups 14 and 15 play the track, then fall through to the analytics lookups
                    // below.
                    case 14:
                    case 15:
                        playTrack(position);
                        break;
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setPlayOnLoad(false);
                            startService(new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass()));
                            return true;
                        }
                        break menuSwitch;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setPlayOnLoad(false);
                            startService(new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass()));
                            return true;
                        }
                        break menuSwitch;
                    // Reset: the current track has its playback reset and its stored progress set
                    // to 0; any other track only has its progress set to 0, which needs the cache
                    // service. The rows are redrawn when anything changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 1;
                                this.audioService.setPlayOnLoad(false);
                                this.audioService.resetPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.urlAt(position),0);
                                }
                                updated = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.urlAt(position),0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter pAdapter = this.recyclerView.getAdapter();
                                if (pAdapter != null) {
                                    pAdapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuSwitch;
                    // Deletes the cached copy, by direct call when bound or by a DELETE intent
                    // otherwise.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if (selected != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteItem(selected.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.pelretia.andnewringtones.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                                deleteIntent.putExtra("com.pelretia.andnewringtones.extra.FROM_URI",selected.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuSwitch;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Reached only by cases that break out of the inner switch, such as 14, 15 and a
                // started download.
                String event = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Sets up the list, restores the dialog and status state, reads the auto-play extra and
     * obtains a playlist. The playlist is built directly when the tracks need no expansion, or
     * requested from the playlist manager when they do.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591493_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorIndex == -1) {
            colorIndex = AppText.getAccentColor(this);
        }
        boolean restoring;
        // A restored pendingItem counts as restoring, even when no info dialog was showing.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification",false);
        }

        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built here from the resource arrays and shown immediately.
        if (!Audio591493_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio591493_track_types,R.array.Audio591493_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it drops to 0 when the info dialog
                // is showing or state is being restored.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || restoring) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591493/playlist_1023694_893159_591493";
                Playlist.PlaylistExpander loaded = expander.withResources(this,R.array.Audio591493_track_files,
                        R.array.Audio591493_track_titles,
                        R.array.Audio591493_track_descriptions,
                        R.array.Audio591493_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While the manager is already busy, expandability is recomputed only on a fresh
            // start, since a restart restored it from the bundle; a running expansion shows its
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,R.array.Audio591493_track_types,R.array.Audio591493_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio591493_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded so onPause can tell whether the rotation changed.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which){
                                Audio591493.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                Audio591493.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface di){
                        if (Audio591493.this.pendingTask != null) {
                            Audio591493.this.pendingTask.cancel(true);
                            Audio591493.this.pendingTask = null;
                            Audio591493.this.pendingItem = null;
                            Audio591493.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action to the toolbar or removes it, and keeps the refresh item only when
     * refreshNeeded, applying any deferred progress once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu,menu);
        if (shareMenuVisible) {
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
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.showAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback only when playing and not retaining the instance; any fetch is cancelled and
     * the service reference dropped before the base class runs.
     */
    @Override
    protected void onDestroy(){
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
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
     * Returns true for handled ids; everything else, including the shuffle items, which only
     * create a local value, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:{
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:{
                saveScrollPosition();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:{
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:{
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:{
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,null);
                    handled = true;
                }
                break;
            }
            // The share text comes from the service while it is active, ignoring the no_track
            // placeholder and adding the URL. Otherwise it comes from the playlist's current item,
            // and an empty result falls back to the AppText text.
            case R.id.share:{
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to,AppText.getText(this,colorIndex)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT",shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:{
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:{
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Playback stops on pause only when the display rotation equals the one recorded in onCreate;
     * a pause during which the rotation changed leaves it playing. The list position is saved for
     * refreshAdapter.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
            }
        }

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section is filled from the saved fields: its heading, line and text are
     * shown when the field is non-empty and set to GONE otherwise. For dialog 3, the fetch for
     * pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog){
        super.onPrepareDialog(id,dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the text;
                        // scrolling earlier would be clamped to zero height.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,Audio591493.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem requested = this.pendingItem;
            if (requested != null) {
                // A live stream is queried for metadata unless its URL is the one that last
                // failed; in that case info appears at once with empty metadata.
                if (requested.type.isLiveStream()) {
                    if (isNewBadHtml(requested.url)) {
                        this.pendingItem = requested;
                        MetadataReadynessListener streamListener = new MetadataReadynessListener(){
                            @Override
                            public void onMetadataReady(TrackMetadata metadata){
                                // A null or empty result records the URL as failed, so the next
                                // request for it skips the query.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    Audio591493.this.lastBadHtml = requested.url;
                                }
                                Audio591493.this.showTrackInfo(requested,metadata);
                            }
                        };
                        ItemPicker task = new ItemPicker(streamListener);
                        this.pendingTask = task;
                        task.execute(new String[]{requested.url});
                        return;
                    }
                    showTrackInfo(requested,TrackMetadata.empty());
                    return;
                }
                this.pendingItem = requested;
                InfoCallback trackInfoListener = new InfoCallback(){
                    @Override
                    public void onTrackInfo(final TrackInfo info){
                        Audio591493.this.pendingTask = null;
                        Audio591493.this.pendingItem = null;
                        if (Audio591493.this.handler != null) {
                            Audio591493.this.handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    Audio591493.this.removeDialog(3);
                                    // Without tag data, artist, album and year fall back to the
                                    // playlist item's own fields.
                                    boolean tagged = info != null;
                                    Audio591493.this.trackTitle = requested.title;
                                    Audio591493.this.trackArtist = tagged ? info.artist : requested.artist;
                                    Audio591493.this.trackAlbum = tagged ? info.album : requested.album;
                                    Audio591493.this.trackYear = tagged ? info.year : requested.year;
                                    Audio591493.this.trackShoutcast = "";
                                    Audio591493.this.trackDescription = requested.description;
                                    Audio591493.this.trackInfoScrollY = 0;
                                    Audio591493.this.showingTrackInfo = true;
                                    Audio591493.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // An asset is read through a file descriptor under the playlist folder; a failure
                // to open it shows the item's own info.
                if (requested.isAsset()) {
                    TrackInfoTask task = new TrackInfoTask(trackInfoListener);
                    this.pendingTask = task;
                    try {
                        String fileName = requested.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "sounds" and URL "a.mp3" the path is "sounds/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    Audio591493.this.removeDialog(3);
                                    Audio591493.this.fillTrackInfo(requested,TrackMetadata.empty());
                                    Audio591493.this.trackInfoScrollY = 0;
                                    Audio591493.this.showingTrackInfo = true;
                                    Audio591493.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // A track that is neither a live stream nor an asset is read from its URL.
                StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                this.pendingTask = task;
                task.execute(new String[]{requested.url});
                return;
            }
            // With no item to fetch, only the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Audio591493.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode, defaulting to Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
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
     * Request codes 1–3 are the ringtone types given by checkPermissionAndSet. A grant sets the
     * sound for the stored position, and the pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        switch (requestCode) {
            case 1:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * After a restart an expanded playlist is expanded again, and a saved one is reloaded with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio591493_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Marks a configuration change so onDestroy keeps the audio playing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog shows;
     * otherwise no offset is saved, and the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",pendingItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackTitle);
        outState.putString("TrackInfoAlbum",trackAlbum);
        outState.putString("TrackInfoArtist",trackArtist);
        outState.putString("TrackInfoYear",trackYear);
        outState.putString("TrackInfoShoutcast",trackShoutcast);
        outState.putString("TrackInfoDescription",trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressPending);
        outState.putBoolean("NeedRefreshAction",refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binds to the soundboard service unless a bind is already active, and registers the three
     * receivers. Each receiver is created only when null, so a repeated onStart cannot register
     * one twice.
     */
    @Override
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pelretia.andnewringtones.soundboard.action.START",null,this,SoundboardService.class);
            intent.putExtra("com.pelretia.andnewringtones.extra.PLAYER_TYPE",1);
            bindService(intent,connection,Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelretia.andnewringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelretia.andnewringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelretia.andnewringtones.Audio591493.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the metadata task, unbinds only if a bind was issued, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (playlistExpandable && !Audio591493_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceStarted) {
            unbindService(connection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A title color of -1 leaves the stored toolbar color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor,int bodyTextColor){
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    /**
     * Leaving through the Home key or similar stops playback, unless the instance is being
     * retained.
     */
    @Override
    protected void onUserLeaveHint(){
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
        }
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the save request is
     * started.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591493.PlaylistManager.action.SAVE",null,this,Audio591493_PlaylistManager.class);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME","Audio591493_playlist.json");
        Audio591493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the access at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the bound service holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist(){
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable(){
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress, or sets progressPending when the
     * item does not exist yet.
     */
    private void updateRefreshAction() {
        boolean needsProgress;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsProgress = false;
        } else {
            needsProgress = true;
        }
        progressPending = needsProgress;
    }

    /**
     * Collapses the refresh progress if the item exists and drops any deferred request.
     */
    void hideRefreshAction(){
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
        if (ret == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            ret = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Reads the stored mode, defaulting to OFF; a stored name that is not a RepeatMode constant
     * makes valueOf throw. Without preferences it falls back to the playlist's mode, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode ret;
        SharedPreferences prefs = getSharedPreferences("com.pelretia.andnewringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            ret = null;
        }
        if (ret == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            ret = Playlist.RepeatMode.OFF;
        }
        return ret;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under "listIndex"; refreshAdapter
     * scrolls back to it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from this playlist's id and the current modes, then
     * passes the resource array ids and the file name. The manager is asked to save after
     * expanding, and refresh progress shows until an EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelretia.andnewringtones.Audio591493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591493_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.id = "Audio591493/playlist_1023694_893159_591493";
        exp.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();
        Audio591493_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591493_track_files);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591493_track_titles);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591493_track_descriptions);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591493_track_types);
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.FILENAME", "Audio591493_playlist.json");
        intent.putExtra("com.pelretia.andnewringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll position. A pending auto-play starts only when the service is
     * stopped, or paused on another playlist. For example, with autoPlayTrack 2 and a stopped
     * service, track 2 plays and the field resets to -1.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

}
