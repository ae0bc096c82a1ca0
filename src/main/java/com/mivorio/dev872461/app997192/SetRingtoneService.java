package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's TYPE_ values): copies its audio into the shared folder for that kind of
 * sound, adds the copy to the MediaStore as that kind and sets it as the default. Answers with a
 * RINGTONE_SET local broadcast with the RINGTONE_TYPE, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app997192.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Types 1 and 2 get their own folders; any other value, 4 or not, goes to the alarms
        // folder.
        String folder = type == RingtoneManager.TYPE_RINGTONE?Environment.DIRECTORY_RINGTONES:type == RingtoneManager.TYPE_NOTIFICATION?Environment.DIRECTORY_NOTIFICATIONS:Environment.DIRECTORY_ALARMS;
        ContentResolver resolver = this.getContentResolver();
        Uri sound = null;
        Intent result;
        try(InputStream in = this.openAudio(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            // The URI's last segment names the copy and drives the MIME guess. On the older path a
            // file of the same name in the folder is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension gives no type, audio/mpeg is assumed.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null?mimeType:"audio/mpeg");
            // For types 1, 2 and 4 exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the shared folder, to be filled.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // sound is assigned before the copy, so a failed copy lets the catch remove the
                // new MediaStore row.
                copy(in, resolver.openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                File file = new File(dir, name);
                dir.mkdirs();
                try {
                    copy(in, new FileOutputStream(file));
                } catch(IOException e) {
                    // No half-written copy is left behind.
                    file.delete();
                    throw e;
                }

                // Before Q the file is written first and then registered by its absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            // Throws when the app may not write system settings, and the catch then removes the
            // inserted sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch(Exception e) {
            // Whatever failed (no item, unreadable file, refused insert or setting) is one error,
            // and leaves no half-made sound in the MediaStore.
            Log.w("SetRingtoneService", "Unable to set sound type " + type, e);
            if(sound != null) {
                resolver.delete(sound, null, null);
            }

            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", this.getString(R.string.unable_to_set_sound));
        }

        // Exactly one broadcast per intent, either RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio: from the assets (under the playlist's folder when set) or downloaded. */
    private InputStream openAudio(AudioItem item, String assetFolder) throws IOException {
        if(item.isAsset()) {
            // For example, folder "pod" and uri "a.mp3" open "pod/a.mp3".
            return this.getAssets().open(assetFolder != null && assetFolder.length() > 0?assetFolder + "/" + item.uri:item.uri);
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // In milliseconds: 15 s to connect and 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int status = connection.getResponseCode();
        // Only 200 is accepted, so any other status, 206 included, is an error.
        if(status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }

        // Closing the stream releases the connection.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The output is closed even when a read or write fails. The input is closed by the
        // caller's try.
        try(OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
