/*
 * Reads artist, album and year tags from a media source in the background and hands the result, or
 * null on failure, to a listener; subclasses decide how the source is bound to the retriever.
 */
package com.bramedex.lampong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

abstract class TrackInfoTask<P> extends MetadataTask<P, TrackInfoTask.TrackInfo> {
	static final class TrackInfo {
		String artist;
		String album;
		String year;
	}

	interface TrackInfoFromCurrentStreamListener {
		void onTrackInfo(TrackInfo trackInfo);
	}

	private final TrackInfoFromCurrentStreamListener listener;

	TrackInfoTask(TrackInfoFromCurrentStreamListener listener) {
		this.listener = listener;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

	@Override
	protected TrackInfo doInBackground(P... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read; calling with none throws
			// ArrayIndexOutOfBoundsException, which is caught below and gives null.
			setDataSource(retriever, sources[0]);
			TrackInfo trackInfo = new TrackInfo();
			// extractMetadata gives null for a missing tag, so any field may be null.
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return trackInfo;
		} catch (IOException | RuntimeException ex) {
			return null;
		} finally {
			try {
				// Runs on every path, success or failure.
				retriever.release();
			} catch (IOException ex) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
