/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, moving between STOPPED,
 * PREPARING, PLAYING and PAUSED and announcing every state change, track change and (once a second
 * while playing) position. Start intents and bound screens drive it on the main thread. Playlists
 * arrive later from the playlist managers' worker threads through the static onPlaylistLoaded and
 * onPlaylistExpanded calls, which reach the running instance through a weak reference and post to
 * the main looper. A PLAY for a list not yet held is parked as a pending request and carried out
 * when that list arrives. Each track plays from an asset, from a cached local copy, or is streamed
 * from its url.
 */
package com.pelretia.andnewringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets of the playlist's folder, or remote urls streamed.
 * Controlled by start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by the screens that bind it; tells them
 * of every change by local broadcasts.
 */
public class AudioService extends Service {
	private static final String EXTRA_PREFIX = "com.pelretia.andnewringtones.extra.";
	private static final String BROADCAST_PREFIX = "com.pelretia.andnewringtones.broadcast.";

	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * PREPARING lasts only while a remote url prepares asynchronously; isPlaying counts it as
	 * playing.
	 */
	private enum State { PREPARING, PLAYING, PAUSED, STOPPED }

	// The running instance, reached by the playlist managers' static calls
	private static volatile WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/**
	 * Taken from any start intent that carries PLAYER_TYPE and echoed in every STATE_CHANGED
	 * broadcast; playback itself never reads it.
	 */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private State state = State.STOPPED;
	/**
	 * True only while the current track plays from its url rather than an asset or a cached file;
	 * releasePlayer clears it.
	 */
	private boolean streaming;
	// Resume point (ms) of the current track while no player holds it
	private int resumePosition;

	// A play request waiting for the playlist with this id
	private boolean playOnLoad;
	/**
	 * These pending fields mean something only while playOnLoad is true; setPlayOnLoad(false)
	 * clears the id and title.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	private LocalBroadcastManager broadcaster;
	/**
	 * Bound to the main looper, so position updates run on the same thread as the start commands.
	 */
	private Handler handler;

	/**
	 * Re-posts itself every 1000 ms while PLAYING with a player; setState and releasePlayer remove
	 * it first, so at most one chain is pending.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == State.PLAYING && player != null) {
				Intent intent = broadcastIntent(POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
				broadcaster.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * All five action names are built from this prefix, so an override changes every one of them.
	 */
	protected String getActionPrefix() {
		return "com.pelretia.andnewringtones.audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		// onDestroy clears this only if it still points here, so a newer instance's reference
		// survives an older instance's destruction.
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance.get() == this) {
			instance.clear();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
				// Overwritten only when the extra is present, so a start intent without it keeps
				// the earlier value.
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			}
			if (getPlayAction().equals(action)) {
				// A negative index is clamped to 0; an index past the end is rejected later by
				// play.
				int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
				String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				// With no id, or the id of the held list, it plays now; any other id parks the
				// request until a list with that id arrives.
				if (id == null || (playlist != null && id.equals(playlist.id))) {
					play(index);
				} else {
					playOnLoad = true;
					pendingPlaylistId = id;
					pendingTrackIndex = index;
					pendingTitle = intent.getStringExtra(EXTRA_TITLE);
					// Screens re-read the now-playing text, which shows pendingTitle only while
					// there is no current item.
					broadcaster.sendBroadcast(broadcastIntent(NOW_PLAYING_TEXT_CHANGED));
					PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
					if (load != null) {
						try {
							// Asks the sender to load the list; it returns later through
							// onPlaylistLoaded and playlistArrived.
							load.send();
						} catch (PendingIntent.CanceledException e) {
							broadcastError(e.toString());
						}
					}
				}
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stop();
				// STOP also ends the service, not only the playback.
				stopSelf();
			} else if (getNextAction().equals(action)) {
				// A MANUAL move that fails, for example at the end of the list, leaves the track
				// as it is.
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					changeTrack();
				}
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.previous()) {
					changeTrack();
				}
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless start
		// intents are still pending.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	// A list with the held list's id takes its place and carries the resume point; another list ends playback
	public void setPlaylist(Playlist newPlaylist) {
		// A different list stops any playback, clears the current item and broadcasts the track
		// change so screens drop the old track.
		if (playlist != null && playlist.isSamePlaylist(newPlaylist)) {
			if (newPlaylist != playlist) {
				resumePosition = newPlaylist.playbackState;
			}
		} else {
			if (state != State.STOPPED) {
				stop();
			}
			resumePosition = 0;
			if (currentItem != null) {
				currentItem = null;
				trackChanged();
			}
		}
		playlist = newPlaylist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == State.PLAYING || state == State.PREPARING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStreaming() {
		return streaming && isPlaying();
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	public boolean isActive() {
		return currentItem != null && state != State.STOPPED;
	}

	public String getNowPlayingText() {
		if (currentItem != null) {
			// A null or empty title falls back to the url.
			return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
		}
		if (playOnLoad && pendingTitle != null) {
			return pendingTitle;
		}
		return getString(R.string.no_track);
	}

	public int getPosition() {
		// Returns -1 while PREPARING or STOPPED; getPlaybackState then falls back to
		// resumePosition.
		if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public int getPlaybackState() {
		int position = getPosition();
		return position != -1 ? position : resumePosition;
	}

	public void setPlayOnLoad(boolean play) {
		playOnLoad = play;
		if (!play) {
			pendingPlaylistId = null;
			pendingTitle = null;
		}
	}

	// Puts the current track back to its start
	public void resetPlayback() {
		resumePosition = 0;
		if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
			player.seekTo(0);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// Called by the playlist managers on their worker threads
	static void onPlaylistLoaded(Playlist loaded) {
		postPlaylist(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		postPlaylist(expanded);
	}

	private static void postPlaylist(final Playlist arrived) {
		// With no running service the arrival is dropped.
		final AudioService service = instance.get();
		if (service != null && arrived != null) {
			// Posted to the main looper, so playlist swaps never run alongside start commands.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(arrived);
				}
			});
		}
	}

	private void playlistArrived(Playlist arrived) {
		// A list without items replaces nothing
		if (arrived.size() > 0 && playlist != null && playlist.isSamePlaylist(arrived)) {
			// If the arriving copy holds the current item, its index in that copy becomes the
			// current index, so playback does not jump. For example, an item at index 3 of the old
			// copy and index 5 of the new one leaves index 5 selected.
			int index = currentItem != null ? arrived.indexOf(currentItem) : -1;
			if (index != -1) {
				arrived.setCurrentIndex(index);
			}
			playlist = arrived;
		}
		// The flag is cleared before play, so a later arrival of the same list does not start it
		// again.
		if (playOnLoad && arrived.size() > 0 && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
			int index = pendingTrackIndex;
			setPlayOnLoad(false);
			// If the first branch already adopted this list, setPlaylist is skipped; otherwise it
			// stops whatever other list was playing.
			if (playlist != arrived) {
				setPlaylist(arrived);
			}
			play(index);
		}
	}

	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// Both the item and the list's current index must match for this to count as the same
		// track.
		boolean sameTrack = AudioItem.areSame(item, currentItem) && playlist.getCurrentIndex() == index;
		if (sameTrack && state == State.PAUSED && player != null) {
			player.start();
			setState(State.PLAYING);
			return;
		}
		// The same track that is already playing or preparing is left alone.
		if (sameTrack && state != State.STOPPED) {
			return;
		}
		// A stopped, unchanged track restarts at its resume point; for example, 42000 set by
		// setPlaylist starts it 42 s in. Any other track starts from 0.
		startTrack(index, sameTrack ? resumePosition : 0);
	}

	private void pause() {
		if (state == State.PLAYING && player != null) {
			player.pause();
			setState(State.PAUSED);
		}
	}

	private void stop() {
		releasePlayer();
		resumePosition = 0;
		setState(State.STOPPED);
	}

	// After NEXT or PREVIOUS moved the list: a playing or paused service plays the new track
	private void changeTrack() {
		// A stopped service only moves the selection and announces it, without opening the new
		// track.
		if (state != State.STOPPED) {
			startTrack(playlist.getCurrentIndex(), 0);
		} else {
			currentItem = playlist.getCurrentItem();
			trackChanged();
		}
	}

	private void startTrack(int index, final int from) {
		// Releasing first drops the old player's listeners and position updates before the new
		// track starts.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		resumePosition = from;
		// Announced before opening, so screens show the new track even if it then fails to open.
		trackChanged();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				trackEnded();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				broadcastError("MediaPlayer error " + what + " (" + extra + ")");
				// Returning true marks the error handled, so the MediaPlayer does not go on to
				// call onCompletion.
				stop();
				return true;
			}
		});
		// Null when no map is registered under this name; the url is then streamed.
		AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
		try {
			if (currentItem.isAsset()) {
				streaming = false;
				String folder = playlist.folder;
				// For example, folder "sounds" and url "bell.ogg" give "sounds/bell.ogg"; a null
				// or empty folder uses the url as it is.
				String path = folder == null || folder.length() == 0 ? currentItem.url : folder + "/" + currentItem.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The player has its data source by this point, so the descriptor is closed at
					// once, even if setDataSource threw.
					fd.close();
				}
				// Assets and cached files prepare synchronously on the main thread, so begin runs
				// at once.
				player.prepare();
				begin(from);
			} else if (cache != null && cache.isCached(currentItem.url)) {
				streaming = false;
				player.setDataSource(cache.getLocalPath(currentItem.url));
				player.prepare();
				begin(from);
			} else {
				streaming = true;
				player.setDataSource(currentItem.url);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						begin(from);
					}
				});
				// State is PREPARING until onPrepared calls begin; prepare failures arrive through
				// the error listener.
				setState(State.PREPARING);
				player.prepareAsync();
			}
		} catch (IOException e) {
			// A source that cannot be opened is reported with its message, or the exception text
			// when there is none, and playback stops.
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
			stop();
		}
	}

	private void begin(int from) {
		// A start point of 0 skips the seek.
		if (from > 0) {
			player.seekTo(from);
		}
		player.start();
		setState(State.PLAYING);
	}

	// Completion: ONE_TRACK replays, otherwise the list moves on; at the end it stops unless ALL_TRACKS wraps
	private void trackEnded() {
		// ONE_TRACK replays the current index without asking the list to move.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			startTrack(playlist.getCurrentIndex(), 0);
		} else if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack(playlist.getCurrentIndex(), 0);
		} else {
			stop();
			stopSelf();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		streaming = false;
	}

	private void setState(State newState) {
		state = newState;
		Intent intent = broadcastIntent(STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
		// Remove-then-post keeps a single updater chain, and its first position report goes out as
		// soon as playing starts.
		handler.removeCallbacks(positionUpdater);
		if (newState == State.PLAYING) {
			handler.post(positionUpdater);
		}
	}

	private void trackChanged() {
		broadcaster.sendBroadcast(broadcastIntent(TRACK_CHANGED));
		broadcaster.sendBroadcast(broadcastIntent(NOW_PLAYING_TEXT_CHANGED));
	}

	private void broadcastError(String message) {
		Intent intent = broadcastIntent(ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
