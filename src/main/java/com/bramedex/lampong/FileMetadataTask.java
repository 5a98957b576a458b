/*
 * Metadata task for a path or url string; all it adds is handing that string to
 * MediaMetadataRetriever.setDataSource.
 */
package com.bramedex.lampong;

import android.media.MediaMetadataRetriever;

final class FileMetadataTask extends TrackInfoTask<String> {
	FileMetadataTask(TrackInfoFromCurrentStreamListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String source) {
		retriever.setDataSource(source);
	}
}
