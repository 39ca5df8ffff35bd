package com.pelretia.andnewringtones;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items of the audio cache, by URI, and the folder that holds the downloaded files.
 * Thread-safe: background tasks read and change it while the main thread does.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDelete(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static volatile String directory = "";

	public volatile DeleteCallback deleteCallback;
	public volatile StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	// The folder for downloaded files, set once the app knows its cache folder
	public static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	// The file name, in the cache folder, for a download of this URI
	public String createLocalPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = "";
		}
		return String.format(Locale.US, "%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	// The item's file when the argument is a key, else the argument as a path in the cache folder
	public String getLocalPath(String s) {
		String fileName;
		synchronized (this) {
			CacheItem item = items.get(s);
			if (item != null && item.fileName.length() == 0) {
				return "";
			}
			fileName = item != null ? item.fileName : s;
		}
		return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	// A copy of the item, or an empty item when there is none
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.ItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.ItemStatus.NONE;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setFlag(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).fileName = path != null ? path : "";
	}

	public void setStatus(String key, CacheItem.ItemStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	// Take over the other map's items; they replace those with the same key
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> merged = other.snapshot();
		synchronized (this) {
			items.putAll(merged);
		}
	}

	// Write in the cache index format: version 1, folder, count, then each item
	public void write(DataOutputStream out) throws IOException {
		Map<String, CacheItem> all = snapshot();
		out.writeInt(1);
		out.writeUTF(getDirectory());
		out.writeInt(all.size());
		for (Map.Entry<String, CacheItem> entry : all.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.fileName);
			out.writeInt(item.progress);
		}
	}

	// Read the items of a cache index; file names stay in the folder they were saved with
	public void read(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version != 1) {
			throw new IOException("Unknown cache index version " + version);
		}
		String savedDirectory = in.readUTF();
		boolean moved = savedDirectory.length() > 0 && !savedDirectory.equals(getDirectory());
		int count = in.readInt();
		Map<String, CacheItem> loaded = new LinkedHashMap<>();
		for (int i = 0; i < count; ++i) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			if (moved && item.fileName.length() > 0 && !new File(item.fileName).isAbsolute()) {
				item.fileName = new File(savedDirectory, item.fileName).getPath();
			}
			loaded.put(key, item);
		}
		synchronized (this) {
			items.putAll(loaded);
		}
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> all = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			all.put(entry.getKey(), copy(entry.getValue()));
		}
		return all;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem result = new CacheItem();
		result.status = item.status;
		result.cached = item.cached;
		result.fileName = item.fileName;
		result.progress = item.progress;
		return result;
	}
}
