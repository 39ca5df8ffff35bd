package com.pelretia.andnewringtones;

/** Gets the result of a track info task on the UI thread; TrackMetadata.empty() when there is no stream status to show. */
interface MetadataReadynessListener {
	void onMetadataReady(TrackMetadata metadata);
}
