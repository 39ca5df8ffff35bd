/*
 * Reads the artist, album and year tags of a sound at a URL. doInBackground gives the URL to a
 * MediaMetadataRetriever and builds a TrackInfo, or null if the source fails, and onPostExecute
 * hands the result on. Each constructor sets one of callback and listener and leaves the other
 * null, and that choice picks the delivery path.
 */
package com.pelretia.andnewringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a sound at a URL in the background. */
final class StreamInfoTask extends PlaylistLoadTask<String, TrackInfo> {
	private final InfoCallback callback;
	private final MetadataReadynessListener listener;

	StreamInfoTask(InfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	StreamInfoTask(MetadataReadynessListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be read yields null, which the callback receives unchanged.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfo(info);
		} else {
			// The listener path always gets the shared empty metadata, not the tags that were
			// read.
			listener.onMetadataReady(TrackMetadata.empty());
		}
	}
}
