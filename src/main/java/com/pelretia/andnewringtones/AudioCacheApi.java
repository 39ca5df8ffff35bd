package com.pelretia.andnewringtones;

/** Marks the audio cache service; the screens hold their cache connection under this type. */
public interface AudioCacheApi {
}
