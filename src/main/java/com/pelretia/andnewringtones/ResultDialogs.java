package com.pelretia.andnewringtones;

/** Holds the listener of the stream status probe (ItemPicker). */
final class ResultDialogs {
	/** Gets the probe's result on the UI thread; after a failure, onError comes first, then onResults(TrackMetadata.empty()). */
	interface ResultListener {
		void onResults(TrackMetadata metadata);

		/** url: the stream that was probed; code: -1 the server gave no status page, -3 the connection failed. */
		void onError(String url, int code);
	}
}
