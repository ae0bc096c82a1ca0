/*
 * Drives the screen's playlist manager through its intents and through opening the screen, and
 * checks the statuses, broadcasts and saved file that follow. Tests write a playlist file aged as
 * they need, so opening the screen either loads it or expands the bundled track arrays again and
 * saves the result. The handle helper runs an intent straight on the manager's worker method and
 * reads back the status it stored, so no thread or broadcast is needed to see the outcome. Cancel
 * tests send CANCEL through onStartCommand before the matching LOAD or EXPAND runs.
 */
package com.mivorio.dev872461.app997192;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio554185_PlaylistManagerTest {
    /**
     * Action and broadcast names all start with this prefix; the receiver strips it again to
     * record short names.
     */
    private static final String PREFIX = "com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.";
    /**
     * Keys of the extras the manager reads and broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app997192.PlaylistManager.extra.";
    private static final String FILE = "Audio554185_playlist.json";
    private Context context;
    private ActivityController<Audio554185> screen;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // The loaded playlist is held in static state, so it is cleared before each test, along
        // with a fresh Host.
        Host.reset();
        Audio554185_PlaylistManager.setLoadedPlaylist(null);
        context = RuntimeEnvironment.getApplication();
    }

    /** LocalBroadcastManager outlives a test: what a test registers must go. */
    @After
    public void tearDown() {
        // Only tests that opened the screen have a controller to take down.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    private Audio554185 open() {
        screen = Host.open();
        return screen.get();
    }

    private PlaylistStatus handle(Intent intent) {
        // onHandleIntent runs on the calling thread here, so the status is stored by the time
        // readStatus reads it.
        Host.service(Audio554185_PlaylistManager.class).onHandleIntent(intent);
        return Audio554185_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static Intent expandIntent() {
        // Points the manager at the four bundled arrays of track files, titles, descriptions and
        // types.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554185_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554185_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554185_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554185_track_types);
    }

    /** The uris of the tracks the screen's list shows. */
    private static List<String> shown(Audio554185 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each adapter item is cast to AudioItem to read its uri.
            uris.add(((AudioItem) adapter.getItem(i)).uri);
        }
        return uris;
    }

    private void writeSavedPlaylist(long ageMillis) throws IOException {
        // The time field is now minus ageMillis, so a test chooses how old the saved playlist
        // looks; its single track lets a load be told apart from an expansion.
        String json = "{\"time\":" + (System.currentTimeMillis() - ageMillis) + ",\"id\":\"" + Audio554185.class.getName()
                + "\",\"name\":\"Saved\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"selectionMode\":\"AUTOMATIC\","
                + "\"tracks\":[{\"uri\":\"saved.mp3\",\"title\":\"Saved\",\"type\":\"asset\"}]}";
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static final List<String> EXPANDED = Arrays.asList("silence.wav", "https://example.org/audio/sample.mp3",
            "http://example.org:8000/live", "http://example.org:8000/one", "http://example.org:8000/two");

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws IOException {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 to the prefix length also drops "broadcast.", leaving names such as
                // "PLAYLIST_EXPANDED", with the status extra appended when one is sent.
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Audio554185 screen = open();

        // With no file yet the first start reports the playlist not found, then expands the arrays
        // and saves them, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, shown(screen));
        // Reading the file back proves the five expanded tracks were written, not only shown.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        assertEquals(5, store.createPlaylist(context).size());
    }

    @Test
    public void freshSavedPlaylistIsLoaded() throws IOException {
        // An hour-old file is loaded as is: the list shows its one saved track.
        writeSavedPlaylist(60 * 60 * 1000L);
        assertEquals(Arrays.asList("saved.mp3"), shown(open()));
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgain() throws IOException {
        // A two-day-old file is not loaded; the arrays are expanded instead.
        writeSavedPlaylist(2 * 24 * 60 * 60 * 1000L);
        assertEquals(EXPANDED, shown(open()));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        // The stored time lies within the last minute, so the expanded playlist was saved again
        // over the stale one.
        assertTrue(System.currentTimeMillis() - store.timeMillis < 60 * 1000L);
    }

    @Test
    public void loadWithoutFileNameIsAnError() {
        // A LOAD with no FILENAME extra ends in ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(new Intent(PREFIX + "action.LOAD")));
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        // setUp cleared the loaded playlist, so EXPAND has nothing to expand.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent()));
    }

    @Test
    public void anExpandedPlaylistIsHandedToThePlayer() throws IOException {
        writeSavedPlaylist(0);
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        AudioService player = Host.service(AudioService.class);
        // The player is given the very playlist the LOAD produced before EXPAND runs.
        player.setPlaylist(Audio554185_PlaylistManager.getLoadedPlaylist());
        handle(expandIntent());
        // Work queued on the main looper runs here, before the player's track count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EXPANDED.size(), player.getPlaylist().size());
    }

    @Test
    public void cancelBeforeAnExpandIsReportedAsCancelled() {
        Audio554194_PlaylistManager manager = Host.service(Audio554194_PlaylistManager.class);
        Audio554194_PlaylistManager.setCurrentPlaylist(new Playlist(new ArrayList<AudioItem>()));
        // CANCEL goes through onStartCommand, the path that runs before queued work; the EXPAND
        // handled after it then reports CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(Audio554194_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(Audio554194_PlaylistManager.getPrefix() + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio554194_PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelLeavesASavedPlaylistUnloaded() throws IOException {
        writeSavedPlaylist(0);
        Host.service(Audio554185_PlaylistManager.class).onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // With CANCEL first, the LOAD of a fresh saved file stops and leaves no playlist loaded.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)));
        assertNull(Audio554185_PlaylistManager.getLoadedPlaylist());
    }
}
