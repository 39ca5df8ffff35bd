/*
 * Reads the tags of an asset sound through its file descriptor. doInBackground builds a TrackInfo,
 * then releases the retriever and closes the descriptor whether or not the read worked.
 * onPostExecute passes the TrackInfo, or null on failure, to the callback, or passes empty
 * metadata to the listener, whichever of the two the constructor set.
 */
package com.pelretia.andnewringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset sound in the background; closes the descriptor it is given. */
final class TrackInfoTask extends PlaylistLoadTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;
	private final MetadataReadynessListener listener;

	TrackInfoTask(InfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	TrackInfoTask(MetadataReadynessListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor spans a larger file, so the offset and length limit the read to
			// this one asset.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
			// This close has its own try, so a failing release still lets the descriptor close.
			try {
				afd.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfo(info);
		} else {
			listener.onMetadataReady(TrackMetadata.empty());
		}
	}
}
