/*
 * Runs a music audio cache as an Android service. It keeps one current AudioCacheMap tied to a
 * cache file name and starts helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by intent. Their results come back as local broadcasts to four inner
 * receivers registered in onCreate. The static cacheMaps table passes maps to and from those
 * helpers by file name. Each download started here raises activeDownloads, and each one that ends
 * lowers it; at zero the map is saved if it changed and the service leaves the foreground. Saves
 * and loads are tracked by file name, and a load of a file still being saved is held until the
 * save reports back.
 */
package com.elnolor.music;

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
 * Implements CacheServiceApi over whichever map is current at the time of each call, and
 * rebroadcasts item status changes and download, load, save and delete outcomes through
 * localBroadcastManager.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set whenever an item status changes or a loaded map is adopted; hasPendingChange compares it
     * with lastSaveTime, so a newer value means the map needs saving.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver confirms a SAVED result for savingFileName; cancelled or failed
     * saves leave it unchanged, so the change stays pending.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight, or empty when none. loadCache will not start a second load of
     * the same name, and loader CANCELLED and error results are acted on only when their name
     * matches this.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty when none. saveFile drops a second save of the same
     * name instead of queuing it, and loadCache holds back a load of this name.
     */
    private String savingFileName;
    /**
     * Static and shared across instances, created lazily by putCacheMap. ConcurrentHashMap accepts
     * no null keys or values, which is why putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Raised once per FileDownloader started in startDownload and lowered once per ended download
     * that was started for the current file or is still tracked in downloadingSet; clamped at zero
     * so surplus end broadcasts cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this service is following. It is created on first use and set back to null
     * once emptied, so null and empty both mean nothing is tracked.
     */
    private Set<String> downloadingSet;

    /**
     * Name of the cache file whose map is cacheMap, set by selectFile. It is sent with each
     * download as AUDIO_CACHE_FILENAME, so downloader results can be matched back to the current
     * file.
     */
    String currentFileName = "";
    /**
     * A load asked for while the same file was being saved; it is run once the saver reports any
     * outcome for that file.
     */
    private String pendingLoadFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Attached to each map that becomes current; turns a map's delete result into a DELETED
     * broadcast on success or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    @Override
    public final void setItemStatus(String _key, CacheItem.Status _status) {
        // The field is read once into a local, so the null check and the call use the same map
        // even if cacheMap is reassigned in between. The accessors below follow the same pattern.
        AudioCacheMap map = cacheMap;
        if (map != null) {
            map.setStatus(_key, _status);
        }
    }

    @Override
    public final void setItemCached(String _key, boolean _value) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            map.setCached(_key, _value);
        }
    }

    @Override
    public final void setProgress(String _key, int _value) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            map.setProgress(_key, _value);
        }
    }

    @Override
    public final CacheItem getCacheItem(String _key) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            return map.getItem(_key);
        }
        // After onDestroy sets cacheMap to null, lookups fall back to an empty item instead of
        // failing.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String _key) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            return map.contains(_key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String _key) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            return map.isCached(_key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String _key) {
        AudioCacheMap map = cacheMap;
        if (map != null) {
            return map.getPath(_key);
        }
        // Returns an empty path when there is no map; callers must treat that as "no file".
        return "";
    }

    /**
     * Returns true when the key was cached (a delete was started, or a stale entry was reset) and
     * false when caching is disabled, there is no map, the key is empty, or the key is not cached.
     * A cached entry with an empty path returns true and is left unchanged.
     */
    @Override
    public final boolean deleteItem(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && CacheSettings.isEnabled()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs asynchronously. The cached flag is cleared only after the
                        // file is removed, in the map the delete was asked of; a failure leaves the
                        // entry cached and reports an error.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    map.setCached(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        // Returns as soon as the task is started, before the outcome is known;
                        // success or failure arrives later through the callback.
                        return true;
                    } else {
                        // The file is already gone, so the entry is reset to not cached and READY
                        // at once; unlike the async path, no DELETED broadcast is sent.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty name with a map stores it and a null map removes it; null or empty names are
     * ignored and do not create the table.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever stored, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes, under the key "notfound_" followed by the file name
     * in the private "AudioCacheService" preferences. For example, "a.cache" is looked up as
     * "notfound_a.cache", and the result is false if it was never set.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE
                    );
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag to true with apply, so the write to disk happens asynchronously. Nothing in
     * this class clears it again.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE
                    );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a later
     * confirmed save at 6000 ms makes it false again.
     */
    private boolean hasPendingChange() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Always saves under currentFileName, so it must run before cacheMap or currentFileName is
     * replaced.
     */
    private void saveIfChanged() {
        if (hasPendingChange()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * The intent carries only the file name, so the map is first published in cacheMaps under that
     * name. ContextCompat uses startForegroundService on Android O and later and plain
     * startService before that.
     */
    private void saveFile(String filename, AudioCacheMap source) {
        if ((filename != null) && (filename.length() > 0) && (source != null) &&
            !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, source);
            intent.putExtra("com.example.music.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and reused for both the foreground notification and progress updates. It posts to
     * the "audio_cache" channel created in onCreate and alerts only once, so repeated progress
     * updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache"
                        )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already present has no effect, so the same download is never tracked
     * twice.
     */
    private void trackDownload(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * Installed as statusListener on each map made current. Stamping lastActivityTime here is what
     * marks the map as unsaved; the change is then broadcast locally and passed to listener if one
     * is set.
     */
    private CacheServiceApi.StatusListener cacheItemListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.music.extra.STATUS", status.name());
            intent.putExtra("com.example.music.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Instance initializers run in textual order, so mapCallback, declared above, is already set
     * when this map is built. onCreate attaches cacheItemListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Optional extra observer; cacheItemListener notifies it after the local broadcast.
     */
    private CacheServiceApi.StatusListener listener;

    /**
     * Handles saver outcomes only for the file in savingFileName, ignoring results for any other
     * name. Each of SAVED, CANCELLED and ERROR frees savingFileName and then runs a held load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The timestamp is taken when the result arrives, not when the save started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent2 = new Intent();
                    intent2.setAction("com.example.music.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.example.music.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent2);

                    // Cleared before the held load runs: loadCache holds back any file equal to
                    // savingFileName, so keeping the name here would hold the same load again.
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        // Cleared even if loadCache started nothing because that file was already
                        // loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader outcomes. Normal loads adopt the loaded map only if its file is still
     * current. MERGE_AND_DELETE loads fold another file's map into the current one and stay silent
     * on failure.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop its file
                        boolean deleteFile = false;
                        // Example: with current file "b" and loaded file "a", a's map takes in b's
                        // entries, becomes cacheMap and is stored under "b". File "a" is then
                        // deleted, flagged not found, and removed from cacheMaps.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                deleteFile = true;
                                map.callback = mapCallback;
                                map.statusListener = cacheItemListener;

                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // The loaded map is the target: entries from the current map
                                    // are merged into it, not the other way round.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // currentFileName is unchanged, so the merged map is now saved and
                                // looked up under the current file's name.
                                putCacheMap(currentFileName, cacheMap);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) { }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // A broadcast is sent only when a merge actually happened; a merge request
                        // for the current file itself, or with no stored map, does nothing.
                        if (deleteFile) {
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                         }
                    } else {
                        // A load of a file that is no longer current is ignored, apart from
                        // releasing its name.
                        if (filename.equals(currentFileName)) {
                            // Adopts the map the loader stored under this name and merges the
                            // current entries into it. If no map is stored there, selectFile
                            // installs an empty one and calls loadCache, which starts nothing
                            // while loadingFileName still holds this name.
                            selectFile(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");

                // Merge-mode loads never set loadingFileName, so a missing file is only flagged
                // and no error is broadcast.
                if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                    // no error messages
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Treats a downloader result as belonging here when its AUDIO_CACHE_FILENAME is
     * currentFileName or the current map holds its key. Results for other files are handed to
     * AudioCacheUpdater so they reach that file's stored cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentCacheFile = false;
            String cacheFilename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null) {
                currentCacheFile = cacheFilename.equals(currentFileName);
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if ((_key != null) && (_key.length() > 0) &&
                    (currentCacheFile ||
                        cacheMap.contains(_key))) {

                    String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    cacheMap.setStatus(_key, CacheItem.Status.DOWNLOADING);

                    // Also tracks downloads started elsewhere whose key is in the current map, so
                    // their end is counted too; keys started here are already in the set.
                    trackDownload(_key);

                    Intent intent2 = new Intent();
                    intent2.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.example.music.extra.FROM_URI", _key);
                    intent2.putExtra("com.example.music.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if ((_key != null) && (_key.length() > 0)) {
                    if (currentCacheFile ||
                        cacheMap.contains(_key)) {
                        String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        cacheMap.setCached(_key, true);
                        cacheMap.setStatus(_key, CacheItem.Status.DOWNLOADED);

                        // Fires the caller's PendingIntent once the file is ready; a PendingIntent
                        // that was already cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key leaves downloadingSet, because isDownloading
                        // reads that set; in the other order it would be false for every download
                        // not tied to the current file.
                        boolean received = currentCacheFile || isDownloading(_key);

                        if (downloadingSet != null) {
                            downloadingSet.remove(_key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(_key, path);
                        if (received) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Saves before leaving the foreground, while the last change is
                                // still pending; stopForeground(true) also removes the progress
                                // notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    boolean shouldSave = !currentCacheFile;
                    // Also true when the result has no cache file name, but the handoff below then
                    // requires non-empty file, key and path.
                    if (shouldSave) {
                        String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            _key != null && !_key.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            Intent intent2 = new Intent(
                                    "com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // Copies all the downloader's extras, such as AUTOPLAY and its
                            // PendingIntent, then sets the file, key and path under the updater's
                            // own extra names.
                            intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            intent2.putExtra("com.example.music.extra.KEY", _key);
                            intent2.putExtra("com.example.music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if ((_key != null) && (_key.length() > 0) &&
                    (currentCacheFile ||
                        cacheMap.contains(_key))) {
                    long progressBytes = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    } else {
                        // Shows only the last path segment, splitting on '/' and, if there is
                        // none, on '\'. Example: "/data/cache/song.mp3" becomes "song.mp3".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
                // A download tracked here ends even when the map that now is current lacks its key.
                if ((_key != null) && (_key.length() > 0) &&
                    (currentCacheFile ||
                        cacheMap.contains(_key) || isDownloading(_key))) {
                    // The status is updated only for entries of the current map; a tracked key
                    // from another file just ends its count.
                    if (currentCacheFile || cacheMap.contains(_key)) {
                        cacheMap.setStatus(_key, CacheItem.Status.CANCELLED);
                    }
                    boolean received = currentCacheFile || isDownloading(_key);

                    if (downloadingSet != null) {
                        downloadingSet.remove(_key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    if (received) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
                // A download tracked here ends even when the map that now is current lacks its key.
                if ((_key != null) && (_key.length() > 0) &&
                    (currentCacheFile ||
                        cacheMap.contains(_key) || isDownloading(_key))) {
                    if (currentCacheFile || cacheMap.contains(_key)) {
                        cacheMap.setStatus(_key, CacheItem.Status.ERROR);
                    }
                    // The downloader's message travels in the FILE extra here, whereas
                    // broadcastErrorMessage puts it in ERROR_MESSAGE and uses FILE for the key.
                    String message = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.example.music.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.example.music.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(intent2);
                    } else {
                        broadcastError();
                    }
                    boolean received = currentCacheFile || isDownloading(_key);

                    if (downloadingSet != null) {
                        downloadingSet.remove(_key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    if (received) {
                        --activeDownloads;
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
     * False for a null key and whenever nothing is tracked.
     */
    final boolean isDownloading(String _key) {
        return (downloadingSet != null) && (_key != null) && downloadingSet.contains(_key);
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater. A key still in downloadingSet has
     * not been counted yet, so it is removed and lowers activeDownloads here; a key already
     * counted by FileDownloaderReceiver only gets its broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.KEY");
                if ((_key != null) && (_key.length() > 0)) {

                    String path = intent.getStringExtra("com.example.music.extra.PATH");

                    if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isDownloading(_key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(_key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(_key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not this service was tracking the
                        // key.
                        broadcastDownloaded(_key, path);
                    }
                }
            } else if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.KEY");
                if ((_key != null) && (_key.length() > 0)) {
                    if (isDownloading(_key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(_key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String _key = intent.getStringExtra("com.example.music.extra.KEY");
                if ((_key != null) && (_key.length() > 0)) {
                    if (isDownloading(_key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(_key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        --activeDownloads;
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
     * Returns true when the key is already downloading, is cached with its file present (only
     * ALREADY_IN_CACHE is broadcast), or a download was started. Returns false when there is no
     * map, the key is null or empty, or caching is disabled.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloading(key)) {
            // Already downloading
            return true;
        }
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    // A cached entry whose file has gone falls through and is downloaded again.
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.music.extra.FROM_URI", key);
                        intent.putExtra("com.example.music.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (CacheSettings.isEnabled()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    // Makes sure the map's directory exists before the downloader writes into it.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // The temp path is stored in the map before TO_PATH is read from getPath for
                    // the same key.
                    String tempPath = cacheMap.createTempPath(key);
                    cacheMap.setTempPath(key, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.music.extra.FROM_URI", key);
                    intent.putExtra("com.example.music.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.example.music.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // The downloader is told to reject text/html responses for this audio request.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before the service is started; each started download must end with
                    // one DOWNLOADED, CANCELLED or ERROR result, or an updater result, to bring
                    // the count back down.
                    ++activeDownloads;
                    // Enters the foreground with the id that progress updates reuse, so the
                    // service shows a notification while downloads run.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    trackDownload(key);
                    return true;
                }
            }
        }

        return false;
    }

    // flushes the current cache to disk
    final void saveCache(String filename) {
        // Skipped when the name is empty or that file is already being saved, as enforced by
        // saveFile.
        saveFile(filename, cacheMap);
    }

    // starts loading a cache file from disk
    final void loadCache(String filename) {
        // A load of the file being saved waits for the save.
        if ((filename != null) && filename.equals(savingFileName)) {
            pendingLoadFileName = filename;
            return;
        }
        // A second request for a file already loading is dropped.
        if ((filename != null) && (filename.length() > 0) &&
            !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.music.extra.FILENAME", filename);
            loadingFileName = filename;

            startService(intent);

            // A load that starts here satisfies any held request for the same file.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    // assigns the given cache map as the current active map
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = cacheItemListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.callback = mapCallback;
            map.statusListener = cacheItemListener;

            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Same as startDownload without overwrite, autoplay or a PendingIntent.
     */
    public final boolean queueDownload(final String key) {
        return startDownload(key, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance and hidden
        // on the lock screen, with no badge, lights or vibration, to suit an ongoing download
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one, since the listener is
        // attached next and must not be set on the shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = cacheItemListener;

        // Each receiver is registered only if it is not set yet, so a second onCreate on the same
        // instance adds no duplicates.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter audioCacheSaverFilter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, audioCacheSaverFilter);
            // The in-flight names are reset when their receiver is registered, so no stale name
            // blocks the first save or load.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter audioCacheLoaderFilter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter audioCacheUpdaterFilter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            audioCacheUpdaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            audioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving during teardown no longer touch
        // the map; this includes the saver's result for the save started below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because saveFile ignores a null source map.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the callbacks leaves the map, which may still be stored in cacheMaps, no
            // longer reporting to this service.
            cacheMap.statusListener = null;
            cacheMap.callback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the
        // service started, and SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no file
        // name is given.
        String action = intent.getAction();
        if (action.equals("com.example.music.AudioCache.action.START")) {
        } else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            if (!onlyIfChanged || hasPendingChange()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
            String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
            startDownload(_key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
            String _key = intent.getStringExtra("com.example.music.extra.FROM_URI");
            deleteItem(_key);
        }
        // START_NOT_STICKY: the system will not restart the service after killing it, since its
        // state is rebuilt from requests.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String _key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", _key);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no file named, used where no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String _key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", _key);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the failing key and the message, unlike broadcastError.
     */
    final void broadcastErrorMessage(String _key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.music.extra.FILE", _key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every incoming result and outgoing event in this service travels
     * through it, within this app process only.
     */
    LocalBroadcastManager localBroadcastManager;
}
