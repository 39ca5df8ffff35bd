package com.pelretia.andnewringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a live stream: fetches the status page (/7.html) from the stream's host and port in the background and
 * reads its line "current,status,peak,max,unique,bitrate,title". Nothing is reported once the task is cancelled.
 */
final class ItemPicker extends PlaylistLoadTask<String, TrackMetadata> {
	/** The server answered without a readable status page. */
	private static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or the answer not read. */
	private static final int CONNECTION_FAILED = -3;

	private final ResultDialogs.ResultListener resultListener;
	private final MetadataReadynessListener readyListener;
	private String url;
	private int errorCode;

	ItemPicker(ResultDialogs.ResultListener listener) {
		this.resultListener = listener;
		this.readyListener = null;
	}

	ItemPicker(MetadataReadynessListener listener) {
		this.resultListener = null;
		this.readyListener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			// The server sends its status page only to browsers; to anything else it sends the stream.
			connection.setRequestProperty("User-Agent", "Mozilla");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = NO_STATUS_PAGE;
				return null;
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			TrackMetadata metadata = parse(page.toString());
			if (metadata == null) {
				errorCode = NO_STATUS_PAGE;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = CONNECTION_FAILED;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The status line of a page, its html tags taken away; null when the page holds none. */
	private static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (readyListener != null) {
			readyListener.onMetadataReady(metadata != null ? metadata : TrackMetadata.empty());
		} else if (metadata != null) {
			resultListener.onResults(metadata);
		} else {
			resultListener.onError(url, errorCode);
			resultListener.onResults(TrackMetadata.empty());
		}
	}
}
