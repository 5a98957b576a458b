/*
 * Points a MediaMetadataRetriever at one slice of an asset file for the inherited track-info work,
 * and closes the asset descriptor whether or not that succeeds.
 */
package com.bramedex.lampong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetMetadataTask(TrackInfoFromCurrentStreamListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) throws IOException {
		try {
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
		} finally {
			source.close();
		}
	}
}
