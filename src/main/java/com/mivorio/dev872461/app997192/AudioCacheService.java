package com.mivorio.dev872461.app997192;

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

import com.mivorio.dev872461.app997192.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
                               implements CacheManager
{
    private NotificationManager notificationManager;


    /**
     * Handles the results of AudioCacheUpdater, which the downloader receiver starts when a
     * download finishes for a cache file other than the current one. On SAVED it fires any
     * autoplay intent and broadcasts DOWNLOADED whether or not the key was counted here; on
     * CANCELLED and ERROR it only releases the download slot when the key is still pending, and
     * nothing is broadcast to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the KEY extra is required; a missing PATH extra is passed on as null in the
            // DOWNLOADED broadcast.
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.PATH");

                    // Autoplay is handled before the slot is released, so the play request goes
                    // out even when this is the last download and the service is about to leave
                    // the foreground.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent throws CanceledException; catching it
                                // lets the pending bookkeeping below run regardless.
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore a cancelled autoplay intent
                            }
                        }
                    }

                    // Only a key this service counted may lower activeDownloads; otherwise an
                    // unrelated result would reduce the count below the number of downloads still
                    // running and end the foreground state too early.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                // The set is set back to null once empty, and isPending treats
                                // null as holding nothing, so every remover keeps the rule that
                                // pendingDownloads is either null or non-empty.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Example: with two downloads counted, activeDownloads goes from 2 to 1
                        // here and the service stays in the foreground; the second result takes it
                        // to 0 and triggers the save and stopForeground below.
                        activeDownloads--;

                        // Clamping matters: without it a surplus result could leave the count at
                        // -1, the next two enqueues would raise it only to 1, and the first of
                        // those to finish would take it to 0 and leave the foreground while the
                        // other still runs.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Saving before leaving the foreground writes out the statuses changed
                            // by the finished downloads; saveIfChanged does nothing when
                            // lastChangeTime is not newer than lastSaveTime.
                            saveIfChanged();
                            // Passing true also removes the shared download notification.
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key not pending here still gets a DOWNLOADED broadcast, but the
                        // counters are left alone because this service never counted it.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // CANCELLED sends nothing to the app; only a slot this service counted is
                    // released.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // ERROR is handled exactly like CANCELLED: no broadcast, just the release of a
                    // counted slot.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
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
     * Each queued download takes one slot; startForeground reuses the same notification id, so
     * repeated calls update one notification instead of adding more, and the matching decrement
     * happens in whichever receiver sees that download end.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases the slot of a download that was queued under a cache file that is no longer
     * current and ended without a file to record.
     */
    private void releasePending(String uri)
    {
        // Called only after isPending(uri) returned true, so pendingDownloads is non-null here.
        pendingDownloads.remove(uri);
        if (pendingDownloads.isEmpty())
        {
            pendingDownloads = null;
        }

        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under currentFileName, but only when it has changed since the start of
     * the last completed save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map to the named file regardless of changes; callers that want a
     * conditional save check hasUnsavedChanges themselves.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Runs at most one save per file name at a time: a request for the name already being saved is
     * dropped rather than queued, and savingName is cleared again by AudioCacheSaverReceiver on
     * SAVED, CANCELLED or ERROR. A null map or an empty name returns without starting anything.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() == 0 ||
            map == null)
        {
            // Can't save an unnamed file
            return;
        }

        if (fileName.equals(savingName))
        {
            // Already saving this file
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the file name before the saver starts, so getMap(fileName)
        // returns it while the save runs.
        registerMap(fileName, map);

        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
        savingName = fileName;
        saveStartTime = System.currentTimeMillis();

        // startForegroundService lets the saver be started while the app is in the background on
        // Android O and later; loads use plain startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading; loadingName is cleared by
     * AudioCacheLoaderReceiver when the load for that name ends.
     */
    final void startLoader(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        {
            // Can't load an unnamed file
            return;
        }

        if (fileName.equals(loadingName))
        {
            // Already loading this file
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
        loadingName = fileName;
        startService(intent);

        // A deferred load of this same file is now running, so the deferral is dropped and the
        // saver receiver will not start it a second time.
        if (fileName.equals(pendingLoadName))
        {
            pendingLoadName = "";
        }
    }

    /**
     * Static, so the registry outlives any one service instance and is shared by all code in the
     * process; a null map removes the name, and a null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() == 0)
        {
            // Can't register an unnamed file
            return;
        }

        if (cacheMaps == null)
        {
            // Created lazily on the first registration; a ConcurrentHashMap can be read and
            // written from several threads without outside locking.
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps == null)
        {
            return;
        }

        if (map != null)
        {
            cacheMaps.put(fileName, map);
        }
        else
        {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getMap(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        {
            // Can't return an unnamed file
            return null;
        }

        if (cacheMaps == null)
        {
            return null;
        }

        return cacheMaps.get(fileName);
    }

    /**
     * Handles AudioCacheLoader results, both for ordinary loads started by startLoader and for
     * merge loads started by loadAndMerge; the latter carry MERGE_AND_DELETE and are not tracked
     * in loadingName, so they take separate branches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // A LOADED event without a file name is ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.MERGE_AND_DELETE", false);

                    if (mergeDelete)
                    {
                        // lastChangeTime is bumped only when the merge succeeds, so the merged map
                        // counts as unsaved and is written by the next saveIfChanged; on failure
                        // nothing is broadcast.
                        if (mergeAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // With merge set, switchCacheFile takes the map registered under this name
                        // as current and, when it is a different object from cacheMap, merges into
                        // it the entries gathered while the load ran.
                        switchCacheFile(fileName, true);

                        if (fileName.equals(pendingLoadName))
                        {
                            pendingLoadName = "";
                        }

                        // Bumping lastChangeTime marks the map unsaved, so the merged entries are
                        // written at the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared only after switchCacheFile: if no map is registered under the
                        // name, switchCacheFile calls startLoader, which returns at once while
                        // loadingName still matches, so no second load starts.
                        loadingName = "";
                    }
                    else if (fileName.equals(loadingName))
                    {
                        // The load finished for a file that is no longer current; its result is
                        // not taken in and only the in-progress marker is cleared.
                        loadingName = "";
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                // A null name, or a name other than the running load, is ignored.
                if (fileName != null && fileName.equals(loadingName))
                {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.MERGE_AND_DELETE", false);

                if (mergeDelete)
                {
                    // A merge source that does not exist is recorded in preferences, so
                    // loadAndMerge will not request it again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingName))
                {
                    // The app receives a plain ERROR whose FILE extra is empty.
                    broadcastError();
                    loadingName = "";
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.MERGE_AND_DELETE", false);

                // A failed merge load is neither broadcast nor marked not found, so a later
                // loadAndMerge call for the same file tries again.
                if (! mergeDelete)
                {
                    if (fileName != null && fileName.equals(loadingName))
                    {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the file being saved clears savingName and
     * then starts any deferred load held in pendingLoadName, so that load runs only after the save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                // Results whose name does not match savingName leave the state untouched.
                if (fileName != null && fileName.equals(savingName))
                {
                    // This marks the cache clean as of when the save started, so changes made while
                    // the save ran are still saved later.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
                    // Rebroadcast to the app as the AudioCache SAVED event with the same file
                    // name.
                    broadcastManager.sendBroadcast(broadcast);

                    savingName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName))
                {
                    // lastSaveTime is not updated on CANCELLED or ERROR, so hasUnsavedChanges
                    // stays true and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName))
                {
                    broadcastError();
                    savingName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * File AudioCacheSaver is writing, or empty when none; set in startSaver and cleared by the
     * saver receiver and in onDestroy.
     */
    private String savingName;
    /**
     * File an ordinary load is reading, or empty when none; loads started by loadAndMerge do not
     * set it.
     */
    private String loadingName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Outgoing broadcasts and all four receivers go through this in-process manager, which
     * onCreate sets up.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and reused by enqueueDownload and the PROGRESS handler, so the title, icon and
     * flags from getNotificationBuilder apply to every update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads counted toward the foreground notification; each decrement is clamped at 0, and
     * the service leaves the foreground when it returns to 0.
     */
    private int activeDownloads;
    /**
     * Start time of the last completed save; compared with lastChangeTime in hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Start time of the running save; copied to lastSaveTime when SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Time of the last status change or of the last load or merge result taken in; a value newer
     * than lastSaveTime means unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Cache file whose map is cacheMap, empty until one is set; it is sent with each download
     * request so results can be matched against it.
     */
    private String currentFileName = "";
    /**
     * A load to start once the running save ends; an empty string means none.
     */
    private String pendingLoadName = "";

    // Registered cache maps keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every AudioCacheMap this service creates uses this same size.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Turns each delete result the map reports into a DELETED broadcast, or into an ERROR
     * broadcast with a localized message naming the file.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener()
    {
        @Override
        public final void onDeleteResult(String key, String fileName, boolean deleted)
        {
            if (deleted) 
            {
                broadcastDeleted(key, fileName);
            }
            else
            {
                String error = getString(R.string.unable_to_delete_file, fileName);
                broadcastErrorWithMessage(key, error);
            }
        }
    };

    /**
     * Created when the service object is constructed, before onCreate runs; onCreate,
     * switchCacheFile and mergeAndDelete can replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    // Uris with downloads in progress
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; mapStatusListener forwards to it after broadcasting, when one is
     * set.
     */
    private StatusListener statusListener;
    /**
     * Attached to whichever map is current. Each status change the map reports counts as an
     * unsaved change and is rebroadcast as STATUS_CHANGE with the enum constant's name in the
     * STATUS extra.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileName, Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            // Rebroadcast
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev872461.app997192.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev872461.app997192.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) 
            {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four
     * receivers; savingName and loadingName become empty strings once their receivers are
     * registered.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The maps keep file names only; this sets the directory they are in.
        AudioCacheMap.init(this);

        // Notification channels exist only from Android O; the id must match the one passed to
        // NotificationCompat.Builder in getNotificationBuilder, or the download notification is
        // posted to a channel that was never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW posts without sound; the settings below also hide the notification on
            // the lock screen and turn off badge, lights and vibration.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Start with a default empty cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // No cache was loaded. Create the default cache.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }

        // Connect the listener
        cacheMap.statusListener = mapStatusListener;

        // Set up receivers for downloader, saver, loader and updater events
        if (downloaderReceiver == null)
        {
            // An intent matches a filter only if the filter lists every category the intent
            // carries, so adding CATEGORY_DEFAULT to each filter lets intents sent with that
            // category through.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app997192.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev872461.app997192.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev872461.app997192.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev872461.app997192.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app997192.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name lets startSaver's equals check run without a null.
                savingName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app997192.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Dispatches on the intent's action, so each start intent must carry one; for save and load an
     * empty FILENAME falls back to currentFileName. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM do nothing here; starting the service with them still runs onCreate
        // the first time, which sets up the map and receivers.
        if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.SAVE_CACHE"))
        {
        	// Save the current cache map to the file given in the
        	// intent, or to the current cache file if none is given.

            String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");

            // If neither the extra nor currentFileName names a file, fileName stays null or empty
            // and startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && 
                currentFileName != null && 
                currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.ONLY_IF_CHANGED", false);
            if (saveOnlyIfChanged)
            {
            	// Save only if there are unsaved changes
	            if (hasUnsavedChanges())
	            {
	                saveCache(fileName);
	            }
            }
            else
            {
            	// Save in any case
	            saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && 
                currentFileName != null && 
                currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // Same fallback as for saving; with no name at all startLoader returns at once.
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY_INTENT");
            // enqueueDownload's result is not reported back to the sender of the intent.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev872461.app997192.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
            // deleteCachedFile's result is likewise dropped.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a binder built around this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Return true to get onRebind() calls when new
        // clients bind later
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so that no broadcast reaches this object after cacheMap
     * becomes null; saveIfChanged must run before cacheMap is cleared because it saves cacheMap
     * under currentFileName.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingName was cleared above, so this save starts even if a save of the same file is
        // still running.
        saveIfChanged();

        if (cacheMap != null)
        {
        	// Release association to listeners
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'.
     * Examples: "/data/cache/a1.mp3" gives "a1.mp3", "x\\y.ogg" gives "y.ogg", a name with neither
     * separator is returned whole, and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
        {
            return "";
        }

        int slash = path.lastIndexOf('/');
        if (slash < 0)
        {
            slash = path.lastIndexOf('\\');
        }

        if (slash >= 0)
        {
            String name;
            name = path.substring(slash + 1);
            return name;
        }

        return path;
    }

    // Set the current cache file, saving the previous one first.
    public final void setCurrentFile(String fileName)
    {
        // fileName must not be null, since length() is called on it first; an empty name changes
        // nothing. With no current file yet, the entries already collected are merged into the new
        // file's map, while with a null cacheMap there is nothing to merge.
        if (fileName.length() == 0)
        {
        }
        else if (cacheMap == null)
        {
            // Not initialized
            switchCacheFile(fileName, false);
        }
        else if (fileName.equals(currentFileName))
        {
            // It's the same file as the current
        }
        else if (currentFileName == null || currentFileName.length() <= 0)
        {
            // There was no current file. Just switch to the new file
            switchCacheFile(fileName, true);
        }
        else
        {
            // Save the existing map, then change the cache file.
            resaveCurrent();

            // resaveCurrent must run first: switchCacheFile replaces cacheMap and currentFileName,
            // after which the old map could no longer be saved under its own name. Merge is false,
            // so the new file starts from its own registered map or a fresh one rather than the
            // old entries.
            switchCacheFile(fileName, false);
        }
    }


    /**
     * Both steps target currentFileName, so this has to run while the old file is still current.
     */
    private void resaveCurrent()
    {
        // Save the existing map to the existing cache name
        registerMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Makes fileName current. If a map is already registered for it, that map is reused, and when
     * merge is true it first takes in the entries of the outgoing map. Otherwise a fresh map, or
     * with merge the outgoing map itself, is registered and loaded. currentFileName is updated in
     * both cases, after the map is chosen.
     */
    private void switchCacheFile(String fileName, boolean merge)
    {
		// Look up an already registered map for this cache file
        AudioCacheMap savedMap = getMap(fileName);

        // Nothing is registered under this name, so the file's contents have to come from the
        // loader.
        if (savedMap == null)
        {
			// Create a new map for this cache file, unless merging keeps the outgoing map
            if (! merge || cacheMap == null)
            {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            }
            cacheMap.statusListener = mapStatusListener;

            // Registered before the loader starts, so getMap finds this map under the new name
            // while the load runs.
            registerMap(fileName, cacheMap);

			// Load the cache file
			startLoader(fileName);
	    }
		else
        {
			// Maps from the static registry may carry listeners of another service instance, or
			// none after onDestroy, so both are attached to this one again.
			savedMap.listener = cacheListener;
            savedMap.statusListener = mapStatusListener;

			if (merge)
            {
				// Merge the current map into the saved map
				if (cacheMap != null && savedMap != cacheMap)
                {
					// mergeFrom is skipped when the registered map already is cacheMap, so a map
					// is never merged into itself.
					savedMap.mergeFrom(cacheMap);
				}
	        }

            cacheMap = savedMap;
        }

        currentFileName = fileName;
	}

    private boolean hasUnsavedChanges()
    {
        // Example: a save starts at 1000, a status changes at 1200 and SAVED arrives at 1500;
        // lastSaveTime becomes 1000, 1200 > 1000, so this stays true and the next saveIfChanged
        // saves again. Both times start at 0, so nothing counts as changed until the first status
        // change or load result.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * False when the set is null, so callers may test any key, null included, before touching
     * pendingDownloads.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && 
                key != null &&
                pendingDownloads.contains(key));
    }


    /**
     * Built lazily on the "audio_cache" channel created in onCreate; setOnlyAlertOnce keeps the
     * frequent PROGRESS updates from alerting again, and setOngoing keeps the user from swiping
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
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
     * ArraySet ignores duplicates, so adding a key already present, as the DOWNLOADING handler
     * does, leaves the set unchanged.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * A plain request: no overwrite, no autoplay.
     */
    public final boolean download(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file exists (after marking it
     * READY and broadcasting ALREADY_IN_CACHE), or when a download was started; false for a null
     * or empty uri, a null map, or caching turned off.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A duplicate request returns before anything else, so its autoplay intent is not sent and
        // no second slot is taken.
        if (isPending(uri))
        {
            // Already in the queue
            return true;
        }

        if (cacheMap != null &&
            uri != null &&
            uri.length() > 0)
        {
            // An entry whose recorded file has disappeared falls through and is downloaded again;
            // overwrite skips this check entirely.
            if (! overwrite && cacheMap.contains(uri))
            {
                String to = cacheMap.getFilePath(uri);
                File file = new File(to);
                if (file.exists())
                {
                    // Already there
                    cacheMap.setStatus(uri, Status.READY);
                    broadcastAlreadyCached(uri, to);
                    if (autoplay && autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Ignore a cancelled autoplay intent
                        }
                    }
                    return true;
                }
            }

            // With caching off no foreground notification is started, so activeDownloads counts
            // only downloads actually handed to FileDownloader.
            if (CacheSettings.isEnabled())
            {
                // Go to the foreground before the download is queued
                final String notifyBody = "";
                final Notification notification = getNotificationBuilder()
                        .setContentText(notifyBody)
                        .build();
                // The slot is taken before the downloader starts, so the count is already raised
                // by the time that service reports back.
                startForegroundNotification(notification);

                cacheMap.setStatus(uri, Status.QUEUED);

                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // A path is allocated and recorded before the intent is built, so TO_PATH reads
                // back the path just stored.
                String filePath = cacheMap.allocatePath(uri);
                cacheMap.setFilePath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev872461.app997192.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.mivorio.dev872461.app997192.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request; FileDownloaderReceiver compares
                // it with currentFileName to tell whether the current file changed while the
                // download ran.
                intent.putExtra("com.mivorio.dev872461.app997192.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev872461.app997192.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached copy is checked above.
                intent.putExtra("com.mivorio.dev872461.app997192.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev872461.app997192.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                addPending(uri);

                return true;
            }
        }

        return false;
    }


    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the counters are not touched here but in the
     * CANCELLED branch of FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap == null)
        {
            return;
        }

        if (uri == null || uri.length() == 0)
        {
            return;
        }

        Status status = cacheMap.getStatus(uri);
        if (status == Status.QUEUED || status == Status.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev872461.app997192.FileDownloader.action.CANCEL", 
                                       null, 
                                       getApplicationContext(), 
                                       FileDownloader.class);
            intent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev872461.app997192.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev872461.app997192.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }


    // Deletes a file from the cache if it is cached.
    // It removes the file from the file system and marks
    // the cache map entry as not downloaded.
    public final boolean deleteCachedFile(final String uri)
    {
        // Becomes true whenever caching is on and the entry exists, even when no path is recorded
        // and nothing is deleted.
        boolean started = false;

        if (cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (CacheSettings.isEnabled())
                {
                    if (cacheMap.contains(uri))
                    {
                        started = true;

                        String path = cacheMap.getFilePath(uri);

                        if (path != null && path.length() > 0)
                        {
                            File file = new File(path);

                            String absPath = path;

                            if (file.exists())
                            {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current at that moment.
                                FileDeleter fDeleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cacheMap.setDownloaded(uri, false);
                                            cacheMap.setStatus(uri, Status.READY);

                                            broadcastDeleted(uri, path);
                                        } else {
                                            String error = getString(R.string.unable_to_delete_file, absPath);
                                            broadcastErrorWithMessage(uri, error);
                                        }
                                    }
                                });
                                // Call asynchronously
                                fDeleter.execute(path);
                            }
                            else
                            {
                                // A file that is already gone is reset at once, without a DELETED
                                // broadcast.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, Status.READY);
                            }

                        }
                    }
                }
            }
        }

        return started;
    }

    /**
     * This and the accessors below delegate to the current map and fall back to "",
     * CacheItem.empty() or false when cacheMap is null, as it is after onDestroy.
     */
    public final String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }

        return "";
    }


    public final CacheItem getItem(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    public final boolean hasEntry(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasEntry(uri);
        }

        return false;
    }

    public final boolean isCached(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(uri);
        }

        return false;
    }

    /**
     * The setters below do nothing when cacheMap is null.
     */
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setProgress(String uri, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setStatusWithProgress(String uri, int progress, Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatusWithProgress(uri, progress, status);
        }
    }

    public final String getFilePath(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(uri);
        }

        return "";
    }

    public final String getTempPath(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getTempPath(uri);
        }

        return "";
    }


    /**
     * Each broadcast helper sends one AudioCache intent with CATEGORY_DEFAULT through the local
     * manager, so receivers need that category in their filters.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String emptyName = "";
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILE", emptyName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item key as fileName, so FILE carries that key here, with the localized text
     * in ERROR_MESSAGE.
     */
    final void broadcastErrorWithMessage(String fileName, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev872461.app997192.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev872461.app997192.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles FileDownloader events. Each event is first matched to the cache file named at
     * enqueue time: results for the current file, or for keys the current map holds, update
     * cacheMap and the counters, and a finished download requested under another file is also
     * handed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isForCurrentFile = false;

            // The cache file that was current when the download was requested
            String cacheFileName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while "a" was current reports after setCurrentFile("b");
            // isForCurrentFile is false, and the result counts only if the map for "b" has the key
            // or, for CANCELLED and ERROR, the key is still pending here.
            if (cacheFileName != null && cacheFileName.equals(currentFileName))
            {
                isForCurrentFile = true;
            }


            if ("com.mivorio.dev872461.app997192.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Events for downloads known to neither the current file nor the current map
                    // are dropped without a broadcast.
                    if (! isForCurrentFile && ! cacheMap.hasEntry(fromUri))
                    {
                        // Neither for the current file nor in the
                        // current map. Just let it pass.
                        return;
                    }

                    String toPath = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                    // DOWNLOADING marks the key pending but takes no slot; only enqueueDownload
                    // increments activeDownloads.
                    addPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev872461.app997192.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev872461.app997192.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.hasEntry(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore a cancelled autoplay intent
                                }
                            }
                        }

                        // A download for the current file counts as pending even when its key is
                        // not in pendingDownloads; for another file it counts only when this
                        // service holds the key as pending.
                        boolean pending = false;

                        if (! isForCurrentFile)
                        {
                            // It's for some other file, but it was in
                            // the current cache.
                            if (isPending(fromUri))
                            {
                                // We initiated the download, so assume it
                                // is part of our pending list
                                pending = true;
                            }
                        }
                        else
                        {
                            pending = true;
                        }


                        // The key leaves the set whether or not it counts, so a later result for
                        // it is not counted again.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (pending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also took the result, so the file the
                    // download was requested for records it as well.
                    if (! isForCurrentFile)
                    {
                        // Mark the item as downloaded in the cache file
                        // it was requested for
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.TO_PATH");
                        if (cacheFileName != null && ! cacheFileName.isEmpty() &&
                            toPath != null && ! toPath.isEmpty())
                        {
                            Intent update = new Intent("com.mivorio.dev872461.app997192.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheUpdater.class);
                            // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                            // included, then sets the file, key and path the updater reads.
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.mivorio.dev872461.app997192.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            update.putExtra("com.mivorio.dev872461.app997192.extra.KEY", fromUri);
                            update.putExtra("com.mivorio.dev872461.app997192.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.hasEntry(fromUri))
                    {
                        // Missing byte counts default to 0.
                        long current = intent.getLongExtra("com.mivorio.dev872461.app997192.extra.PROGRESS_BYTES", 0);
                        long expected = intent.getLongExtra("com.mivorio.dev872461.app997192.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.TO_PATH");
                        String name;
                        if (toPath != null)
                        {
                            name = fileNameOf(toPath);
                        }
                        else
                        {
                            name = "";
                        }

                        // Uses the same notification id as startForeground, so the foreground
                        // notification itself shows the file name and a determinate bar; the byte
                        // counts are narrowed to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)expected, (int)current, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.hasEntry(fromUri))
                    {
                        cacheMap.setStatus(fromUri, Status.CANCELLED);

                        boolean pending = false;

                        if (! isForCurrentFile)
                        {
                            // It's for some other file, but it was in
                            // the current cache.
                            if (isPending(fromUri))
                            {
                                // We initiated the download, so assume it
                                // is part of our pending list
                                pending = true;
                            }
                        }
                        else
                        {
                            pending = true;
                        }


                        if (pending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else if (isPending(fromUri))
                    {
                        // The entry is unknown to the current map, but this service still holds a
                        // slot for it, so the slot is released without touching cacheMap.
                        releasePending(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev872461.app997192.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.hasEntry(fromUri))
                    {
                        cacheMap.setStatus(fromUri, Status.ERROR);

                        String errorMsg = intent.
                                getStringExtra("com.mivorio.dev872461.app997192.extra.ERROR_MESSAGE");

                        // The downloader's message, when present, is sent in the FILE extra;
                        // otherwise a plain ERROR goes out.
                        if (errorMsg != null && errorMsg.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev872461.app997192.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev872461.app997192.extra.FILE", errorMsg);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean pending = false;

                        if (! isForCurrentFile)
                        {
                            // It's for some other file, but it was in
                            // the current cache.
                            if (isPending(fromUri))
                            {
                                // We initiated the download, so assume it
                                // is part of our pending list
                                pending = true;
                            }
                        }
                        else
                        {
                            pending = true;
                        }


                        if (pending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else if (isPending(fromUri))
                    {
                        releasePending(fromUri);
                    }
                }
            }
        }
    }


    /**
     * Returns true only when fileName is not current and a map is registered under it; then that
     * map becomes cacheMap under currentFileName, the file is deleted, marked not found and
     * dropped from the registry. It returns false with nothing changed otherwise.
     */
    private boolean mergeAndDelete(String fileName)
    {
        // Merge the current map into the registered map of the given
        // file, make that map current and then delete the given file.

        if (fileName == null || fileName.length() == 0)
        {
            return false;
        }

        if (fileName.equals(currentFileName))
        {
            // The current file is not merged into itself
            return false;
        }

        AudioCacheMap map = getMap(fileName);
        if (map != null)
        {
            if (map != null)
            {
                // Connect the listeners
                map.listener = cacheListener;
                map.statusListener = mapStatusListener;
                
                if (map != cacheMap && cacheMap != null)
                {
                    map.mergeFrom(cacheMap);
                }

                cacheMap = map;

                // Registering under currentFileName means later saves of the current file write
                // the merged map, while the merged-from name is removed below.
                registerMap(currentFileName, cacheMap);
            }
        
            // Delete the given fileName
            {
                // getFileStreamPath resolves the name inside the app's private files directory and
                // rejects names containing a path separator.
                File file = getFileStreamPath(fileName);
                String absPath = file.getAbsolutePath();

                if (file.exists())
                {
                    // The result is ignored; the registry and the not-found mark are updated
                    // without waiting for the deletion.
                    FileDeleter fDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Nothing to do with the result
                        }
                    });
                    // Call asynchronously
                    fDeleter.execute(absPath);
                }
            }

            // Marked before the deletion finishes, so a following loadAndMerge for this name does
            // nothing.
            markNotFound(this, fileName);

            if (fileName != null && 
                fileName.length() > 0 &&
                cacheMaps != null)
            {
                cacheMaps.remove(fileName);
            }

            return true;
        }

        return false;
    }


    /**
     * Stores one flag per name in the private "AudioCacheService" preferences; for example "old"
     * is stored under "notfound_old". apply writes in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same flag; false for a null or empty name or a key never set.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean notfound = false;

        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                String key = "notfound_" + fileName;
                notfound = preferences.getBoolean(key, false);
            }
        }

        return notfound;
    }


    /**
     * fileName must not be null; the load starts only if the name is not marked not found and is
     * not the current file, and its outcome returns through AudioCacheLoaderReceiver with
     * MERGE_AND_DELETE set. loadingName is not set, so a running ordinary load does not block this
     * one.
     */
    public final void loadAndMerge(String fileName)
    {
        // Load the given cache from storage and merge it with this cache

        if (fileName.length() > 0)
        {
            if (! isMarkedNotFound(this, fileName))
            {
                if (! fileName.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev872461.app997192.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev872461.app997192.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

}
