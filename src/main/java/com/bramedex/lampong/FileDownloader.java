/*
 * Background service that downloads one url at a time over HTTP into the file at TO_PATH. It
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. Cancel intents are seen in onStartCommand while a download is running and
 * noted in a shared set, which the copy loop checks before each read. A cancel intent also reaches
 * onHandleIntent after the downloads queued before it, where it clears its leftover mark.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.bramedex.lampong.FileDownloader.action.CANCEL";

    /**
     * Urls with a pending cancel. onStartCommand adds to it on the main thread while the worker
     * thread removes entries, hence the concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    // Downloads run one at a time in onHandleIntent: a cancel is noted here, at once, and the download of its url stops
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcast(String status, Intent intent) {
        Intent broadcast = new Intent("com.bramedex.lampong.FileDownloader.broadcast." + status);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtras(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(url); // its download (queued before it) is over
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.bramedex.lampong.extra.TO_PATH"));
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The caller's ACCEPT_HEADER value is sent as given.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.bramedex.lampong.extra.ACCEPT_HEADER"));
            // Any status other than 200 becomes an IOException whose message holds the code, the
            // reason and the url, and it ends in an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.bramedex.lampong.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type before any parameters, lowercased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". With no Content-Type or no refused list, the
            // check is skipped.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Not an audio file (" + type + "): " + url);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long progressTime = 0;
            boolean stopped;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Checks for a cancel before every read and consumes the mark, so a cancel stops
                // the copy at most one buffer later. stopped records whether the loop ended by
                // cancel rather than end of stream.
                while (!(stopped = cancelled.remove(url)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // progressTime starts at 0, so the first chunk is reported at once; after that
                    // at most one PROGRESS every 500 ms, and the final bytes may go unreported
                    // before DOWNLOADED.
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra("com.bramedex.lampong.extra.PROGRESS_BYTES", done)
                                .putExtra("com.bramedex.lampong.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled download leaves a partial file, which is removed before CANCELLED is
            // sent.
            if (stopped) {
                file.delete();
            }
            broadcastManager.sendBroadcast(broadcast(stopped ? "CANCELLED" : "DOWNLOADED", intent));
        } catch (IOException e) {
            // Deletes whatever was written so far; when the failure happens before the file is
            // opened, there may be nothing to delete.
            file.delete();
            broadcastManager.sendBroadcast(broadcast("ERROR", intent)
                    .putExtra("com.bramedex.lampong.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on success, cancel and error alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
