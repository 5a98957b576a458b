/*
 * Foreground service that records one finished download in a cache map and writes the map to disk.
 * It uses the map AudioCacheService holds under the file name; if there is none, it uses the saved
 * file, and failing that a new empty map. It then reports SAVED, CANCELLED or ERROR by local
 * broadcast, carrying the request's extras.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramedex.lampong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bramedex.lampong.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map loaded or created here is not handed to AudioCacheService; it is only written
            // back to the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means no cache exists yet, so the first recorded download
                    // starts a fresh map.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is stored; getFilePath later joins it with the shared cache
            // directory.
            map.setFileName(key, new File(intent.getStringExtra("com.bramedex.lampong.extra.PATH")).getName());
            map.setCached(key, true);
            // The status is set after the file name and saved flag, so a statusChangeListener on
            // the map already sees the item as cached.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bramedex.lampong.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
