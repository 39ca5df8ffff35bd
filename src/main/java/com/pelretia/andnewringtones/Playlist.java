package com.pelretia.andnewringtones;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * A list of tracks with a current index and the repeat and shuffle rules for moving through it.
 * PlaylistExpander builds one from the track arrays, PlaylistLoader saves and loads it as JSON.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistLoadMode { MANUAL }

	/** Type code of a track row whose url is a remote m3u or pls list. */
	private static final String TYPE_PLAYLIST = "playlist";

	private static final Random random = new Random();

	public String id;
	public String name;
	/** Assets folder of the asset items: the part of the id before the first '/'. */
	public String folder;
	public String title;
	public String author;
	public String description;
	public String source;
	public String ownerClassName;
	public PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's resume point (ms) in its current track. */
	public int playbackState;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Indices visited in the current shuffle round. */
	private final BitSet shufflePlayed = new BitSet();

	private Playlist() {
	}

	/** True when a row of the track arrays has the type code "playlist", so the list must be fetched. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes index the current one; an invalid index is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Moves the current index forward; under SHUFFLE to a random track not yet visited in this round. At
	 * the end it wraps only with ALL_TRACKS. ONE_TRACK keeps the current track when the track ended
	 * (it plays again) and moves as OFF on a MANUAL step. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		if (currentIndex < items.size() - 1) {
			currentIndex++;
			return true;
		}
		return wrapTo(0);
	}

	/** Moves the current index back by the rules of next(); from no current track to the last one. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (currentIndex == -1) {
			currentIndex = items.size() - 1;
			return true;
		}
		return wrapTo(items.size() - 1);
	}

	private boolean wrapTo(int index) {
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/** Picks a random other track not visited in this round; a new round starts only with ALL_TRACKS. */
	private boolean shuffle() {
		int size = items.size();
		if (isValidIndex(currentIndex)) {
			shufflePlayed.set(currentIndex);
		}
		int remaining = 0;
		for (int i = 0; i < size; i++) {
			if (i != currentIndex && !shufflePlayed.get(i)) {
				remaining++;
			}
		}
		if (remaining == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			shufflePlayed.clear();
			if (size == 1) {
				currentIndex = 0;
				shufflePlayed.set(0);
				return true;
			}
			remaining = isValidIndex(currentIndex) ? size - 1 : size;
		}
		int pick = random.nextInt(remaining);
		for (int i = 0; i < size; i++) {
			if (i != currentIndex && !shufflePlayed.get(i) && pick-- == 0) {
				currentIndex = i;
				shufflePlayed.set(i);
				break;
			}
		}
		return true;
	}

	/** True when other is a list with the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** True when other is a list with the same id and the same items (url and type) in the same order. */
	public boolean contentEquals(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist list = (Playlist) other;
		if (!isSamePlaylist(list) || list.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(list.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	private static String folderOf(String id) {
		int slash = id != null ? id.indexOf('/') : -1;
		return slash >= 0 ? id.substring(0, slash) : "";
	}

	/**
	 * Builds a Playlist from the four parallel track arrays. A row of type "playlist" is fetched over
	 * HTTP (m3u or pls) on the calling thread and replaced by its entries; cancel() stops the fetch.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String title;
		public String author;
		public String description;
		public String source;
		public String ownerClassName;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		/** The screen's shell; the screen fills in the fields. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Adds one item per row; a failed fetch makes build() return null. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!setState(PlaylistLoader.LoaderState.RUNNING)) {
				return this;
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if (TYPE_PLAYLIST.equals(types[i])) {
						items.addAll(fetch(files[i], titles[i], descriptions[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
					}
				}
			} catch (IOException e) {
				if (!isCancelled()) {
					e.printStackTrace();
				}
				setState(PlaylistLoader.LoaderState.FAILED);
				return this;
			}
			setState(PlaylistLoader.LoaderState.FINISHED);
			return this;
		}

		/** The built list, or null when a fetch failed. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folderOf(id);
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.source = source;
			playlist.ownerClassName = ownerClassName;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			setState(PlaylistLoader.LoaderState.CANCELLED);
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** Moves to newState unless cancelled; false when cancelled. */
		private synchronized boolean setState(PlaylistLoader.LoaderState newState) {
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return false;
			}
			state = newState;
			return true;
		}

		private static AudioItem.Type typeOf(String code) {
			if ("file".equals(code)) {
				return AudioItem.Type.FILE;
			}
			if ("stream".equals(code)) {
				return AudioItem.Type.STREAM;
			}
			return AudioItem.Type.ASSET;
		}

		/** Fetches the m3u or pls list at listUrl; its entries take the row's title when they have none. */
		private List<AudioItem> fetch(String listUrl, String rowTitle, String rowDescription) throws IOException {
			URL base = new URL(listUrl);
			HttpURLConnection http = (HttpURLConnection) base.openConnection();
			connection = http;
			List<String> lines = new ArrayList<String>();
			try {
				if (!isCancelled()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
					try {
						String line;
						while (!isCancelled() && (line = reader.readLine()) != null) {
							line = line.trim();
							if (line.length() > 0) {
								lines.add(line);
							}
						}
					} finally {
						reader.close();
					}
				}
			} finally {
				connection = null;
				http.disconnect();
			}
			List<AudioItem> entries = new ArrayList<AudioItem>();
			if (isCancelled()) {
				return entries;
			}
			if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
				readPls(lines, base, rowTitle, rowDescription, entries);
			} else {
				readM3u(lines, base, rowTitle, rowDescription, entries);
			}
			return entries;
		}

		/** m3u: a url per line; "#EXTINF:seconds,title" before it, seconds -1 for a live stream. */
		private static void readM3u(List<String> lines, URL base, String rowTitle, String rowDescription,
				List<AudioItem> entries) throws IOException {
			String entryTitle = null;
			boolean live = false;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					live = line.substring(8).trim().startsWith("-");
					entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					entries.add(entry(base, line, entryTitle, live, rowTitle, rowDescription));
					entryTitle = null;
					live = false;
				}
			}
		}

		/** pls: "FileN=url", "TitleN=title", "LengthN=seconds" (-1 for a live stream), in the order of N. */
		private static void readPls(List<String> lines, URL base, String rowTitle, String rowDescription,
				List<AudioItem> entries) throws IOException {
			Map<Integer, String> files = new TreeMap<Integer, String>();
			Map<Integer, String> titles = new TreeMap<Integer, String>();
			Set<Integer> live = new HashSet<Integer>();
			for (String line : lines) {
				int equals = line.indexOf('=');
				if (equals <= 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				String prefix = key.startsWith("file") ? "file" : key.startsWith("title") ? "title"
						: key.startsWith("length") ? "length" : null;
				if (prefix == null) {
					continue;
				}
				int number;
				try {
					number = Integer.parseInt(key.substring(prefix.length()));
				} catch (NumberFormatException e) {
					continue;
				}
				if (prefix.equals("file")) {
					files.put(number, value);
				} else if (prefix.equals("title")) {
					titles.put(number, value);
				} else if (value.startsWith("-")) {
					live.add(number);
				}
			}
			for (Map.Entry<Integer, String> file : files.entrySet()) {
				Integer number = file.getKey();
				entries.add(entry(base, file.getValue(), titles.get(number), live.contains(number), rowTitle,
						rowDescription));
			}
		}

		private static AudioItem entry(URL base, String location, String entryTitle, boolean live,
				String rowTitle, String rowDescription) throws IOException {
			String url = new URL(base, location).toString();
			String title = TextUtils.isEmpty(entryTitle) ? rowTitle : entryTitle;
			return new AudioItem(url, title, rowDescription, live ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
		}
	}

	/**
	 * Saves a list to, and loads it from, a JSON file in the app's private files. The constructor with a
	 * list makes a writer, the one without a reader.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final int VERSION = 1;

		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the list saved in fileName; FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				String text;
				InputStream in = context.openFileInput(fileName);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				loaded.id = string(json, "id");
				loaded.name = string(json, "name");
				loaded.folder = string(json, "folder");
				loaded.title = string(json, "title");
				loaded.author = string(json, "author");
				loaded.description = string(json, "description");
				loaded.source = string(json, "source");
				loaded.ownerClassName = string(json, "ownerClassName");
				loaded.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(object, "url"), string(object, "title"),
							string(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
					item.artist = string(object, "artist");
					item.album = string(object, "album");
					item.year = string(object, "year");
					loaded.items.add(item);
				}
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException e) {
				fail();
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		/** The list read by load, or the one given to the constructor. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** Writes the list given to the constructor to fileName and stamps it with the current time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("version", VERSION);
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("source", playlist.source);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("loadMode", playlist.loadMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject object = new JSONObject();
					object.put("url", item.url);
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("type", item.type.name());
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					array.put(object);
				}
				json.put("items", array);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				fail();
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void fail() {
			if (!isCancelled()) {
				state = LoaderState.FAILED;
			}
		}

		private void finish() {
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		/** The string at key, or null when it is absent (org.json drops a null value). */
		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
