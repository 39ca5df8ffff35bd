package com.pelretia.andnewringtones;

/** The cache state of one audio file, kept in an AudioCacheMap under the file's URI. */
public class CacheItem {

	public enum ItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public ItemStatus status = ItemStatus.NONE;
	// Whether the downloaded file is kept in the cache
	public boolean cached;
	// The local file: a name in the cache folder, or an absolute path
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
