/*
 * Keeps one live in-memory map of downloaded audio entries, the AudioCacheMap, and drives worker
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through explicit
 * intents. Results come back as local broadcasts to four inner receivers, which are registered in
 * onCreate and unregistered in onDestroy. A download goes through these steps: downloadFile marks
 * the URI QUEUED, adds it to pendingDownloads, raises activeDownloads and puts the service in the
 * foreground; the terminal downloader or updater events then lower the count, and at zero the
 * service saves if changed and leaves the foreground. Saves and loads name a cache file, and maps
 * are shared with workers through the static registry in registerMap and getMap. Every status
 * change passes through mapStatusListener, which stamps lastChangeTime, so hasUnsavedChanges can
 * compare it with the start time of the last completed save.
 */
package com.cymelin.Hussain;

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
 * Handles everything related to the audio cache, i.e. caching downloaded audio files
 *
 */

public class AudioCacheService extends Service implements PlaybackMonitor {

    /**
     * Name of the private SharedPreferences file that holds the per-file not-found flags written
     * by markNotFound and read by loadForMerge.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Key prefix for those flags; the full key is this prefix followed by the cache file name.
     */
    private static final String NOTFOUND = "notfound_";

    /**
     * Static registry, so it outlives any single service instance, keyed by cache file name.
     * registerMap creates it on first use, and until then getMap returns null for every name.
     */
    private static Map<String,AudioCacheMap> cacheMaps; // uses concurrent hash map
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the live map belongs to, or empty before one is chosen. It is the
     * default target for SAVE_CACHE and LOAD_CACHE, and it tags each download so later broadcasts
     * can be matched to the live map.
     */
    private String currentFile = "";
    /**
     * Stamped by every map status change and by completed loads or merges; hasUnsavedChanges is
     * true while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a saver starts and copied into lastSaveTime only on a matching SAVED. Example: a
     * change at 1000 ms, a save starting at 1200, another change at 1300 and SAVED at 1500 leave
     * lastSaveTime at 1200, which is below 1300, so the map is still unsaved.
     */
    private long saveStartTime;
    /**
     * Number of downloads that put the service in the foreground. It is raised once per started
     * download and lowered by counted terminal events, and it is clamped at zero; reaching zero
     * saves if changed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading. The set is created lazily and set back to null when it empties,
     * so every reader must handle null; adding a URI twice is harmless because it is a set.
     */
    private Set<String> pendingDownloads;

    /**
     * The four receivers below each follow one rule: null means not registered. onCreate registers
     * only the null ones, and onDestroy unregisters each one and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight, or empty when none runs. startSaver ignores a second request for
     * the same name, and the saver receiver acts only on broadcasts whose FILENAME equals it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. loadCache ignores a request for the same name, and the
     * loader receiver's CANCELLED, FILE_NOT_FOUND and normal ERROR handling act only when FILENAME
     * equals it.
     */
    private String loadingFile;
    private String pendingLoad = "";  // file to load once saving has finished

    /**
     * Extra observer of status changes; mapStatusListener calls it after broadcasting, and only
     * when it is non-null.
     */
    private PlaybackMonitor.Listener listener;

    /**
     * Delete callback attached to every map this service adopts. Success sends a DELETED broadcast
     * with the URI and the second value as the path; failure sends an ERROR whose message is
     * formatted with that second value.
     */
    private AudioCacheMap.MapListener mapListener =
            (uri,playlist,success)->{
                if (success)
                    broadcastDeleted(uri,playlist);
                else broadcastFileError(uri, getString(R.string.unable_to_delete_file,playlist));
            };
    /**
     * The live map. onCreate replaces it only when it is null or the shared EMPTY instance.
     * onDestroy detaches its listeners and nulls it, after which the public accessors fall back on
     * their null checks.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Any status change moves lastChangeTime forward, so hasUnsavedChanges reports true until the
     * next successful save sets lastSaveTime.
     */
    private PlaybackMonitor.Listener mapStatusListener = (path,status)->{

                lastChangeTime = System.currentTimeMillis();

                // broadcast the status change
               broadcastStatus(path,status);

                if (listener!=null) listener.onStatusChanged(path,status);
            };

    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        // Fetched first because every receiver registration below and every broadcast the service
        // sends uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The builder in getNotificationBuilder
        // posts to the id "audio_cache", so this channel must exist before the first download
        // notification. Re-creating a channel with an existing id on a later onCreate does not add
        // a second channel.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel audioCache = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCache.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCache.setShowBadge(false);
            audioCache.enableLights(false);
            audioCache.enableVibration(false);
            notificationManager.createNotificationChannel(audioCache);
        }

        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The status listener must be attached here as well as on every adopted map; a map without
        // it would not stamp lastChangeTime or send STATUS_CHANGE.
        cacheMap.statusListener = mapStatusListener;

        // Each registration is guarded by a null field, so a receiver is never registered twice by
        // this method.
        if (downloaderReceiver==null) {
            // Subscribes to the five FileDownloader actions that FileDownloaderReceiver tests for.
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cymelin.Hussain.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cymelin.Hussain.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cymelin.Hussain.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymelin.Hussain.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                localBroadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing savingFile with the registration means no stale name can make
                // startSaver skip the first save.
                savingFile = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.cymelin.Hussain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so loadCache accepts its first request.
                loadingFile = "";
            }
        }
        if (updaterReceiver==null) {
            // Subscribes to the AudioCacheUpdater results that report on downloads tagged with a
            // cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.cymelin.Hussain.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cymelin.Hussain.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)  {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        if (action.equals("com.cymelin.Hussain.AudioCache.action.START")) {
            // It is not necessary to do anything for this action
        } else if (action.equals("com.cymelin.Hussain.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty the name
            // stays empty, and startSaver ignores it.
            if (filename==null || filename.length()==0) {
                if (currentFile!=null && currentFile.length()>0) filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not after
            // lastSaveTime.
            boolean savedOnlyIfChanged = intent.getBooleanExtra("com.cymelin.Hussain.extra.ONLY_IF_CHANGED",false);
            if (!savedOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cymelin.Hussain.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
            if ((filename==null || filename.length()==0)) {
                if (currentFile!=null && currentFile.length()>0)
                    filename = currentFile;
            }
            // loadCache ignores empty names and a repeat of the load already in flight.
            loadCache(filename);
        } else if (action.equals("com.cymelin.Hussain.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }  else if (action.equals("com.cymelin.Hussain.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cymelin.Hussain.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.cymelin.Hussain.extra.AUTOPLAY",false);
            // Optional PendingIntent that is passed to the downloader and fired when the download
            // completes with AUTOPLAY set.
            PendingIntent playIntent = intent.getParcelableExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri,overwrite,autoplay,playIntent);
        } else if (action.equals("com.cymelin.Hussain.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
            // The boolean result is dropped here; callers learn the outcome from DELETED or ERROR
            // broadcasts.
            deleteFromCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started or bound again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves under currentFile only when there are unsaved changes; an empty currentFile is ignored
     * by startSaver.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile,cacheMap);
        }
    }

    private void saveCache(String path) {
        startSaver(path,cacheMap);
    }

    /**
     * Registers the map under path before the saver starts, so it is reachable through
     * getMap(path) even after this service drops cacheMap. A null map or an empty path does
     * nothing.
     */
    private void startSaver(String path, AudioCacheMap map) {
        if (path!=null && path.length()>0 && map!=null) {
            // A different path while a save is in flight replaces savingFile. The receiver then
            // ignores the earlier save's SAVED broadcast, so that save does not move lastSaveTime.
            if (!path.equals(savingFile)) {
                Intent saveCache = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(path,map);
                saveCache.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
                savingFile = path;
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later this starts the saver as a foreground service, which the
                // platform requires for a start made while the app may be in the background.
                ContextCompat.startForegroundService(this, saveCache);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService. The result arrives as a LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR broadcast handled by AudioCacheLoaderReceiver.
     */
    void loadCache(String path) {
        if (path!=null && path.length()>0) {
            if (!path.equals(loadingFile)) {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
                loadingFile = path;
                startService(loadCache);
                // A load that starts here also satisfies a load queued behind a save, so the saver
                // receiver will not start it again.
                if (path.equals(pendingLoad)) pendingLoad = "";
            }
        }
    }

    /**
     * A null map removes the entry instead of storing it, since ConcurrentHashMap rejects null
     * values; an empty or null path is ignored.
     */
    public static void registerMap(String path, AudioCacheMap map) {
        if (path!=null && path.length()>0) {

            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps!=null) {
                if (map!=null)
                    cacheMaps.put(path, map);
                else
                    cacheMaps.remove(path);
            }
        }
    }

    /**
     * Returns null for an empty or null path, when the registry is not yet created, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getMap(String path) {
        if (path!=null && path.length()>0 && cacheMaps!=null) {
            return cacheMaps.get(path);
        } else
            return null;
    }

    /**
     * Merges another cache file into the live map through the loader's MERGE_AND_DELETE mode.
     * Names flagged not found are skipped, and so is currentFile itself; the LOADED handler does
     * the merge, deletes the file and flags it, so later calls for the same name return early.
     */
    public void loadForMerge(String path) {
        if (path.length() <= 0) return;
        boolean foundBefore = false;
        int len = path.length();
        if (len > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null) {
                // True here means a previous merge or lookup recorded that this file no longer
                // exists.
                foundBefore = prefs.getBoolean(NOTFOUND + path, false);
            }
        }
        // skip files that were marked as not found
        if (foundBefore) return;
        if (!path.equals(currentFile)) {
            Intent mergeCache = new Intent(this, AudioCacheLoader.class);
            mergeCache.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
            mergeCache.putExtra("com.cymelin.Hussain.extra.MERGE_AND_DELETE",true);
            startService(mergeCache);
        }

    }

    /**
     * If no map is registered for path, a fresh empty map is made live, registered and loaded, and
     * the LOADED broadcast later calls back here to adopt the registered map. Otherwise the
     * registered map is adopted at once. currentFile is set in both branches, before any loader
     * broadcast can arrive, because the loader receiver compares against it.
     */
    private void switchCache(String path, boolean merge) {
        AudioCacheMap map = AudioCacheService.getMap(path);
        if (map==null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            AudioCacheService.registerMap(path,cacheMap);
            loadCache(path);
        } else {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;
            // merge is called on the registered map with the previous live map as its argument,
            // and only when the two are distinct objects.
            if (merge && cacheMap!=null && map!=cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFile = path;
    }

    /**
     * Cases: the same name as currentFile does nothing. With a current file, the old map is
     * registered and saved under its own name, and then the code falls through to switch without
     * merging. With no current file, it switches with merge set, which takes effect only when a
     * map is already registered for path. With no live map, it switches without merging.
     */
    public void setCurrentCache(String path) {
        if (path.length()<=0) return;
        if (cacheMap!=null) {
            if (path.equals(currentFile)) return;
            if (currentFile!=null && currentFile.length()>0) {
                // save current before we switch
                AudioCacheService.registerMap(currentFile,cacheMap);
                saveCache(currentFile);
            } else {
                switchCache(path,true); // will merge the data into new map
                return;
            }
        }
        switchCache(path,false); // will load new file if map is null
    }

    /**
     * Both times come from System.currentTimeMillis. A status change in the millisecond that a save
     * started would count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Creates the set on first use.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads ==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    boolean isPending(String fromUri) {
        // Null-tolerant for both the set and the URI, so it can be called before any download was
        // queued.
        return pendingDownloads !=null && fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * Queues a download with no overwrite and no autoplay; the return value follows the same rules
     * as downloadFile.
     */
    public boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri,false,false,null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so both the foreground notification and the later progress
        // updates go to the "audio_cache" channel with the same settings. setOnlyAlertOnce keeps
        // progress updates from alerting again.
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (after
     * an ALREADY_IN_CACHE broadcast), or when a download was queued. It returns false with no live
     * map, an empty URI, or when CacheSettings disallows caching. The pending check comes first,
     * so it answers true even when no map is live.
     */
    public boolean downloadFile(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent playIntent) {

        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap==null) return false;

        if (fromUri!=null && fromUri.length()>0) {
            // With overWrite false, an entry flagged cached whose file still exists
            // short-circuits. If the flag is set but the file is missing, the code falls through
            // and downloads again.
            if (!overWrite) {
                if (cacheMap.isCached(fromUri)) {
                    String toFile = cacheMap.getPath(fromUri);
                    if (new File(toFile).exists()) {
                        // Make sure our map reflects we already have downloaded this
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.cymelin.Hussain.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", fromUri);
                        intent.putExtra("com.cymelin.Hussain.extra.TO_PATH", toFile);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // This check comes after the already-cached check, so existing files are still
            // reported while caching is disallowed.
            if (!CacheSettings.isAllowed()) {
                return false;  // Audio not allowed in cache
            }
            // Setting QUEUED fires mapStatusListener, which sends a STATUS_CHANGE broadcast and
            // stamps lastChangeTime before the worker starts.
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // This call will ensure the audio cache directory exists
            new File(cacheMap.getDirectory()).mkdirs();

            // The generated path is stored in the map and then read back for TO_PATH, so the
            // worker and the map agree on the target.
            String targetFile = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, targetFile);
            Intent queueDownload = new Intent(this, FileDownloader.class);
            queueDownload.putExtra("com.cymelin.Hussain.extra.FROM_URI", fromUri);
            queueDownload.putExtra("com.cymelin.Hussain.extra.TO_PATH", cacheMap.getPath(fromUri));
            queueDownload.putExtra("com.cymelin.Hussain.extra.ACCEPT_HEADER", "audio/*");
            queueDownload.putExtra("com.cymelin.Hussain.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file that was live when it was queued; the receiver
            // compares this tag with currentFile to tell whether a result belongs to the live map.
            queueDownload.putExtra("com.cymelin.Hussain.extra.AUDIO_CACHE_FILENAME", currentFile);
            queueDownload.putExtra("com.cymelin.Hussain.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent!=null)
                queueDownload.putExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT", playIntent);
            queueDownload.putExtra("com.cymelin.Hussain.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            queueDownload.putStringArrayListExtra("com.cymelin.Hussain.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count goes up before startForeground and after the checks above, so each call that
            // starts the downloader adds one.
            activeDownloads++;

            // Uses the same id as the progress updates, so each PROGRESS notify replaces this
            // foreground notification instead of adding another one.
            startForeground(R.id.audio_download_notification,notification);
            startService(queueDownload);
            addPending(fromUri);
            return true;
        }
        return false; // fromUri is empty
    }

    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The downloader then reports CANCELLED,
        // and the receiver does the pending and counter bookkeeping.
        if (cacheMap == null) return;
        if (fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent stopDownload = new Intent("com.cymelin.Hussain.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                stopDownload.putExtra("com.cymelin.Hussain.extra.FROM_URI", fromUri);
                stopDownload.putExtra("com.cymelin.Hussain.extra.TIMESTAMP", System.currentTimeMillis());
                stopDownload.putExtra("com.cymelin.Hussain.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(stopDownload);
            }
        }
    }

    /**
     * Returns true once the URI is flagged cached, even before the asynchronous delete finishes
     * and even when the stored path is empty and nothing changes. It returns false with no live
     * map, an empty URI, caching disallowed, or an entry that is not flagged cached.
     */
    public boolean deleteFromCache(String fromUri) {

        if (cacheMap==null) return false;

        if (fromUri!=null && fromUri.length()>0) {
            if (CacheSettings.isAllowed()) {
                if (cacheMap.isCached(fromUri)) {
                    // File currently exists in our cache
                    String path = cacheMap.getPath(fromUri);
                    if (path!=null && path.length()>0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Captured locally so the callback updates the map the delete started
                            // on, even if cacheMap is switched before the task completes.
                            AudioCacheMap map = cacheMap;
                            new DeleteFileTask(result->{
                                // On success the entry is unflagged, set back to READY and
                                // announced as DELETED; on failure only an ERROR with the path is
                                // sent, and the entry stays flagged.
                                if (result) {
                                    map.setFlag(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri,path);
                                } else
                                    broadcastFileError(fromUri,getString(R.string.unable_to_delete_file,path));
                            }).execute(path);
                        } else {
                            // The file is already gone, so the map is reset without a DELETED
                            // broadcast.
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no live map this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String path) {
        if (cacheMap!=null) {
            return cacheMap.get(path);
        } else
            return CacheItem.empty();
    }

    /**
     * False with no live map.
     */
    public boolean containsEntry(String path) {
        if (cacheMap!=null) {
            return cacheMap.contains(path);
        }
        return false;
    }

    /**
     * False with no live map.
     */
    public boolean isCached(String path) {
        if (cacheMap!=null) {
            return cacheMap.isCached(path);
        }
        return false;
    }

    /**
     * Both setters below ignore the call when no map is live.
     */
    public void setEntryFlag(String path, boolean isCached) {
        if (cacheMap!=null)
            cacheMap.setFlag(path,isCached);
    }

    public void setEntrySize(String path, int size) {
        if (cacheMap!=null)
            cacheMap.setSize(path,size);
    }

    public void setStatus(String path, CacheItem.Status status) {
        if (cacheMap!=null) cacheMap.setStatus(path,status);
    }

    /**
     * Returns an empty string with no live map.
     */
    public String getPath(String path) {
        if (cacheMap!=null)
            return cacheMap.getPath(path);
        return "";
    }

    /**
     * Handles the five FileDownloader actions with independent tests, so each intent matches at
     * most one branch. An event applies to the live map when its cache-file tag equals currentFile
     * or the live map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The tag is compared with currentFile at the time of arrival, so a download queued
            // under an earlier file is not current after a switch.
            String filename = intent.getStringExtra("com.cymelin.Hussain.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = filename!=null && filename.equals(currentFile);

            if ("com.cymelin.Hussain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentCache || (cacheMap.contains(fromUri))) {
                        String toFile = intent.getStringExtra("com.cymelin.Hussain.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri); // may already be added, but this doesn't matter as cleared anyway on completed
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cymelin.Hussain.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.cymelin.Hussain.extra.TO_PATH", toFile);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // On DOWNLOADED the entry is flagged, marked DOWNLOADED and announced, and autoplay
            // fires if requested. Downloads tagged with another cache file are then handed to
            // AudioCacheUpdater.
            if ("com.cymelin.Hussain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    // Note it is possible the downloaded file arrives after we've switched cache, so check if filename matches
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toFile = intent.getStringExtra("com.cymelin.Hussain.extra.TO_PATH");
                        cacheMap.setFlag(fromUri,true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.cymelin.Hussain.extra.AUTOPLAY",false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT");
                            if (playIntent!=null) {
                                try {
                                    // A cancelled PendingIntent only skips playback; the download
                                    // bookkeeping below still runs.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do really...
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because after removal
                        // isPending would be false and the counter would not drop.
                        boolean counted = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toFile);

                        // only count downloads of the current cache or pending ones
                        if (counted) {
                            activeDownloads--;
                            // Clamping absorbs extra decrements. Example: with the count at 1 and
                            // two counted terminal events, the second event yields -1, which is
                            // reset to 0.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving before leaving the foreground writes the final statuses
                                // of the finished downloads; stopForeground(true) also removes the
                                // notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }


                    // This runs even when the block above already handled the URI through the live
                    // map. Its results come back through AudioCacheUpdaterReceiver, which does
                    // counter bookkeeping only if the URI is still pending at that point.
                    if (!isCurrentCache) {
                        String toFile = intent.getStringExtra("com.cymelin.Hussain.extra.TO_PATH");
                        // delegate flag-setting to the worker
                        if (filename!=null && !filename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toFile!=null && !toFile.isEmpty()) {
                            Intent updateCache = new Intent("com.cymelin.Hussain.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null) {
                                // Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along
                                // with the download details.
                                updateCache.putExtras(intent.getExtras());
                            }
                            // The tag, key and path are written after the copy, so these explicit
                            // values win over the copied ones.
                            updateCache.putExtra("com.cymelin.Hussain.extra.AUDIO_CACHE_FILENAME",filename);
                            updateCache.putExtra("com.cymelin.Hussain.extra.KEY",fromUri);
                            updateCache.putExtra("com.cymelin.Hussain.extra.PATH",toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this,updateCache);
                        }
                    }

                }
            }
            // Progress only updates the notification; it changes no map status and no counters.
            if ("com.cymelin.Hussain.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {

                    // Make sure the file is still active
                    if (isCurrentCache || (cacheMap.contains(fromUri))) {
                        // Both counts default to 0 when the extra is missing.
                        long downloadedCount = intent.getLongExtra("com.cymelin.Hussain.extra.PROGRESS_BYTES",0L);
                        long totalCount = intent.getLongExtra("com.cymelin.Hussain.extra.TOTAL_BYTES",0L);

                        String toFile = intent.getStringExtra("com.cymelin.Hussain.extra.TO_PATH");
                        // Use the file name of toPath to identify the progress
                        String fileName = "";
                        if (toFile!=null) {
                            // Find last slash and trim to file name
                            int slash = toFile.lastIndexOf('/');
                            if (slash<0) {
                                slash = toFile.lastIndexOf('\\');
                            }
                            fileName = (slash>=0) ? toFile.substring(slash+1) : toFile;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)(totalCount),(int)(downloadedCount),false)
                                .build();
                        // Replaces the foreground notification posted by downloadFile because the
                        // ids match.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            }
            // Same bookkeeping as DOWNLOADED, but with CANCELLED status and no completion
            // broadcast.
            if ("com.cymelin.Hussain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentCache || (cacheMap.contains(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean counted = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (counted) {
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
            if ("com.cymelin.Hussain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.Hussain.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentCache || (cacheMap.contains(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast; otherwise a generic ERROR with an empty FILE is sent.
                        String message = intent.getStringExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE");

                        if (message!=null && message.length()>0) {
                            // local broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.cymelin.Hussain.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();

                        // Read before removal for the same reason as in the DOWNLOADED branch.
                        boolean counted = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (counted) {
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
    }


    /**
     * All three actions act only when FILENAME equals savingFile. Each clears savingFile so the
     * next save can start, then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.Hussain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    // Marks the time the completed save started, so status changes made while it
                    // ran count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (pendingLoad!=null && pendingLoad.length()>0) {
                        // loadCache clears pendingLoad when the names match; it is also cleared
                        // here so the queued name is used at most once.
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.cymelin.Hussain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    broadcastCancelled(path);
                    savingFile = "";
                    if (pendingLoad!=null && pendingLoad.length()>0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.cymelin.Hussain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged; listeners get only the generic
                // ERROR.
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad!=null && pendingLoad.length()>0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }


    /**
     * LOADED has two modes, chosen by MERGE_AND_DELETE: merging another file into the live map, or
     * adopting the map for currentFile. FILE_NOT_FOUND and ERROR treat merge requests separately
     * from normal loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.Hussain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (path!=null && path.length()>0) {
                    // Merge mode needs a map registered under path. The live map is merged into
                    // it, it becomes the live map and is re-registered under currentFile, the
                    // source file is deleted and flagged not found, and its registry entry is
                    // dropped. With no registered map nothing changes and no LOADED is sent.
                    if (intent.getBooleanExtra("com.cymelin.Hussain.extra.MERGE_AND_DELETE",false)) {

                        // load into inner map and merge
                        boolean merged = false;
                        int len = path.length();
                        if (len>0 && !path.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(path);
                            if (map!=null) {
                                if (map != null) {
                                    map.listener = mapListener;
                                    map.statusListener = mapStatusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.registerMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete runs asynchronously and its result is
                                // ignored.
                                File cacheFile = getFileStreamPath(path);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new DeleteFileTask(result -> {
                                        // nothing to do when done
                                    }).execute(filePath);
                                }
                                // Flagging the merged file makes later loadForMerge calls for it
                                // return early.
                                markNotFound(AudioCacheService.this,path);
                                AudioCacheService.registerMap(path,null); // drop the merged map
                                merged=true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged entries count as unsaved and the next
                            // saveIfChanged writes them under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    } else {

                        // A normal load counts only if path is still the current file; results for
                        // a file switched away from are ignored.
                        if (path.equals(currentFile)) {
                            // Adopts the map registered under path, merging the previous live map
                            // into it if they are different objects.
                            switchCache(path,true);
                            if (path.equals(pendingLoad)) pendingLoad = "";
                            // Stamped so that entries merged from the previous map count as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            loadingFile = "";
                        }

                    }
                }
            } else if ("com.cymelin.Hussain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (path!=null && path.equals(loadingFile)) {
                    broadcastCancelled(path);
                    loadingFile = "";
                }
            } else if ("com.cymelin.Hussain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                // A missing file in merge mode is flagged, so later loadForMerge calls skip it; a
                // null path is ignored by markNotFound.
                if (intent.getBooleanExtra("com.cymelin.Hussain.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,path);
                } else if (path!=null && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cymelin.Hussain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.cymelin.Hussain.extra.FILENAME");
                if (intent.getBooleanExtra("com.cymelin.Hussain.extra.MERGE_AND_DELETE",false)) {
                    // errors while merging are ignored
                } else if (path!=null && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which processes downloads tagged with another cache
     * file. Counter bookkeeping runs only while the KEY is still pending; if the DOWNLOADED
     * handler already cleared it, SAVED only rebroadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.Hussain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cymelin.Hussain.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.cymelin.Hussain.extra.PATH");

                    // Autoplay fires on every SAVED with AUTOPLAY set, pending or not.
                    if (intent.getBooleanExtra("com.cymelin.Hussain.extra.AUTOPLAY",false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.cymelin.Hussain.extra.AUTOPLAY_INTENT");
                        if (playIntent!=null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do really...
                            }
                        }
                    }
                    // Pending means this instance queued the download and has not counted its end,
                    // so exactly one decrement happens here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
            } else if ("com.cymelin.Hussain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation sends no broadcast; it only releases the pending entry and the
                // counter.
                String key = intent.getStringExtra("com.cymelin.Hussain.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cymelin.Hussain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors likewise send no broadcast; they only release the pending entry and the
                // counter.
                String key = intent.getStringExtra("com.cymelin.Hussain.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a map that is about to be
        // dropped.
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs before cacheMap is nulled; startSaver registers the map statically, so it
        // stays reachable under currentFile after this instance is gone.
        saveIfChanged();
        if (cacheMap!=null) {
            // The map may stay in the static registry, so its callbacks into this destroyed
            // instance are cut.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent both for downloads into the live map and for updater results for other cache files.
     */
    void broadcastDownloaded(String fromUri, String toFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.Hussain.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.cymelin.Hussain.extra.TO_PATH",toFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Sent after both a normal load and a completed merge.
     */
    void broadcastLoaded(String path) {
       Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastCancelled(String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.Hussain.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.Hussain.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.cymelin.Hussain.extra.STATUS", status.name());
        intent.putExtra("com.cymelin.Hussain.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.Hussain.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.Hussain.extra.FROM_URI", uri);
        intent.putExtra("com.cymelin.Hussain.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error: FILE is empty and there is no ERROR_MESSAGE extra.
        broadcast.putExtra("com.cymelin.Hussain.extra.FILE","");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts an error with a message about the given file
    void broadcastFileError(String filename, String errorMessage) {
        // Uses the same ERROR action as broadcastError but fills ERROR_MESSAGE; callers pass the
        // URI as the file, as in the delete paths.
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.Hussain.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.Hussain.extra.ERROR_MESSAGE",errorMessage);
        broadcast.putExtra("com.cymelin.Hussain.extra.FILE",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static so it needs only a Context. A null or empty name is ignored, and apply writes
     * asynchronously, though a following read through the same SharedPreferences object already
     * sees the flag.
     */
    private static void markNotFound(Context context, String path) {
        if (path!=null && path.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean(NOTFOUND + path,true);
                    editor.apply(); // async commit
                }
            }
        }
    }
}
