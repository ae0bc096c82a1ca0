package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * On SET_DOWNLOADED, marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the saved file, else a new map) and saves that file. It broadcasts SAVED,
 * CANCELLED (no file, key or path given) or ERROR, with the extras of the request, AUTOPLAY and
 * AUTOPLAY_INTENT among them. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app997192.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shares the saving text but uses its own notification id, so it does not clash with
        // AudioCacheSaver's.
        startForeground(R.id.audio_cache_update_notification,
                        AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_saving));
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "CANCELLED";
        // Any other action, or a missing value, ends as CANCELLED without touching a file.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()) &&
            !isEmpty(fileName) && !isEmpty(key) && !isEmpty(path)) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    // A registered map wins over the file, so changes held in memory are not lost.
                    map = AudioCacheLoader.load(this, fileName);
                }
                if (map == null) {
                    // With no file yet, a new map is started, holding only this record.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Registered, so a later switch to this file finds the update
                AudioCacheService.registerMap(fileName, map);
                // PATH is reduced to its file name, so it must lie in the cache directory.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
