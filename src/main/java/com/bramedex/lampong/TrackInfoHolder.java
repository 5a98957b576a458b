/*
 * Declares a listener told of a file's new cache state.
 */
package com.bramedex.lampong;

public interface TrackInfoHolder {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState newState);
    }
}
