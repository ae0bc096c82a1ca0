package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's private files, and broadcasts SAVED, CANCELLED (no map registered) or ERROR. It is started
 * as a foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app997192.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Held in the foreground so the system keeps the process alive while the file is written.
        startForeground(R.id.audio_cache_save_notification,
                        foregroundNotification(this, R.string.audio_cache_saving));
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The map is read live while the service may keep changing it; records changed during the
        // write may or may not be in the file.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // true also removes the notification.
        stopForeground(true);

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras are echoed back, FILENAME among them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The file is replaced whole, so a failed write leaves the previous save in place.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            map.write(out);
            // finishWrite syncs, closes and replaces the old file; failWrite deletes the new file
            // and keeps the old one.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    // In the channel AudioCacheService creates for its download notification
    static Notification foregroundNotification(Context context, int titleRes) {
        // On Android 8 and later the notification shows only if the "audio_cache" channel already
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleRes))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
