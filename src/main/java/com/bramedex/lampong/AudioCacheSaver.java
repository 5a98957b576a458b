/*
 * Foreground background service that writes the cache map that AudioCacheService.getCache returns
 * for the FILENAME extra to the app-private file of that name. Afterwards it sends a local
 * broadcast ending in SAVED, CANCELLED or ERROR with the request's extras attached. notification
 * builds the ongoing notice shown while saving, which AudioCacheUpdater reuses.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, as AudioCacheUpdater is
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the base class queues the intent; AudioCacheUpdater posts under
        // the same R.id.audio_cache_notification id, so both services share one notice.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheService.getCache(filename).save(this, filename);
        } catch (InterruptedIOException e) {
            // InterruptedIOException is an IOException, so it has to be caught first to be told
            // apart from other write errors.
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bramedex.lampong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
