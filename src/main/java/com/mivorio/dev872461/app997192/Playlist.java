package com.mivorio.dev872461.app997192;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the play order given by the shuffle and
 * repeat modes. Playlists are built from the resource arrays (Builder), expanded from .m3u/.pls
 * playlist files (PlaylistBuilder) and kept in a JSON file in the app's private files
 * (PlaylistStore).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the player picks the next track by itself at the end of a track.
     */
    public enum SelectionMode { AUTOMATIC }

    /**
     * AUTOMATIC is the player moving on by itself at the end of a track, MANUAL a user request.
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * The folder under assets/ that holds the asset tracks, or null for assets/ itself.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SelectionMode selectionMode = SelectionMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps the value within -1 to size() - 1.
     */
    private int currentIndex = -1;
    /**
     * Track indexes in shuffled play order, made by shuffle(). Only used in SHUFFLE mode.
     */
    private int[] shuffleOrder;

    /**
     * Null until init() or shuffle() first runs.
     */
    private static Random random;
    /**
     * The application context, taken from the first Context handed to this class. The expanding
     * PlaylistBuilder gets none, so it reads bundled playlist files through this one. A manager
     * only expands a playlist that was made with Builder(context) or createPlaylist(context), so
     * it is always set by then.
     */
    private static Context appContext;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Makes the random source that shuffle orders are drawn from, shared by all playlists. Called
     * before playlists are compared and handed between the screen and the player; a second call
     * keeps the source.
     */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the files array holds a playlist file (.m3u or .pls). A playlist file of any type
     * is expandable: an asset one is read from assets/, a remote one over HTTP.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        for (String file : context.getResources().getStringArray(filesRes)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        // The check ignores case, so "LIST.M3U" counts, and a null name counts as no playlist
        // file. A query after the name, as in "a.m3u?x=1", does not match.
        String lower = file == null ? "" : file.toLowerCase(Locale.US);
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    private static void remember(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext() returns null.
            appContext = application != null ? application : context;
        }
    }

    private static String at(String[] values, int index) {
        // A missing entry in a shorter or null array reads as "", e.g. three files with two titles
        // give the third track an empty title.
        return values != null && index < values.length ? values[index] : "";
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of a track is its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track.
     */
    public void setCurrentIndex(int index) {
        // The shuffle order is kept; only the current track changes.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex holds -1 when no track is set.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When a track appears twice, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals also matches two null uris; the first match is returned.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. With ONE_TRACK the player moving on by itself stays
     * on the track; after the last track ALL_TRACKS starts again and the other modes end
     * playback: -1 is returned and the current track is kept.
     */
    public int next(Trigger trigger) {
        // Only automatic moves repeat the track; a manual next under ONE_TRACK still moves on.
        // Without a current track, the normal step runs.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, the same way as a manual next.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Without a current track, forward starts at the first track in play order and backward at
     * the last.
     */
    private int step(int direction) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        // A missing order, or one whose length no longer matches the track count, is drawn again.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != count)) {
            // The new order puts the current track first, so stepping on from it plays the rest.
            shuffle();
        }
        int[] order = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : null;
        // The start lies just outside the range: +1 from -1 gives position 0, and -1 from count
        // gives count - 1.
        int position = direction > 0 ? -1 : count;
        if (isValidIndex(currentIndex)) {
            position = currentIndex;
            if (order != null) {
                // Finds the current track's place in the shuffle order. The order is a permutation
                // of 0 to count - 1, so the loop always stops.
                for (position = 0; order[position] != currentIndex; position++) {
                }
            }
        }
        position += direction;
        // With 5 tracks, position 5 or -1 is past an end. Under ALL_TRACKS they wrap to 0 and 4;
        // in other modes -1 is returned and currentIndex stays as it was.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding count first keeps a step to -1 from staying negative: (-1 + 5) % 5 = 4.
            position = (position + count) % count;
        }
        // In shuffle mode the position is mapped back to a track index.
        currentIndex = order == null ? position : order[position];
        return currentIndex;
    }

    /**
     * Draws a new shuffle order. The current track goes first, so the rest of the list plays
     * after it.
     */
    public void shuffle() {
        // Makes the random source if none exists yet, so shuffle works without an earlier init().
        init();
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each i swaps with a random j from 0 to i, which gives every order the same
        // chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        // Moves the current track to the front. With no current track (-1), nothing matches and
        // the order stays as drawn.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                swap(order, i, 0);
            }
        }
        shuffleOrder = order;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    public boolean sharesShuffleWith(Playlist other) {
        // A playlist that has never been shuffled shares its order with none.
        return other != null && shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * The same playlist, possibly in another instance: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks and the same current track, so nothing needs to be
     * carried over from one to the other.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Cheap checks come first, e.g. the same id with 10 tracks against 11 fails at once. Modes
        // and shuffle orders are not compared.
        if (!isSameAs(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared only by uri and position, so titles may differ.
            if (!TextUtils.equals(getItemKey(i), other.getItemKey(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the resource arrays, one track per file, without expanding playlist
     * files.
     */
    public static class Builder {
        public String name;
        public String id;
        public SelectionMode selectionMode = SelectionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            remember(context);
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the number of tracks; shorter title, description or type arrays
            // fill in "".
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.of(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The list is copied, so later addTracks calls don't change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.name = name;
            playlist.id = id;
            playlist.selectionMode = selectionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays on a worker thread, expanding each playlist file
     * (.m3u or .pls) into one stream track per entry. A bundled playlist file is read from
     * assets/, a remote one over HTTP. The title of an entry is its PLS TitleN line, else the
     * title of the playlist file's track.
     */
    public static class PlaylistBuilder {
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stops at the first playlist file that can't be read; build() then gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending() turns false even when this returns at once.
            started = true;
            running = true;
            try {
                // A cancel stops before the next file; the tracks added so far stay, but build()
                // then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.of(at(types, i)));
                    if (isPlaylistFile(track.uri)) {
                        expand(track);
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException e) {
                // The first unreadable file ends the loop, and later files are not read.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(AudioItem playlistFile) throws IOException {
            boolean pls = playlistFile.uri.toLowerCase(Locale.US).endsWith(".pls");
            // Entries by their PLS number (M3U: by line), in file order.
            Map<String, String> entries = new LinkedHashMap<>();
            Map<String, String> titles = new HashMap<>();
            for (String line : read(playlistFile)) {
                line = line.trim();
                int equals = line.indexOf('=');
                // Keys are lower-cased, so "File1" and "file1" name the same entry. A line without
                // '=', such as "[playlist]", gets the key "".
                String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                // For M3U this skips directive lines such as "#EXTINF", so every other line is one
                // entry.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (!pls) {
                    // M3U entries are numbered 0, 1, 2 in line order, so no line overwrites
                    // another.
                    entries.put(String.valueOf(entries.size()), line);
                } else if (key.startsWith("file")) {
                    // For PLS, "File3=url" gives entry "3". A repeated number keeps its first
                    // place but takes the last url.
                    entries.put(key.substring(4), line.substring(equals + 1).trim());
                } else if (key.startsWith("title")) {
                    // "Title3" goes with "File3" whatever the line order. Other PLS lines, such as
                    // "Length1" or "NumberOfEntries", are ignored.
                    titles.put(key.substring(5), line.substring(equals + 1).trim());
                }
            }
            // A file with no entries counts as unreadable, so build() gives null.
            if (entries.isEmpty()) {
                throw new IOException("No entries in " + playlistFile.uri);
            }
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // containsKey is used so that a blank "Title1=" still gives an empty title instead
                // of the playlist file's title.
                String title = titles.containsKey(entry.getKey()) ? titles.get(entry.getKey()) : playlistFile.title;
                // Every entry becomes a stream, whatever the type of the playlist file's own
                // track.
                items.add(new AudioItem(entry.getValue(), title, playlistFile.description, AudioItem.Source.STREAM));
            }
        }

        private List<String> read(AudioItem playlistFile) throws IOException {
            InputStream in;
            if (playlistFile.isAsset()) {
                if (appContext == null) {
                    throw new IOException("No context to read assets");
                }
                in = appContext.getAssets().open(playlistFile.uri);
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(playlistFile.uri).openConnection();
                // Published so that cancel() on another thread can disconnect it while the
                // response is read.
                connection = http;
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                int code = http.getResponseCode();
                // Only 200 is accepted here, a narrower rule than FileDownloader's any-2xx check.
                if (code != HttpURLConnection.HTTP_OK) {
                    http.disconnect();
                    connection = null;
                    throw new IOException("HTTP " + code + " for " + playlistFile.uri);
                }
                in = http.getInputStream();
            }
            List<String> lines = new ArrayList<>();
            try {
                // Read as UTF-8, whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // A cancel cuts the list short; build() returns null in that case anyway.
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    lines.add(line);
                }
            } finally {
                in.close();
                // Cleared so a later cancel() does not touch a finished connection.
                connection = null;
            }
            return lines;
        }

        /**
         * Null when cancelled or when a playlist file could not be read.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The modes are not copied, so the result is SEQUENTIAL, OFF and AUTOMATIC.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            return playlist;
        }

        /**
         * Can be called from another thread; a running download is cut off.
         */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because the worker may clear the field between the null
            // check and the call.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // False once addTracks has begun or cancel() has been called.
            return !started && !cancelled;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files: the time saved, the playlist
     * fields, its modes and its tracks. Setting action to CANCEL from another thread stops a load
     * before the playlist is read from the file, or a save before it is written.
     */
    public static class PlaylistStore {
        public enum StoreAction { NONE, LOAD, SAVE, CANCEL }

        /**
         * Volatile, so a CANCEL set on another thread is seen by the thread doing the load or
         * save.
         */
        public volatile StoreAction action = StoreAction.NONE;
        /**
         * When the playlist was saved (System.currentTimeMillis()).
         */
        public long timeMillis;
        private Playlist playlist;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable or malformed one IOException.
         * A cancelled load returns with nothing read.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store that is already cancelled returns without reading; playlist and timeMillis
            // stay as they were.
            if (!begin(StoreAction.LOAD)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // Checked after the read, so a cancel during it leaves playlist and timeMillis
                // unchanged.
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(text.toString());
                    playlist = fromJson(json);
                    timeMillis = json.getLong("time");
                }
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Malformed playlist file " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // end() resets action only if it is still LOAD, so a CANCEL set during the load
                // stays in place.
                end(StoreAction.LOAD);
            }
        }

        /**
         * A cancelled save writes nothing and throws InterruptedIOException.
         */
        public void save(Context context, String fileName) throws IOException {
            if (!begin(StoreAction.SAVE)) {
                // Unlike load(), a cancelled save throws, so a caller can't take it for a
                // completed save.
                throw new InterruptedIOException("Cancelled");
            }
            try {
                long now = System.currentTimeMillis();
                // The JSON is built in full before the file is opened, so a cancel or a JSON error
                // leaves the old file untouched.
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled");
                }
                // MODE_PRIVATE replaces the old file, which is emptied once it is opened.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Set only after all the bytes are written.
                timeMillis = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Playlist not saved to " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                end(StoreAction.SAVE);
            }
        }

        /**
         * The playlist read by load(), or null when none was read.
         */
        public Playlist createPlaylist(Context context) {
            remember(context);
            return playlist;
        }

        private boolean begin(StoreAction next) {
            // CANCEL stays until action is set back from outside; until then every load and save
            // is refused.
            if (action == StoreAction.CANCEL) {
                return false;
            }
            action = next;
            // Each operation starts with a clear failure flag.
            failed = false;
            return true;
        }

        private void end(StoreAction done) {
            if (action == done) {
                action = StoreAction.NONE;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return action == StoreAction.CANCEL;
        }

        public boolean isLoading() {
            return action == StoreAction.LOAD;
        }

        public boolean isSaving() {
            return action == StoreAction.SAVE;
        }

        private static JSONObject toJson(Playlist playlist, long time) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put drops a key whose value is null, so null fields are left out;
                // fromJson reads them back as null through optString(..., null).
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.source == null ? null : item.source.type())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            // Modes are stored by name(), which is the form valueOf expects in fromJson.
            return new JSONObject()
                    .put("time", time)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author)
                    .put("link", playlist.link)
                    .put("folder", playlist.folder)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("selectionMode", playlist.selectionMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A missing "uri" throws JSONException; a missing "type" reads as "" because
                // optString has no fallback here.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.of(track.optString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            // id may come back null, and such a playlist is never isSameAs another.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            // A missing mode throws JSONException; an unknown name throws
            // IllegalArgumentException. load() reports both as a malformed file.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.selectionMode = SelectionMode.valueOf(json.getString("selectionMode"));
            return playlist;
        }
    }
}
