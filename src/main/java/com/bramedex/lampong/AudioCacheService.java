/*
 * Keeps one current AudioCacheMap for a named cache file and runs loading, saving and downloading
 * for it by starting the AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater
 * services. Requests come in through onStartCommand or through the bound interface (download,
 * deleteCachedFile, the item setters). Results come back as local broadcasts to four inner
 * receivers, which are registered in onCreate. Those receivers update currentCache, the
 * pendingDownloads set and the activeDownloads counter, then re-announce the outcome as
 * AudioCache.* local broadcasts. A static file-name-to-map table holds the maps between this
 * service and the loader and saver. Unsaved edits are detected by comparing lastChangeTime with
 * lastSaveTime. They are written when the last active download finishes or when the service is
 * destroyed.
 */
package com.bramedex.lampong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder. The same instance is also started with
 * commands, and it moves itself into the foreground while downloads run.
 */
public class AudioCacheService extends Service implements TrackInfoHolder {

    /**
     * Handles results from AudioCacheLoader. When a result has MERGE_AND_DELETE set, the loaded
     * map is folded into the current one and its source file is removed. Otherwise, a load of the
     * current or requested file becomes the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bramedex.lampong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                // A missing or empty FILENAME extra is ignored outright, so no state changes and
                // nothing is broadcast.
                if(pathName != null && pathName.length() > 0) {
                    boolean changed = false;
                    if (intent.getBooleanExtra("com.bramedex.lampong.extra.MERGE_AND_DELETE", false)) {
                        // Merging a file into itself is skipped. When getCache has no map under
                        // pathName, changed stays false and nothing is broadcast.
                        if(!pathName.equals(currentFile)) {
                            AudioCacheMap cache = getCache(pathName);
                            if(cache != null) {
                                if (cache != null) {
                                    // Adopt the loaded cache
                                    cache.listener = cacheListener;
                                    // Rewiring both listeners means delete results and status
                                    // changes from the adopted map reach this service's broadcasts
                                    // and dirty flag.
                                    cache.statusChangeListener = statusListener;

                                    // Merge the current cache into the loaded one and make it current
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    // The merged map is stored under currentFile, not pathName, so
                                    // the current file name now points at the combined data. The
                                    // pathName entry is dropped a few lines below.
                                    currentCache = cache;
                                    putCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. FileDeleter runs the delete asynchronously, so
                                // the callback fires after this receiver has returned.
                                File file = getFileStreamPath(pathName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean successful) {
                                            // Both branches leave filePath unmapped, because
                                            // putCache with a null map removes the entry instead
                                            // of storing null.
                                            if(successful) {
                                                if(caches != null) {
                                                    caches.remove(filePath);
                                                }
                                            } else {
                                                putCache(filePath, null);
                                            }
                                        }
                                    }).execute(filePath);
                                }

                                // The not-found flag is persisted in SharedPreferences, so
                                // isNotFound reports true for this name from now on. The map
                                // remains reachable only under currentFile.
                                markNotFound(AudioCacheService.this, pathName);
                                if (caches != null) {
                                    caches.remove(pathName);
                                }
                                changed = true;
                            }
                        }

                        if(changed) {
                            // Moving lastChangeTime forward makes isChanged() true, so the next
                            // saveIfChanged writes the merged content out under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(pathName);
                        }
                    } else if(pathName.equals(currentFile) || pathName.equals(loadingFileName)) {
                        // Results for names that are neither current nor being loaded are ignored.
                        // Example: currentFile is "a" and loadFile("b") set loadingFileName to
                        // "b". LOADED for "b" then calls setCurrentFile("b", true), which merges
                        // the old "a" map into the "b" map when one exists, makes "b" current, and
                        // clears loadingFileName.
                        setCurrentFile(pathName, true);
                        if(pathName.equals(queuedFile)) {
                            // Clearing queuedFile here stops a later save completion from loading
                            // the same file a second time.
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(pathName);
                        loadingFileName = "";
                    }
                }
            } else if("com.bramedex.lampong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                // Only the load in progress is acknowledged. Clearing loadingFileName lets
                // loadFile accept the same name again, since loadFile refuses a name equal to
                // loadingFileName.
                if(pathName != null && pathName.equals(loadingFileName)) {
                    broadcastCancelled(pathName);
                    loadingFileName = "";
                }
            } else if("com.bramedex.lampong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                if (intent.getBooleanExtra("com.bramedex.lampong.extra.MERGE_AND_DELETE", false)) {
                    // For a merge request the missing file is only recorded as not found. No error
                    // is broadcast, because the user did not ask for this load.
                    markNotFound(AudioCacheService.this, pathName);
                } else if(pathName != null && pathName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.bramedex.lampong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                if (intent.getBooleanExtra("com.bramedex.lampong.extra.MERGE_AND_DELETE", false)) {
                    // Ignore
                } else if(pathName != null && pathName.equals(loadingFileName)) {
                    // broadcastError carries an empty FILE extra, so listeners cannot tell which
                    // cache file failed to load.
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when its file name equals
     * pendingSaveFile. Every accepted outcome (saved, cancelled or error) clears pendingSaveFile
     * and then starts loading queuedFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bramedex.lampong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                if(pathName != null && pathName.equals(pendingSaveFile)) {
                    // Setting lastSaveTime to the completion time clears the dirty state. Example:
                    // a change stamped 1000 followed by a save finishing at 1500 gives 1000 >
                    // 1500, which is false, so isChanged() stays false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(pathName);
                    pendingSaveFile = "";
                    // Try load queued file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // loadFile already clears queuedFile when the names match; this line also
                        // clears it if loadFile declined to start a load.
                        queuedFile = "";
                    }
                }
            } else if("com.bramedex.lampong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                if(pathName != null && pathName.equals(pendingSaveFile)) {
                    broadcastCancelled(pathName);
                    pendingSaveFile = "";
                    // Try load queued file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.bramedex.lampong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String pathName = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
                if(pathName != null && pathName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    // Try load queued file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to currentCache only if it was tagged
     * with the current cache file name or its key is already in currentCache. A finished download
     * belonging to another cache file is passed to AudioCacheUpdater instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean selected = false;
            // download() puts currentFile into this extra, so selected is true only while the same
            // cache file is still current.
            String group = intent.getStringExtra("com.bramedex.lampong.extra.AUDIO_CACHE_FILENAME");
            if (group != null && group.equals(currentFile)) {
                selected = true;
            }

            if ("com.bramedex.lampong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING
                String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
                if (fromPathName != null && fromPathName.length() > 0) {
                    // Events for keys unknown to the current map and started under another cache
                    // file are dropped. Nothing is counted or broadcast for them.
                    if (!selected && !currentCache.contains(fromPathName)) {
                        return;
                    }
                    String toPathName = intent.getStringExtra("com.bramedex.lampong.extra.TO_PATH");
                    currentCache.setStatus(fromPathName, CacheItem.CacheState.DOWNLOADING);
                    // pendingDownloads is a set, so a repeated DOWNLOADING event for the same key
                    // adds nothing.
                    addPendingDownload(fromPathName);
                    broadcastDownloading(fromPathName, toPathName);
                }
            } else if ("com.bramedex.lampong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // DOWNLOADED
                String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
                if (fromPathName != null && fromPathName.length() > 0) {
                    if (selected || currentCache.contains(fromPathName)) {
                        String toPathName = intent.getStringExtra("com.bramedex.lampong.extra.TO_PATH");
                        currentCache.setCached(fromPathName, true);
                        currentCache.setStatus(fromPathName, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired as soon as the file is marked
                        // cached. A cancelled PendingIntent is silently skipped.
                        if(intent.getBooleanExtra("com.bramedex.lampong.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bramedex.lampong.extra.AUTOPLAY_INTENT");
                            try {
                                if(pendingIntent != null) {
                                    pendingIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                /* ignore */
                            }
                        }
                        // This must be computed before the key is removed from pendingDownloads
                        // below, since isPending reads that set. Swapping the two steps would make
                        // unselected downloads skip the counter decrement.
                        boolean fromDownloader = (selected || isPending(fromPathName));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPathName);
                            if (pendingDownloads.isEmpty()) {
                                // An emptied set is replaced with null. isPending treats null as
                                // "nothing pending", and addPendingDownload recreates the set on
                                // demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromPathName, toPathName);
                        if (fromDownloader) {
                            // Example: two downloads raise activeDownloads to 2. The first
                            // completion takes it to 1 with no other effect. The second takes it
                            // to 0, which starts a save of any changes and removes the foreground
                            // notification. The clamp keeps extra terminal events from driving the
                            // count negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the block above ran. The updater service records
                    // the finished file in the cache file named by group, which is no longer
                    // current.
                    if (!selected) {
                        // Item belongs to another cache file: let the updater record it there
                        final String toPathName = intent.getStringExtra("com.bramedex.lampong.extra.TO_PATH");
                        // The hand-off needs all three values. If any is missing or empty, the
                        // download is not recorded anywhere beyond what the block above did.
                        if (group != null && !group.isEmpty() && fromPathName != null && !fromPathName.isEmpty() && toPathName != null && !toPathName.isEmpty()) {
                            Intent newIntent = new Intent("com.bramedex.lampong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra also passes AUTOPLAY and
                                // AUTOPLAY_INTENT to the updater, alongside the explicit group,
                                // KEY and PATH.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.bramedex.lampong.extra.AUDIO_CACHE_FILENAME", group);
                            newIntent.putExtra("com.bramedex.lampong.extra.KEY", fromPathName);
                            newIntent.putExtra("com.bramedex.lampong.extra.PATH", toPathName);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            } else if ("com.bramedex.lampong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS
                String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
                if (fromPathName != null && fromPathName.length() > 0) {
                    if (!selected && !currentCache.contains(fromPathName)) {
                        return;
                    }
                    // Missing byte counts default to 0, which gives an empty progress bar rather
                    // than an error.
                    long progress = intent.getLongExtra("com.bramedex.lampong.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bramedex.lampong.extra.TOTAL_BYTES", 0);
                    String toPathName = intent.getStringExtra("com.bramedex.lampong.extra.TO_PATH");
                    String text = "";
                    if(toPathName != null) {
                        // The notification shows only the last path segment. Example:
                        // "/music/abc.mp3" becomes "abc.mp3". Backslash is tried only when no '/'
                        // exists, and a path with neither separator is shown whole.
                        int separatorIndex = toPathName.lastIndexOf('/');
                        if(separatorIndex < 0) {
                            separatorIndex = toPathName.lastIndexOf('\\');
                        }
                        if(separatorIndex >= 0) {
                            text = toPathName.substring(separatorIndex + 1);
                        } else {
                            text = toPathName;
                        }
                    }
                    // The shared builder is reused, so this notification carries the latest file
                    // name and progress. Posting it under the same id as the foreground
                    // notification replaces that one in place.
                    Notification newNotification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress( (int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, newNotification);
                }
            } else if ("com.bramedex.lampong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED
                String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
                if (fromPathName != null && fromPathName.length() > 0) {
                    if (!selected && !currentCache.contains(fromPathName)) {
                        return;
                    }
                    // A cancel changes the item's status but not its cached flag. The counter and
                    // pending bookkeeping apply only to downloads this service is tracking.
                    currentCache.setStatus(fromPathName, CacheItem.CacheState.CANCELLED);
                    boolean fromDownloader = (selected || isPending(fromPathName));
                    if (fromDownloader) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPathName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramedex.lampong.FileDownloader.broadcast.ERROR".equals(action)) {
                // ERROR
                String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
                if (fromPathName != null && fromPathName.length() > 0) {
                    if (!selected && !currentCache.contains(fromPathName)) {
                        return;
                    }
                    currentCache.setStatus(fromPathName, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.bramedex.lampong.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the item key, so listeners can tell which
                    // download failed. Otherwise a generic error with an empty FILE extra goes
                    // out.
                    if(message != null && message.length() > 0) {
                        broadcastErrorMessage(fromPathName, message);
                    } else {
                        broadcastError();
                    }
                    boolean fromDownloader = (selected || isPending(fromPathName));
                    if (fromDownloader) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPathName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a non-current cache
     * file. SAVED always re-announces the item as downloaded. All three actions release the
     * counter only for keys still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramedex.lampong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bramedex.lampong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bramedex.lampong.extra.PATH");
                    // The autoplay request is honoured here as well, so playback can start once
                    // the other cache file has recorded the item.
                    if(intent.getBooleanExtra("com.bramedex.lampong.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bramedex.lampong.extra.AUTOPLAY_INTENT");
                        try {
                            if(pendingIntent != null) {
                                pendingIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            /* ignore */
                        }
                    }
                    // A pending key means this service counted the download in activeDownloads.
                    // The counter is released exactly as for a normal DOWNLOADED event, and a save
                    // is triggered when it reaches zero.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bramedex.lampong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramedex.lampong.extra.KEY");
                // Cancelled and failed updates produce no broadcast. They only release the
                // download slot when the key is still pending.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.bramedex.lampong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramedex.lampong.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Process-wide table of cache maps, created on first putCache. Keys are cache file names; the
     * delete callback above also uses absolute paths. It outlives any single service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null or empty names are ignored. A null map removes the entry, so there is no separate
     * remove method.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, for an unknown name, or before any putCache has created the
     * table.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0) {
            if (caches != null){
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * filename must not be null, since length() is called before any other check. Unmarked names
     * read as false.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
            }
        }
        return false;
    }
    /**
     * apply() writes asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Also serves as the default for save and load commands that give no name, and as the tag
     * attached to each download request.
     */
    String currentFile = ""; // Name of the current cache file

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. download() raises it, and terminal
     * events for tracked downloads lower it, with a floor of zero.
     */
    private int activeDownloads;
    /**
     * Both timestamps start at 0, so a fresh service reports no changes until statusListener or a
     * merge moves lastChangeTime forward.
     */
    private boolean isChanged() { return lastChangeTime > lastSaveTime; }
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * An empty string means no save is in flight. onCreate and onDestroy reset it to empty.
     */
    private String pendingSaveFile; // file waiting to be saved
    private String loadingFileName; // file being loaded currently
    private String queuedFile = ""; // file waiting to be loaded

    /**
     * Sent instead of a download when the requested item is cached and its file still exists.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.bramedex.lampong.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Command actions read by onStartCommand. SET_ITEM is accepted but does nothing there.
     */
    public static final String ACTION_START = "com.bramedex.lampong.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.bramedex.lampong.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.bramedex.lampong.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM_DOWNLOADED = "com.bramedex.lampong.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.bramedex.lampong.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.bramedex.lampong.AudioCache.action.DELETE";

    /**
     * Outgoing LocalBroadcastManager actions, visible only to receivers inside this process.
     */
    public static final String ACTION_SAVED = "com.bramedex.lampong.AudioCache.broadcast.SAVED";
    public static final String ACTION_DOWNLOADING = "com.bramedex.lampong.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.bramedex.lampong.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.bramedex.lampong.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_LOADED = "com.bramedex.lampong.AudioCache.broadcast.LOADED";
    public static final String ACTION_DELETED = "com.bramedex.lampong.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = "com.bramedex.lampong.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.bramedex.lampong.AudioCache.broadcast.ERROR";

    /**
     * Each receiver is non-null exactly while registered. onCreate registers only null ones, and
     * onDestroy unregisters and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's file-delete results into a DELETED broadcast, or an ERROR broadcast carrying
     * a readable message with the failing path.
     */
    private AudioCacheMap.AudioCacheMapListener cacheListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public void onFileDeleted(String sourceName, String filePath, boolean successful) {
            if(successful) {
                broadcastDeleted(sourceName, filePath);
            } else {
                broadcastErrorMessage(sourceName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts as an empty map. setCurrentFile or a merge load replaces it, and onDestroy sets it to
     * null, after which the item setters become no-ops.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheListener);

    /**
     * Optional extra listener; each status change is passed to it after the broadcast, whenever it
     * is non-null.
     */
    private TrackInfoHolder.StatusListener listener;
    /**
     * Installed as statusChangeListener on every map this service adopts. Each status change
     * stamps lastChangeTime, so a status update alone marks the cache as needing a save.
     */
    private TrackInfoHolder.StatusListener statusListener = new TrackInfoHolder.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, newState);
            if(listener != null) {
                listener.onStatusChanged(filename, newState);
            }
        }
    };

    /**
     * Does nothing when currentFile is still empty, because startSaving rejects an empty name.
     */
    private void saveIfChanged() {
        if(isChanged()) {
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * The saver intent carries only the file name. The map is therefore put into the static table
     * under that name before the service starts. A request for the name already in pendingSaveFile
     * is dropped, so the same file is never queued twice at once.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.bramedex.lampong.extra.FILENAME", filename);
            pendingSaveFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding never has side effects. onUnbind returns true, so Android calls onRebind for
        // later binds instead of onBind.
        return new ServiceBinder<>(this);
    }

    /**
     * Thin delegations to the current map; each does nothing once onDestroy has cleared
     * currentCache.
     */
    public void setItemProgress(String key, int progressPercent) {
        if(currentCache != null) {
            currentCache.setProgress(key, progressPercent);
        }
    }

    public void setItemSaved(String key, boolean saved) {
        if(currentCache != null) {
            currentCache.setCached(key, saved);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState newState) {
        if(currentCache != null) {
            currentCache.setStatus(key, newState);
        }
    }

    /**
     * Returns false when caching is disabled, the key is empty, or the item is not cached. It
     * returns true for a cached item even when its path is empty or the delete is still running.
     * The outcome of an asynchronous delete arrives only as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String fromPathName) {
        if(currentCache == null || fromPathName == null || fromPathName.length() <= 0 || !CacheSettings.isEnabled()) {
            return false;
        }
        if(currentCache.isCached(fromPathName)) {
            final String toPathName = currentCache.getFilePath(fromPathName);
            if(toPathName != null && toPathName.length() > 0) {
                File localFile = new File(toPathName);
                if (localFile.exists()) {
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                currentCache.setCached(fromPathName, false);
                                currentCache.setStatus(fromPathName, CacheItem.CacheState.READY);
                                broadcastDeleted(fromPathName, toPathName);
                            } else {
                                broadcastErrorMessage(fromPathName, getString(R.string.unable_to_delete_file, toPathName));
                            }
                        }
                    }).execute(toPathName);
                } else {
                    // The file is already gone, so the flags are reset at once without any
                    // broadcast.
                    currentCache.setCached(fromPathName, false);
                    currentCache.setStatus(fromPathName, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * isCached needs the item's cached flag. isDownloaded only needs the key to be present in the
     * map, whatever its state.
     */
    public boolean isCached(String fromPathName) { return currentCache != null && currentCache.isCached(fromPathName); }

    public boolean isDownloaded(String fromPathName) { return currentCache != null && currentCache.contains(fromPathName); }

    public String getFilePath(String fromPathName) {
        // Returns an empty string rather than null when there is no current map.
        return currentCache != null ? currentCache.getFilePath(fromPathName) : "";
    }

    public CacheItem getItem(String fromPathName) {
        return currentCache != null? currentCache.getItem(fromPathName) : CacheItem.empty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // AudioCacheMap.directory is static and set on every create. It prefers the app-specific
        // external music folder and falls back to internal storage when getExternalFilesDir
        // returns null, for example when external storage is unavailable.
        AudioCacheMap.directory = (musicDir != null ? musicDir : getFilesDir()).getPath();

        // Android 8 and later need a channel before a notification can be posted. The id
        // "audio_cache" must match the one getNotificationBuilder uses. Low importance, hidden on
        // the lock screen, with no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or AudioCacheMap.defaultInstance is swapped for a fresh one before the status
        // listener is attached.
        if(currentCache == null || currentCache == AudioCacheMap.defaultInstance) {
            currentCache = new AudioCacheMap(cacheListener);
        }
        currentCache.statusChangeListener = statusListener;
        // Each receiver listens only for its producer's actions, with CATEGORY_DEFAULT added to
        // its filter. Registration is skipped when the field is already set, so a repeated
        // onCreate does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramedex.lampong.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramedex.lampong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bramedex.lampong.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bramedex.lampong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramedex.lampong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramedex.lampong.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Save and load tracking start idle together with their receivers, so stale names
                // cannot match later broadcasts.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramedex.lampong.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramedex.lampong.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bramedex.lampong.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no broadcast changes state during teardown. pendingSaveFile
     * is cleared before saveIfChanged, so the final save is never dropped as a duplicate. Its
     * result arrives after the saver receiver is gone and is not observed here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(currentCache != null) {
            // Detaching both listeners stops a map that may still sit in the static table from
            // calling back into this destroyed instance.
            currentCache.statusChangeListener = null;
            currentCache.listener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null, since getAction().equals is called directly.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Start service
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Save cache to local file
            String filename = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
            // A missing name falls back to currentFile. With ONLY_IF_CHANGED false the save always
            // starts. With it true the save starts only while isChanged() holds, for example
            // lastChangeTime 2000 against lastSaveTime 1500.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if(!intent.getBooleanExtra("com.bramedex.lampong.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.bramedex.lampong.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores a name that is empty or already loading, so an empty name with no
            // currentFile does nothing.
            loadFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM_DOWNLOADED)) {
            // Nothing to do
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bramedex.lampong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bramedex.lampong.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.bramedex.lampong.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT arrives as null, and download then sends none to the
            // downloader.
            download(fromPathName, overwrite, autoplay, pendingIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromPathName = intent.getStringExtra("com.bramedex.lampong.extra.FROM_URI");
            deleteCachedFile(fromPathName);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Built once and then mutated by each caller. download() resets the content text to "" and
     * PROGRESS overwrites both text and progress, so the last writer decides what is shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Source keys of downloads this service started or saw begin under the current file. Null
     * stands for empty.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    boolean isPending(String fromPathName) { return pendingDownloads != null && fromPathName != null && pendingDownloads.contains(fromPathName); }

    /**
     * Plain download: keep an existing cached file, no autoplay, no callback intent.
     */
    public boolean downloadFile(String fromPathName) {
        return download(fromPathName, false, false, null);
    }

    /**
     * Returns true when a download was started, was already pending, or was skipped because a
     * cached file exists. Returns false when caching is disabled or the key is empty. A pending
     * key returns at once, with no new request and no counter change.
     */
    public boolean download(String fromPathName, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if(isPending(fromPathName)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        boolean result = false;
        if(currentCache != null && fromPathName != null && fromPathName.length() > 0) {
            // A cached flag alone is not enough: the file must still exist on disk. If it has
            // vanished, a fresh download is started.
            if(!overwrite && currentCache.isCached(fromPathName)) {
                String filePath = currentCache.getFilePath(fromPathName);
                if(new File(filePath).exists()) {
                    result = true;
                    currentCache.setStatus(fromPathName, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromPathName, filePath);
                }
            }
            if(!result && CacheSettings.isEnabled()) {
                result = true;
                activeDownloads++;
                // Each started download calls startForeground with the same id, so one ongoing
                // notification stays up until activeDownloads returns to zero.
                startForeground(R.id.audio_download_notification, notification);
                currentCache.setStatus(fromPathName, CacheItem.CacheState.QUEUED);
                File cachePath = new File(currentCache.getDirectory());
                cachePath.mkdirs();
                // The generated name is stored first, so the getFilePath call below can produce
                // the destination used as TO_PATH.
                currentCache.setFileName(fromPathName, currentCache.generateFileName(fromPathName));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bramedex.lampong.extra.FROM_URI", fromPathName);
                intent.putExtra("com.bramedex.lampong.extra.TO_PATH", currentCache.getFilePath(fromPathName));
                intent.putExtra("com.bramedex.lampong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bramedex.lampong.extra.AUTOPLAY", autoplay);
                // Tagging the request with currentFile lets FileDownloaderReceiver tell whether
                // the result still belongs to the current cache or must go to AudioCacheUpdater.
                intent.putExtra("com.bramedex.lampong.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.bramedex.lampong.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null) {
                    intent.putExtra("com.bramedex.lampong.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told OVERWRITE false. The overwrite argument here only
                // decides whether the already-cached check above is skipped.
                intent.putExtra("com.bramedex.lampong.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bramedex.lampong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marking the key pending makes the isPending check at the top reject repeat
                // requests until a cancel, error or completion removes it.
                addPendingDownload(fromPathName);
            }
        }
        return result;
    }

    void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * With no map stored under fileName, an empty one is registered and a load is requested. When
     * called from the loader for the file still in loadingFileName, that load request is skipped
     * by loadFile's same-name check. With a stored map, only loader calls merge the previous
     * current map into it; other callers switch maps without merging.
     */
    void setCurrentFile(String fileName, boolean fromLoader) {
        AudioCacheMap cache = getCache(fileName);
        if(cache == null) {
            // Not in cache: Create new and attempt to load
            currentCache = new AudioCacheMap(cacheListener);
            currentCache.statusChangeListener = statusListener;
            putCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.listener = cacheListener;
            cache.statusChangeListener = statusListener;

            // Merge current cache into the other
            if (fromLoader && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Updated in both branches, so saves and downloads from here on are tagged with the new
        // name.
        currentFile = fileName;
    }

    void loadFile(String filename) {
        // loadingFileName is set before the service starts, so a second request for the same file
        // is refused until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramedex.lampong.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if(filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * The state travels as its enum name string, so a receiver has to turn it back with
     * CacheState.valueOf.
     */
    void broadcastStatusChange(String filename, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.STATUS", newState.name());
        intent.putExtra("com.bramedex.lampong.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no item key or message is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, plus ERROR_MESSAGE and the item key in FILE.
     */
    void broadcastErrorMessage(String fileKey, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramedex.lampong.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the file that was pending.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so listeners get only the file name, not
     * which operation stopped.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source key and the local path that was removed.
     */
    void broadcastDeleted(String fromPathName, String toPathName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FROM_URI", fromPathName);
        intent.putExtra("com.bramedex.lampong.extra.TO_PATH", toPathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports a transfer has started, with source and destination.
     */
    void broadcastDownloading(String fromPathName, String toPathName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FROM_URI", fromPathName);
        intent.putExtra("com.bramedex.lampong.extra.TO_PATH", toPathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current cache and for those recorded by the updater in
     * another cache file.
     */
    void broadcastDownloaded(String fromPathName, String toPathName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FROM_URI", fromPathName);
        intent.putExtra("com.bramedex.lampong.extra.TO_PATH", toPathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the loaded file name; for a merge load that is the merged-away name, not
     * currentFile.
     */
    void broadcastLoaded(String pathName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FILENAME", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets listeners use the existing local copy at once, without waiting for a download.
     */
    void broadcastAlreadyInCache(String fromURL, String toPathName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramedex.lampong.extra.FROM_URI", fromURL);
        intent.putExtra("com.bramedex.lampong.extra.TO_PATH", toPathName);
        broadcastManager.sendBroadcast(intent);
    }
}
