/*
 * Downloads files for the audio cache on the IntentService's single worker thread and reports each
 * step as a local broadcast. A request Intent carries the source uri, target path and options as
 * extras. onHandleIntent checks the request, streams the body into a temporary file while sending
 * throttled PROGRESS broadcasts, then renames that file to the target. Cancel times go into a
 * static map from both the main thread and the worker, and the worker checks that map before it
 * starts and between reads.
 */
package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * when complete. Every broadcast carries the extras of its request. A CANCEL for a uri stops its
 * running download and skips its queued ones: those requested no later than the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app997192.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    // uri -> TIMESTAMP of its latest cancel
    private static final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * The name labels the IntentService's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives. onHandleIntent runs later on the worker, one
     * intent at a time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once: queued behind the download it stops, it would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            noteCancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel was already noted in onStartCommand; noting it again stores the same time
            // when TIMESTAMP is set.
            noteCancel(intent);
            return;
        }

        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // Missing or empty extras fail at once; a null uri appears as "null" in the message.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(intent, getString(R.string.download_failed, String.valueOf(from)));
            return;
        }
        // Checked before any network work, so a request cancelled while still queued ends without
        // a connection.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(to);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // Already downloaded: not fetched again
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");
        File temp = new File(AudioCacheMap.tempPathOf(to));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any non-2xx code fails: 200 and 206 pass, while 304 gives 3 and 404 gives 4, so both
            // are refused.
            if (code / 100 != 2) {
                broadcastError(intent, getString(R.string.download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_refused_type, mimeType));
                return;
            }

            // 0 when the server doesn't tell the length
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since now minus 0 is far past
            // 250.
            long lastReport = 0;
            // Creates the target's directory if it is missing.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect within
                    // one chunk; the chunk just read is not written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most a few progress reports a second
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop may have ended by a cancel; the partial temporary
            // file is then removed.
            if (isCancelled(intent)) {
                temp.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final report with the full count, since the last chunks may have fallen inside the
            // 250 ms gap. With an unknown length, total is still 0.
            broadcastProgress(intent, done, total);
            // Removes an old target, which is present when OVERWRITE was set, before the rename.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + to);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Without a TIMESTAMP the cancel takes the current time, so it cancels every request for that
     * uri sent so far. A cancel with no uri is ignored.
     */
    private static void noteCancel(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (uri != null) {
            cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
    }

    // A request is cancelled by a cancel of its uri sent at or after the request.
    private static boolean isCancelled(Intent request) {
        // Example: a cancel at 1000 cancels requests stamped 900 or 1000 but not 1100. A request
        // without a TIMESTAMP counts as 0, so any cancel of its uri cancels it.
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = result(request, "PROGRESS");
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result(request, "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }

    /**
     * The action is BROADCAST plus the result name, for example BROADCAST + "PROGRESS". Every
     * extra of the request is copied in, so receivers can match a broadcast to its request by
     * FROM_URI or TIMESTAMP.
     */
    private static Intent result(Intent request, String result) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }
}
