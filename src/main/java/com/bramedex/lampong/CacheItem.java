/*
 * Mutable cache record for one key: whether its file is saved, the file's name in the cache
 * folder, its CacheState and a progress value; empty returns these defaults.
 */
package com.bramedex.lampong;

public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean saved;
    public String file = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
