/*
 * Copies a bundled audio asset into shared storage and registers it with the MediaStore as a
 * ringtone, notification or alarm sound. It then makes that file the system default of its kind
 * and broadcasts locally whether this worked. Intents are handled one at a time on the
 * IntentService worker thread.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.bramedex.lampong.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.bramedex.lampong.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to ringtone. The type picks both the public folder and the
        // MediaStore flags below.
        int type = intent.getIntExtra("com.bramedex.lampong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // Only the last path segment is kept, so an item url "tones/bell.mp3" is stored as
        // "bell.mp3".
        String name = new File(item.url).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one flag is true. Any other type value leaves all
        // three false while still using the ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Starts as the error action and changes only once a content URI exists and the default
        // has been set.
        String action = "com.bramedex.lampong.SetRingtoneService.ERROR";
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On this path the row is inserted first, and the bytes are then written through
                // the URI it returns.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copyAsset(folder + "/" + item.url, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copyAsset(folder + "/" + item.url, new FileOutputStream(file));
                // On older releases the file is written first, and its absolute path is then
                // recorded in DATA for the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.bramedex.lampong.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        Intent result = new Intent(action);
        // CATEGORY_DEFAULT is added so receivers whose filters list that category match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void copyAsset(String assetPath, OutputStream output) throws IOException {
        // The output stream handed in is owned here and closed together with the asset stream,
        // even on failure.
        try (InputStream in = getAssets().open(assetPath); OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
