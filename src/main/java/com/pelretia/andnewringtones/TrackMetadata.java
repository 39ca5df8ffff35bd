package com.pelretia.andnewringtones;

/** The status of a live stream as its server reports it; status != 0 means the stream is online. */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/** The values in the order of the server's status line; songTitle is not null. */
	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The title the stream plays now; empty when the server names none. */
	String getSongTitle() {
		return songTitle;
	}

	/** The one instance that stands for "no status known"; callers compare it by identity. */
	static TrackMetadata empty() {
		return EMPTY;
	}
}
