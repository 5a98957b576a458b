/*
 * Fetches a stream server's plain status page in the background, turns its comma-separated
 * counters and song title into a StreamInfo, and hands either that or an error code to a listener.
 * doInBackground leaves the failing URL and code in fields. onPostExecute runs after it and reads
 * them to pick the callback.
 */
package com.bramedex.lampong;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

final class MetadataFetchTask extends MetadataTask<String, StreamInfo> {
	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_BAD_URL = -2;
	static final int ERROR_NOT_STATUS_PAGE = -3;

	interface TrackLoadListener {
		void onTrackLoaded(StreamInfo streamInfo);

		void onTrackLoadError(String url, int code);
	}

	private final TrackLoadListener listener;
	private String failedUrl;
	private int errorCode;

	MetadataFetchTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		int code;
		try {
			// The page name is resolved against the given URL, so a base ending in /radio/stream
			// leads to /radio/7.html on the same host, and a base ending in a slash gets 7.html
			// appended.
			URLConnection connection = new URL(new URL(urls[0]), "7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				// The start-of-input delimiter makes the whole body one token. An empty body
				// yields an empty string, which parse rejects because it splits into fewer than
				// seven fields.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				StreamInfo info = parse(scanner.hasNext() ? scanner.next() : "");
				if (info != null) {
					return info;
				}
				code = ERROR_NOT_STATUS_PAGE;
			}
		} catch (MalformedURLException ex) {
			code = ERROR_BAD_URL;
		} catch (IOException ex) {
			code = ERROR_UNREADABLE;
		}
		// Set only on failure, so a non-null failedUrl is what marks the error path for
		// onPostExecute.
		failedUrl = urls[0];
		errorCode = code;
		return StreamInfo.empty();
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		if (failedUrl != null) {
			listener.onTrackLoadError(failedUrl, errorCode);
		} else {
			listener.onTrackLoaded(streamInfo);
		}
	}

	// current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
	private static StreamInfo parse(String page) {
		// Tags are stripped and the split stops at seven parts, so commas inside the title stay in
		// the last field: "<body>12,1,40,100,9,128,A, B</body>" gives the title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamInfo info = new StreamInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim()) == 1;
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.listenerLimit = info.maxListeners;
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
