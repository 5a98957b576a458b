/*
 * Background service that reads a saved cache map from the app-private file named in the FILENAME
 * extra and hands it to AudioCacheService.putCache under that same name. It reports the outcome as
 * a local broadcast whose action ends in LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bramedex.lampong.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras onto the broadcast so receivers can tell which file it was
        // about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
