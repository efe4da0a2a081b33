package com.obneren.Mouh_Milano_2019;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current AudioCacheMap. It starts the loader, saver, downloader and updater
 * services, and turns their results into AudioCache local broadcasts. It stays in the foreground
 * while downloads are running.
 */
public class AudioCacheService extends Service implements CacheRequest
{
    /**
     * Initial size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }
    /**
     * Empty means no cache has been named yet. switchCache then merges instead of saving.
     */
    private String currentCacheName = "";
    /**
     * Name of the save in flight, or empty. Compared with incoming saver results.
     */
    private String savingFilename;
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private String loadingFilename;
    private String pendingLoadName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusCallback;
    /**
     * Assigned in onCreate; every notify method needs onCreate to have run first.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests holding the foreground state. It is lowered when a counted
     * download finishes, is cancelled or fails, and foreground ends at zero.
     */
    private int foregroundCount;

    private void showForegroundNotification(Notification notification)
    {
        // Each call raises the count that the receivers lower. startForeground with the same id
        // only replaces the visible notification.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Retrieves a map with the specified name.
     * @param mapName The name of the map to find.
     * @return The map with the specified name, or null if no map with that name exists.
     */
    public static AudioCacheMap findMap(String mapName)
    {
        final AudioCacheMap result;
        // Returns null for a null or empty name, and before any map has been registered.
        if (mapName != null && mapName.length() > 0 && audioCacheMaps != null)
        {
            result = audioCacheMaps.get(mapName);
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Registers or removes a map, so that it can be found with findMap().
     * @param mapName The name of the map to register.
     * @param map     The map to register, or null if the map with the specified mapName should be removed.
     */
    public static void registerMap(String mapName, AudioCacheMap map)
    {
        // An empty or null name is ignored. A null map removes the entry, because
        // ConcurrentHashMap does not accept null values.
        if (mapName != null && mapName.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (map != null)
                {
                    audioCacheMaps.put(mapName, map);
                }
                else
                {
                    // Remove any existing registered map for the specified mapName
                    audioCacheMaps.remove(mapName);
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Flags live in the private preferences file "AudioCacheService" under the key
            // "notfound_" plus the cache name. apply() writes asynchronously.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                                                                      Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String filename)
    {
        // Return true if we think we won't find the cache file.
        boolean result = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                                                                      Context.MODE_PRIVATE);
            if (settings != null)
            {
                // Absent flags read as false. Only true is ever written in this class.
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        /**
         * Called by the map after it tried to delete a file.
         *
         * @param key     The key (URI) of the file.
         * @param path    The path to the file.
         * @param deleted Whether the file was deleted.
         */
        @Override
        public void onDeleted(String key, String path, boolean deleted)
        {
            // Relays deletions made by the map itself. A failed delete is reported as an ERROR
            // broadcast with a message naming the path.
            if (deleted)
            {
                notifyDeleted(key, path);
                return;
            }
            notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    private StatusListener statusListener = new StatusListener()
    {
        /**
         * Called when the cache status of a cache item changes.
         *
         * @param key   The key (URI) of the file whose status changed.
         * @param state The new cache status.
         */
        @Override
        public void onStateChange(String key, CacheItem.CacheState state)
        {
            // Any state change marks the cache dirty, so the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string; receivers must use CacheState.valueOf to
            // read it back.
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.STATUS", state.name());
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // statusCallback, if set, is called after the local broadcast has been sent.
            if (statusCallback != null)
            {
                statusCallback.onStateChange(key, state);
            }
        }
    };

    private void startSave(String cacheName, AudioCacheMap map)
    {
        // A second save of the name already being saved is ignored until the saver receiver clears
        // savingFilename.
        if (cacheName != null && cacheName.length() > 0 && map != null && !cacheName.equals(savingFilename))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the map can be found with findMap() under
            // this name.
            registerMap(cacheName, map);
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheName);
            savingFilename = cacheName;
            // On API 26 and later, startForegroundService requires the started service to call
            // startForeground soon after starting.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String cacheName)
    {
        // A repeated load of the name already loading is ignored until the loader receiver clears
        // loadingFilename.
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFilename))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheName);
            loadingFilename = cacheName;
            startService(intent);
            if (cacheName.equals(pendingLoadName))
            {
                pendingLoadName = "";
            }
        }
    }

    final void notifyLoaded(String cacheName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String cacheName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with an empty FILE extra and no message, for failures not tied to a particular
        // item.
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String key, String message)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String key, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String key, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCache(String filename)
    {
        startSave(filename, currentMap);
    }

    private void persistCurrent()
    {
        // save the current file
        registerMap(currentCacheName, currentMap);
        saveCache(currentCacheName);
    }

    private void saveIfChanged()
    {
        // Save the cache if it's changed since the last time we saved it.
        if (hasChangesSinceSave())
        {
            System.currentTimeMillis();
            saveCache(currentCacheName);
        }
    }

    private boolean hasChangesSinceSave()
    {
        // Both are wall-clock milliseconds. Example: a change at 5000 after a save confirmed at
        // 4000 gives true.
        return lastChangeTime > lastSaveTime;
    }

    private void switchCurrent(String cacheName, boolean mustExist)
    {
        // A name not yet registered gets a fresh empty map at once, and a background load is
        // started. When the load finishes, the loader receiver calls switchCurrent again with
        // mustExist true.
        AudioCacheMap newMap = findMap(cacheName);
        if (newMap == null)
        {
            // no cache with the specified name has been loaded
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(cacheName, currentMap);
            startLoad(cacheName);
        }
        else
        {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // When mustExist is set, the outgoing map is passed to newMap.merge before newMap
            // replaces it. Without mustExist, the outgoing map is simply dropped from currentMap.
            if (mustExist && currentMap != null)
            {
                if (newMap != currentMap)
                {
                    newMap.merge(currentMap);
                }
            }
            currentMap = newMap;
        }
        currentCacheName = cacheName;
    }

    final void notifyDownloading(String key, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Built once and reused, so progress updates change only the text and bar.
            // setOnlyAlertOnce stops each update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    private void addPendingDownload(String key)
    {
        // The set exists only while downloads are pending; the receivers set it back to null once
        // it empties.
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channel creation exists only on API 26 and later. The id must match the one used in
            // getNotificationBuilder. Low importance with no lights, vibration or badge keeps
            // progress updates quiet.
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                        getString(R.string.audio_manager_notification_channel),
                                                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is missing or is the shared AudioCacheMap.EMPTY instance, so
        // the service always works on its own map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentMap.statusListener = statusListener;

        // Set up the file downloader receiver, so we know when files are downloaded
        if (downloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        // Set up the audio file saver receiver
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with an empty name, so the first save of any name is accepted by
                // startSave.
                savingFilename = "";
            }
        }

        // Set up the audio file loader receiver
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with an empty name, so the first load of any name is accepted by
                // startLoad.
                loadingFilename = "";
            }
        }

        // Set up the audio file updater receiver
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.START"))
        {
            // Service was started with the START action, just get into the "started" state
        }
        else if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.SAVE_CACHE"))
        {
            // The command sent to this service was to save an AudioCache
            String saveName = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name. If that is empty
            // too, startSave ignores the request.
            if ((saveName == null || saveName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            {
                saveName = currentCacheName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no status change happened since the last
            // confirmed save.
            if (!onlyIfChanged || hasChangesSinceSave())
            {
                saveCache(saveName);
            }
        }
        else if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.LOAD_CACHE"))
        {
            // A request to load the audio cache was received
            String cacheName = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            {
                cacheName = currentCacheName;
            }

            startLoad(cacheName);
        }
        else if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.SET_ITEM"))
        {
            // SET_ITEM requests are ignored
        }
        else if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD"))
        {
            // A request to download an item to the cache was received
            String sourceURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT");
            download(sourceURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE"))
        {
            // A request to delete an item from the cache was received
            String sourceURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
            deleteItem(sourceURI);
        }

        // The system will not recreate this service after killing it, so a lost command is not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent i)
    {
        // Returning true makes the system call onRebind, not onBind, for later clients.
        return true;
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after saverReceiver was unregistered above, so the SAVED result of this save is not
        // received by this instance and lastSaveTime is not updated.
        saveIfChanged();

        if (currentMap != null)
        {
            // This map will never be saved or loaded again, so clear
            // out any status or deletion listeners
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // Every public accessor checks for null, so after this line they return false, "" or an
        // empty item.
        currentMap = null;

        super.onDestroy();
    }

    /**
     * The registered AudioCacheMaps, keyed by cache name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    public final void setPosition(String key, int value)
    {
        if (currentMap != null)
        {
            currentMap.setItemValue(key, value);
        }
    }

    public final void setItemValue(String key, int value, CacheItem.CacheState state)
    {
        if (currentMap != null)
        {
            currentMap.setItemValue(key, value, state);
        }
    }

    /**
     * Sets the cache state for an entry.
     *
     * @param key   The key corresponding to the entry whose status is being updated.
     * @param state The state to set the item's cache state to.
     */
    public final void setState(String key, CacheItem.CacheState state)
    {
        if (currentMap != null)
        {
            currentMap.setState(key, state);
        }
    }

    public final void setCached(String key, boolean cached)
    {
        if (currentMap != null)
        {
            currentMap.setCached(key, cached);
        }
    }

    /**
     * Determines whether the current cache contains the specified key.
     *
     * @param key The key to find in the current cache.
     * @return True if the key is in the cache; false if it is not or if there is no cache.
     */
    public final boolean containsKey(String key)
    {
        if (currentMap != null)
        {
            return currentMap.containsKey(key);
        }
        return false;
    }

    /**
     * Determines whether the current cache holds the item for the specified key.
     *
     * @param key The key to look for.
     * @return True if the item is cached; false if it is not or if there is no cache.
     */
    public final boolean isCached(String key)
    {
        if (currentMap != null)
        {
            return currentMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns the path to a cached file.
     *
     * @param key The key to look for.
     * @return The path to the item specified by key, or an empty string if there is no cache.
     */
    public final String getPath(String key)
    {
        if (currentMap != null)
        {
            return currentMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns the filename of a cached file.
     *
     * @param key The key to look for.
     * @return The filename of the item specified by key, or an empty string if there is no cache.
     */
    public final String getFilename(String key)
    {
        if (currentMap != null)
        {
            return currentMap.getFilename(key);
        }
        return "";
    }

    /**
     * Returns the full path of a file in the cache directory.
     *
     * @param fileName The name of a cached file, as a CacheItem holds it.
     * @return The path of the file, or an empty string if there is no cache.
     */
    public final String getCacheFilePath(String fileName)
    {
        if (currentMap != null)
        {
            return new File(currentMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Gets the path of the directory to which the cache is mapped.
     *
     * @return A String containing the path to the cache directory, or an empty string
     * if there is no cache.
     */
    public final String getDirectory()
    {
        if (currentMap != null)
        {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Gets a CacheItem from the audio cache that corresponds to the specified URI (key).
     *
     * @param key The key for which an item will be retrieved.
     * @return An item corresponding to the specified key, or an empty item if there is no cache.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (currentMap != null)
        {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Asynchronously downloads an item to the cache, setting its status appropriately at
     * each step of the process.
     *
     * @param key        The URI to download.
     * @param overwrite  If true, then the item is downloaded again, even if it is already in the
     *                   cache. If false, then if the item is already in the cache, it is not downloaded
     *                   again.
     * @param autoplay   Passed on to the downloader; when set, autoplayer is sent after the download.
     * @param autoplayer A PendingIntent to send when the downloaded file can be played.
     * @return True if the item specified by key is already in the cache, queued for download or
     * already pending.
     */
    public final boolean download(final String key, final boolean overwrite, boolean autoplay, PendingIntent autoplayer)
    {
        boolean result = false;

        // A key already pending returns true without a second notification or foreground count
        // increment.
        if (isPending(key))
        {
            result = true;
            // No need to do any other work - this key is already pending for download
        }
        else
        {
            if (currentMap != null)
            {
                if (key != null && key.length() > 0)
                {
                    if (!overwrite && currentMap.isCached(key))
                    {
                        String cachedPath = currentMap.getPath(key);
                        // A cached entry whose file has vanished is not reported as present. It
                        // falls through and is downloaded again.
                        if (new File(cachedPath).exists())
                        {
                            currentMap.setState(key, CacheItem.CacheState.READY);
                            notifyAlreadyInCache(key, cachedPath);
                            result = true;
                            // The track can be played at once.
                            if (autoplay && autoplayer != null)
                            {
                                try
                                {
                                    autoplayer.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                    }
                    if (!result && NetworkPolicy.isAvailable())
                    {
                        currentMap.setState(key, CacheItem.CacheState.QUEUED);
                        {
                            File dir = new File(currentMap.getDirectory());
                            dir.mkdirs();
                        }
                        // The new filename is stored before getPath is read, so TO_PATH below
                        // points at that filename.
                        String filename = currentMap.generateFilename(key);
                        currentMap.setFilename(key, filename);
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH", currentMap.getPath(key));
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache it belongs to. FileDownloaderReceiver
                        // compares this tag with currentCacheName when the results come back.
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayer != null)
                        {
                            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", autoplayer);
                        }
                        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.OVERWRITE", overwrite);
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        intent.putStringArrayListExtra("com.sampledev.Mouh_Milano_2019.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                        startService(intent);
                        // The foreground count is raised only for a download that is started;
                        // a key that is already pending skips the increment.
                        showForegroundNotification(getNotificationBuilder()
                                                           .setContentText("")
                                                           .build());
                        // Added after the downloader is started. The DOWNLOADING broadcast adds
                        // the same key again, which the set ignores.
                        addPendingDownload(key);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Deletes the item corresponding to the specified URI from the cache both in memory and
     * on disk.
     *
     * @param key The URI of the item that is to be deleted.
     * @return true if the item was cached and the delete operation started.
     */
    public final boolean deleteItem(String key)
    {
        boolean result = false;
        if (currentMap != null)
        {
            if (key != null && key.length() > 0)
            {
                // Deletion proceeds only when NetworkPolicy.isAvailable() is true and the item is
                // marked cached. The result is true even when the path is empty and nothing is
                // deleted.
                if (NetworkPolicy.isAvailable() && currentMap.isCached(key))
                {
                    result = true;
                    final String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // The callback reads currentMap when it runs, not when the delete
                            // started, so a cache switch in between affects which map is updated.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onDeleted(boolean result)
                                {
                                    if (result)
                                    {
                                        // only clear out the map item if the file was actually deleted
                                        currentMap.setCached(key, false);
                                        currentMap.setState(key, CacheItem.CacheState.READY);
                                        notifyDeleted(key, path);
                                    }
                                    else
                                    {
                                        notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already missing; just set the state to READY
                            currentMap.setCached(key, false);
                            currentMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    public final void cancelDownload(final String key)
    {
        if (currentMap == null || key == null || key.length() == 0)
        {
            return;
        }
        final CacheItem.CacheState cacheState = currentMap.getState(key);
        if (cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING)
        {
            // Sent only for items in QUEUED or DOWNLOADING state; any other state does nothing.
            // The CANCEL action carries the same URI, timestamp and cache tag as a download
            // request.
            final Intent intent = new Intent("com.sampledev.Mouh_Milano_2019.FileDownloader.action.CANCEL", null,
                                             getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", key);
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(intent);
        }
    }

    public final void loadCache(final String cacheName)
    {
        // Names flagged by markNotFound are skipped. Nothing in this class clears that flag. A
        // null cacheName is not accepted here.
        if (cacheName.length() <= 0
                || isNotFound(this, cacheName) || cacheName.equals(currentCacheName))
        {
            return;
        }
        // This will just get the map as a background load task. When the map
        // is loaded, it will be merged into the current map.
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheName);
        // The loader result is handled by the merge-and-delete branch of AudioCacheLoaderReceiver.
        // The file is merged into the current map and then deleted.
        intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.MERGE_AND_DELETE", true); // remove this cache file if it exists when we load it
        startService(intent);
    }

    public final void switchCache(final String cacheName)
    {
        if (cacheName.length() <= 0)
        {
            return;
        }
        if (currentMap != null)
        {
            if (cacheName.equals(currentCacheName))
            {
                // Current cache is already set to this one
                return;
            }
            // No cache was named yet, so items gathered so far are merged into the new cache
            // instead of being saved under an empty name.
            if (currentCacheName == null || currentCacheName.length() <= 0)
            {
                switchCurrent(cacheName, true);
                return;
            }
            // The outgoing cache is registered and saved before the switch, because switchCurrent
            // replaces currentMap.
            persistCurrent();
        }
        switchCurrent(cacheName, false);
    }

    public final boolean download(String key)
    {
        // Downloads without overwrite or autoplay; an item already cached is not fetched again.
        return download(key, false, false, null);
    }

    /**
     * Receives the result of saving a downloaded file into a cache that is not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // Send the PendingIntent to autoplay the downloaded audio file.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    boolean inForeground = false;
                    // Only downloads still in pendingDownloads lower the foreground count. A key
                    // already removed by FileDownloaderReceiver is reported as downloaded without
                    // changing the count.
                    if (isPending(key))
                    {
                        inForeground = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                    }

                    notifyDownloaded(key, path);

                    // Leave the foreground state once no downloads are running
                    if (inForeground)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.KEY");
                // Cancellations and errors for keys that are not pending are ignored entirely.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the FileDownloader and updates the cache as appropriate.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Is this download for the current cacheMap?
            final String cacheName = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.AUDIO_CACHE_FILENAME");
            // Tells whether the download was started for the cache now in use. A download tagged
            // with another cache is still applied to currentMap when currentMap already contains
            // its URI.
            final boolean fromCurrent = cacheName != null && cacheName.equals(currentCacheName);

            if ("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // The download is starting.
                final String fromURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (fromCurrent || currentMap.containsKey(fromURI))
                    {
                        final String toPath = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH");

                        // Mark the item as downloading in the cache
                        currentMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromURI);

                        notifyDownloading(fromURI, toPath);
                    }
                }
            }
            if ("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // The download just finished.

                final String fromURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (fromCurrent || currentMap.containsKey(fromURI))
                    {
                        final String toPath = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH");

                        // Mark the item as downloaded in the cache
                        currentMap.setCached(fromURI, true);
                        currentMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // Send the PendingIntent to autoplay the downloaded audio file.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Only downloads of the current cache or pending ones count towards the foreground state
                        boolean inForeground = fromCurrent || isPending(fromURI);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromURI, toPath);

                        // Leave the foreground state once no downloads are running
                        if (inForeground)
                        {
                            foregroundCount--;
                            // Clamped at zero, because increments and decrements are not paired
                            // one to one. Reaching zero saves pending changes, then removes the
                            // foreground notification.
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache name are forwarded to AudioCacheUpdater,
                    // so that cache's file records the download. If currentMap also held the key,
                    // the pending entry was already removed above. AudioCacheUpdaterReceiver then
                    // does not lower foregroundCount a second time.
                    if (!fromCurrent)
                    {
                        // send an intent to the updater service so that it can save the file into the cache it belongs to
                        final String cacheFileName = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.AUDIO_CACHE_FILENAME");
                        final String toPath = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                        {
                            final Intent updaterIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All downloader extras are copied, so the updater's SAVED
                                // broadcast can carry AUTOPLAY and AUTOPLAY_INTENT back to
                                // AudioCacheUpdaterReceiver.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // The download is continuing
                final String fromURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (fromCurrent || currentMap.containsKey(fromURI))
                    {
                        final long bytesRetrieved = intent.getLongExtra("com.sampledev.Mouh_Milano_2019.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.sampledev.Mouh_Milano_2019.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.TO_PATH");
                        String filename = "";
                        if (path != null)
                        {
                            filename = path;
                            // Keeps only the last path segment. For example "/files/a/b.mp3" gives
                            // "b.mp3". Backslash is tried only when there is no forward slash.
                            int slashIndex = filename.lastIndexOf('/');
                            if (slashIndex < 0)
                            {
                                slashIndex = filename.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0)
                            {
                                filename = filename.substring(slashIndex + 1);
                            }
                        }

                        // Update the foreground notification with this new progress and file
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytesRetrieved, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The download has been cancelled
                final String fromURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (fromCurrent || currentMap.containsKey(fromURI))
                    {
                        currentMap.setState(fromURI, CacheItem.CacheState.CANCELLED);

                        // Leave the foreground state once no downloads are running
                        if (fromCurrent || isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.FileDownloader.broadcast.ERROR".equals(action))
            {
                // The downloader sent a message saying there was a problem
                final String fromURI = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (fromCurrent || currentMap.containsKey(fromURI))
                    {
                        currentMap.setState(fromURI, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            notifyErrorMessage(fromURI, errorMessage);
                        }
                        else
                        {
                            notifyError();
                        }

                        // Leave the foreground state once no downloads are running
                        if (fromCurrent || isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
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
     * Receives the result of saving a cache file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                // Results for any name other than the save in flight are ignored. Each outcome,
                // SAVED, CANCELLED or ERROR, clears savingFilename so a new save can start.
                if (cacheFilename != null && cacheFilename.equals(savingFilename))
                {
                    // Changes stamped before this moment count as saved, including those made
                    // while the save ran. Example: a change at 100 ms during a save that reports
                    // at 120 ms leaves lastSaveTime 120 > 100, so hasChangesSinceSave returns
                    // false.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent msg = new Intent();
                    msg.setAction("com.sampledev.Mouh_Milano_2019.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME", cacheFilename);
                    localBroadcastManager.sendBroadcast(msg);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename))
                {
                    notifyCancelled(cacheFilename);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename))
                {
                    notifyError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the result of loading a cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                // Loads reported without a name are ignored.
                if (cacheFilename != null && cacheFilename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // This cache is being loaded merely for the purpose of merging it into the current cache, then
                        // it's supposed to be deleted
                        boolean deleted = false;

                        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentCacheName))
                        {
                            // Only a map that is already registered under this name can be merged.
                            // If findMap returns null, nothing is merged, deleted or broadcast.
                            final AudioCacheMap newMap = findMap(cacheFilename);
                            if (newMap != null)
                            {
                                // Merge the other cache into this one, then delete the old one
                                // First, map the source cache to the current file name
                                if (newMap != null)
                                {
                                    newMap.deleteListener = deleteListener;
                                    newMap.statusListener = statusListener;
                                    if (newMap != currentMap)
                                    {
                                        if (currentMap != null)
                                        {
                                            newMap.merge(currentMap);
                                        }
                                    }
                                    // The loaded map becomes the current one, but it stays
                                    // registered under the current cache name. The loaded cache's
                                    // own name is dropped from the registry below.
                                    currentMap = newMap;
                                    registerMap(currentCacheName, currentMap);
                                }

                                // Second, delete the old cache file
                                final File cacheFile = getFileStreamPath(cacheFilename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean result)
                                        {
                                            // Nothing to do with the result
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flags this name so that loadCache never requests it again, even
                                // if the asynchronous delete above fails.
                                markNotFound(AudioCacheService.this, cacheFilename);
                                if (cacheFilename != null && cacheFilename.length() > 0)
                                {
                                    if (audioCacheMaps != null)
                                    {
                                        audioCacheMaps.remove(cacheFilename);
                                    }
                                }
                                deleted = true;
                            }
                        }

                        if (deleted)
                        {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // out under currentCacheName.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(cacheFilename);
                        }
                    }
                    else
                    {
                        // This cache is now in memory, and can be switched to.
                        if (cacheFilename.equals(currentCacheName))
                        {
                            // mustExist is true, so the map that was current during the load is
                            // passed to the loaded map's merge before it is replaced.
                            switchCurrent(cacheFilename, true);
                            if (cacheFilename.equals(pendingLoadName))
                            {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(cacheFilename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                // Only the load in flight is reported; clearing loadingFilename lets startLoad
                // accept the same name again.
                if (cacheFilename != null && cacheFilename.equals(loadingFilename))
                {
                    notifyCancelled(cacheFilename);
                    loadingFilename = "";
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode is only flagged. A missing file in a
                // normal load is reported as an error but not flagged.
                if (mergeAndDelete)
                {
                    // This is the case where we're trying to delete a cache as soon as we're finished loading
                    // it, but it was not found. Just mark the cache as missing in preferences.
                    markNotFound(AudioCacheService.this, cacheFilename);
                }
                else if (cacheFilename != null && cacheFilename.equals(loadingFilename))
                {
                    // This cache was not found when it was being loaded.
                    notifyError();
                    loadingFilename = "";
                }
            }
            else if ("com.sampledev.Mouh_Milano_2019.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.sampledev.Mouh_Milano_2019.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.Mouh_Milano_2019.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads produce no broadcast.
                if (!mergeAndDelete && cacheFilename != null && cacheFilename.equals(loadingFilename))
                {
                    notifyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The AudioCacheMap that is currently in use.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
}
