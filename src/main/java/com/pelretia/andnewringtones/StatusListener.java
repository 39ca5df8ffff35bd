package com.pelretia.andnewringtones;

/** Told of each status change of an item in an audio cache map. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.ItemStatus status);
}
