/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome to in-app receivers through LocalBroadcastManager. onHandleIntent picks the LOAD, EXPAND
 * or SAVE path by action. Each path records its progress through setStatus, which also writes the
 * status name to SharedPreferences so static helpers such as readStatus and isExpanding can query
 * it from other components. The current playlist lives in a static field: LOAD or setPlaylist
 * fills it, and EXPAND and SAVE read it, so one of the first two must run before them. CANCEL is
 * handled in onStartCommand on the main thread by setting flags the worker checks.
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

public class Audio591501_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.pelretia.andnewringtones.Audio591501.PlaylistManager.";
    /**
     * Broadcast actions share the action prefix plus "broadcast.", so anything returned by
     * actionPrefix also covers them.
     */
    private static final String ACTION_BROADCAST_BASE = (ACTION_BASE + "broadcast.");

    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Extra keys are private, so only intents built inside this class, such as buildLoadIntent,
     * can set them.
     */
    private static final String EXTRA_BASE = "com.pelretia.andnewringtones.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    /**
     * Default maximum age for LOAD when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.pelretia.andnewringtones.Audio591501.PlaylistManager";

    /**
     * Static so the playlist outlives a service instance, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any stored timestamp is accepted.
     */
    static Intent buildLoadIntent(final Context ctx, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio591501_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and records why in
     * status, except for cancellation, which onHandleIntent detects from the loader itself.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;
        if(loader != null) {
            try {
                // now is taken before the load, so age is measured from the time of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.isFailed()) {

                    // Example with the one-day default: timestamp 1,000 and now 90,000,000 give
                    // age 89,999,000, which is over 86,400,000, so the result is STALE. A negative
                    // age (a future timestamp) is also stale unless the max age is 0 or less.
                    long age = (now - loader.timestamp);

                    if((maxAgeMilliSecs <= 0L) ||
                        ((age >= 0L) && (age <= maxAgeMilliSecs))) {

                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist or
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        /* The playlist is older than the acceptable maximum age. */
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            final String storedStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(storedStatus);
        }
        return result;
    }

    public static String actionPrefix() {
        return ACTION_BASE;
    }

    static void setPlaylist(final Playlist p) {
        playlist = p;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast.
     * Success ends in SAVED plus PLAYLIST_SAVED carrying the file name.
     */
    private void savePlaylist(final Playlist p, final String fileName) {
        boolean errorSaving = false;
        if((p != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to write it. onDestroy leaves this loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);

                } catch(IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            } else {
                return;
            }
        } else {
            errorSaving = true;
        }

        if(errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new state before the
     * next step runs. It blocks only the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with the error so receivers can tell which operation failed and
     * how.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * These helpers read the persisted status rather than the volatile field, so they work when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio591501_PlaylistManager() {
        super("Audio591501_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, while a pending or running load is.
        if((status != PlaylistStatus.SAVING) && (loader != null)) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final long defaultMaxAgeMilliSecs = ONE_DAY_MILLISECS;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked only after loadPlaylist returns. CANCEL may have set
                    // the flag or the loader state meanwhile from the main thread.
                    if(cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(p != null) {
                            if(p != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast so receivers
                                // calling getPlaylist get the new playlist.
                                playlist = p;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why there is no playlist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so a concurrent setPlaylist cannot swap the
                // input during expansion.
                final Playlist input = playlist;
                if(input != null) {

                    final String id = input.id;

                    // Missing resource extras default to 0, which is not a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only if the flag is set and the name is not empty. A null name passes
                    // this check and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    /* Expand the playlist from the resource arrays. */
                    Playlist p = null;
                    // A CANCEL that arrived before expansion starts returns at once, with the
                    // playlist id in the error broadcast.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, input.id);
                        return;
                    } else if((input != null)) {
                        final Resources res = getResources();
                        if(res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(input.id, input.name);

                            if(expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                // Metadata the expander constructor does not take is copied over
                                // so the built playlist keeps it.
                                expander.title = input.title;
                                expander.author = input.author;
                                expander.description = input.description;
                                expander.source = input.source;
                                final Playlist.PlaylistExpander results =
                                        expander.expand(fileNames, titles, descriptions, types);
                                // If build yields null, the check below reports ERROR_EXPANDING.
                                p = results.build();
                            }
                        }
                    }

                    // Cancellation of the expander, from CANCEL or onDestroy, takes precedence
                    // over any result it built.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, id);
                    } else if(p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);

                        if(p != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers see the expanded playlist
                            // through getPlaylist.
                            playlist = p;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(p, filename);
                        }
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid. This call
                // makes the status SAVING even when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which also cancels any pending or
                // running expander and any loader not saving.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
