package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED (no name) or
 * ERROR. Each broadcast passes back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app997192.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Runs on the IntentService worker thread, one request at a time, so reading the file never
     * blocks the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = load(this, fileName);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheService.registerMap(fileName, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                // An unreadable or malformed file (AudioCacheMap.read throws) is reported as
                // ERROR, and no map is registered.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so the receiver can match the reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // null if the file doesn't exist
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        FileInputStream in;
        // AtomicFile.openRead rolls back to the last good data if an earlier write was left
        // unfinished.
        try {
            in = new AtomicFile(context.getFileStreamPath(fileName)).openRead();
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
