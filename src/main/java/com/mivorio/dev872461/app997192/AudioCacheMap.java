package com.mivorio.dev872461.app997192;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file: track uri -> CacheItem. The downloaded files of every map live
 * in one directory, set by init. The map is concurrent because the saver reads it on its own
 * thread while the service keeps changing it.
 */
public class AudioCacheMap {

    public interface CacheListener {
        // Reports a file the map deleted itself (see mergeFrom)
        void onDeleteResult(String key, String fileName, boolean deleted);
    }

    // Stands for "no cache loaded"; never changed
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Empty until init runs, so init must run before any path is built.
     */
    private static String directory = "";

    CacheListener listener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items;

    /**
     * capacity is only the initial size. listener may be null; deletions are then not reported.
     */
    AudioCacheMap(int capacity, CacheListener listener) {
        this.items = new ConcurrentHashMap<String, CacheItem>(capacity);
        this.listener = listener;
    }

    // Sets the directory of the cached files, under the app's private files
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    // Whether the map has a record for uri, whatever its state
    public boolean contains(String uri) {
        // The null check is needed because ConcurrentHashMap throws on a null key.
        return uri != null && items.containsKey(uri);
    }

    // Whether the record for uri has a file allocated in the cache directory
    public boolean hasEntry(String uri) {
        return contains(uri) && items.get(uri).fileName.length() > 0;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never returns null. A missing record gives CacheItem.empty(), which is not added to the
        // map, so changes must go through record().
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Creates the record if it is missing; statusListener hears only real changes.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = record(uri);
        if (item.status != status) {
            item.status = status;
            changed(uri, item);
        }
    }

    public void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        CacheItem item = record(uri);
        if (item.status != status || item.progress != progress) {
            item.status = status;
            item.progress = progress;
            changed(uri, item);
        }
    }

    // The progress counts as a change too, so a reset play position gets saved.
    public void setProgress(String uri, int progress) {
        CacheItem item = record(uri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        record(uri).downloaded = downloaded;
    }

    // The full path of the record's file, or "" if it has none
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    // Only the name is kept: paths come from allocatePath, inside the cache directory.
    public void setFilePath(String uri, String path) {
        // For "cache/song.mp3" the stored name is "song.mp3"; getFilePath rebuilds the full path
        // from directory.
        record(uri).fileName = new File(path).getName();
    }

    // Where the file is written while it downloads
    public String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? tempPathOf(path) : "";
    }

    static String tempPathOf(String path) {
        return path + ".part";
    }

    /**
     * A path in the cache directory that no file and no other record uses, named after the last
     * segment of uri ("a/b/song.mp3" gives song.mp3, then song-1.mp3, ...). The record's own name
     * is reused when its file is gone, so a retried download doesn't leave a stray file.
     */
    public String allocatePath(String uri) {
        // For "a/b/song 1.mp3?x=1" the query is cut, the last segment kept and the space replaced,
        // giving "song_1.mp3".
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty or dot-leading name such as ".mp3" becomes "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // The name is split at the last dot: "song.tar.gz" gives base "song.tar" and extension
        // ".gz", so the second try is "song.tar-1.gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String own = getItem(uri).fileName;
        // The loop ends only when a free name is found. A name is free when neither it nor its
        // .part file exists and no other record claims it.
        for (int n = 0; ; n++) {
            String candidate = n == 0 ? name : base + "-" + n + extension;
            File file = new File(directory, candidate);
            if (!file.exists() && !new File(tempPathOf(file.getPath())).exists() &&
                (candidate.equals(own) || !isUsed(candidate))) {
                return file.getPath();
            }
        }
    }

    private boolean isUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the records of a newer map. Its status and progress win unless it has no status;
     * its file wins when it has one. A downloaded file of this map that is replaced by another
     * file is deleted, and the result goes to listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Records missing here are added through copy(); records only in this map are left as they
        // are.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine == null) {
                items.put(key, theirs.copy());
                continue;
            }
            if (theirs.status != CacheItem.Status.NONE) {
                mine.status = theirs.status;
                mine.progress = theirs.progress;
            }
            if (theirs.fileName.length() > 0) {
                // A file that is not yet downloaded, or that keeps the same name, is not deleted.
                if (mine.downloaded && !mine.fileName.equals(theirs.fileName)) {
                    // getFilePath is read before fileName is replaced, so the old file is the one
                    // deleted.
                    deleteFile(key, getFilePath(key));
                }
                mine.fileName = theirs.fileName;
                mine.downloaded = theirs.downloaded;
            }
        }
    }

    /**
     * The result arrives through the callback, not as a return value. listener is read when the
     * result arrives, not when the delete starts.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (listener != null) {
                    listener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * uri must not be null, because ConcurrentHashMap rejects null keys.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.status);
        }
    }

    /**
     * One line per record: status, downloaded, progress, file name and uri, separated by tabs.
     * The uri comes last, so it is the only field that may hold anything but a line break.
     */
    void write(OutputStream out) throws IOException {
        // Not closed here: the caller owns out (AtomicFile.finishWrite closes it).
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(item.status.name() + "\t" + item.downloaded + "\t" + item.progress + "\t" +
                         item.fileName + "\t" + entry.getKey() + "\n");
        }
        // Flushed because the writer buffers and is never closed; without this the last records
        // could be lost.
        writer.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        // A map read from a file has no listener; the caller sets one if it needs delete reports.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 5 keeps any tab in the uri inside the last field.
            String[] fields = line.split("\t", 5);
            // With a limit, trailing empty fields are kept, so an empty file name still gives 5
            // fields.
            if (fields.length < 5) {
                throw new IOException("Bad cache record: " + line);
            }
            CacheItem item = CacheItem.empty();
            try {
                item.status = CacheItem.Status.valueOf(fields[0]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache record: " + line, e);
            }
            // parseBoolean never throws; anything but "true" in any case reads as false.
            item.downloaded = Boolean.parseBoolean(fields[1]);
            item.fileName = fields[3];
            map.items.put(fields[4], item);
        }
        return map;
    }
}
