/*
 * Checks how Playlist picks the next and previous track under each repeat mode and under shuffle,
 * that PlaylistStore writes a playlist to a private file and reads back the same tracks and modes,
 * and how PlaylistBuilder expands playlist files into one track per entry. The serve helper starts
 * a local HTTP server so the builder can fetch a remote playlist, and stopServer shuts it down
 * after each test.
 */
package com.mivorio.dev872461.app997192;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Uses the same array for files, titles and descriptions and passes no types, so a count of 3
     * gives tracks t0.mp3, t1.mp3 and t2.mp3 titled the same way.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, new String[0]).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /** Serves one playlist file with the given HTTP status; returns its url. */
    private String serve(String path, final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the url; each
        // call replaces the field, so only the last server is stopped.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length passed is the byte count of the body, so "not here" is sent as 8 bytes
            // with the given status.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void repeatOffEndsAfterTheLastTrack() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        // A new playlist's first next gives 0; with OFF, an automatic next past index 2 gives -1
        // and leaves the current index at 2, and previous from 0 also gives -1.
        assertEquals(0, playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
    }

    @Test
    public void repeatOneStaysOnlyWhenThePlayerMovesOn() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // With ONE_TRACK only an automatic next repeats index 1; a manual next moves to 2, and
        // previous from 2 returns to 1.
        assertEquals(1, playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS, next from the last index 2 wraps to 0, and previous from 0 wraps back
        // to 2.
        assertEquals(0, playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAfterTheCurrentOne() {
        Playlist playlist = tracks(10, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[10];
        // The current track 3 counts as already played; nine automatic nexts must reach the other
        // nine, so a set of size 10 shows none repeats.
        order[0] = 3;
        Set<Integer> played = new HashSet<>();
        played.add(3);
        for (int i = 1; i < 10; i++) {
            order[i] = playlist.next(Playlist.Trigger.AUTOMATIC);
            played.add(order[i]);
        }
        assertEquals(10, played.size());
        // With OFF the shuffled order ends like the plain one, and previous then walks it back
        // from order[8] down to order[0].
        assertEquals(-1, playlist.next(Playlist.Trigger.AUTOMATIC));
        for (int i = 8; i >= 0; i--) {
            assertEquals(order[i], playlist.previous());
        }
    }

    @Test
    public void savedFileRoundTripsTracksAndModes() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"a.mp3", "https://h/b.mp3", "http://h:8000/live"}, new String[]{"A", "B", "C"},
                new String[]{"dA", "dB", "dC"}, new String[]{"asset", "url", "stream"}).build();
        playlist.getItem(1).album = "Album";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Taken before saving so the stored time can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(context, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        Playlist loaded = store.createPlaylist(context);
        assertTrue(store.timeMillis >= before && store.timeMillis <= System.currentTimeMillis());
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("name", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
        }
        // The three types asset, url and stream come back as an asset, a shareable uri and a live
        // stream.
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).hasShareableUri());
        assertTrue(loaded.getItem(2).source.isLiveStream());
        assertEquals("Album", loaded.getItem(1).album);
    }

    @Test
    public void malformedFileFailsTheLoad() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            // The JSON is cut off after "tracks", so load must throw IOException and leave the
            // store marked as failed.
            out.write("{\"time\": 1, \"tracks\": ".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            store.load(context, "p.json");
            fail();
        } catch (IOException expected) {
            assertTrue(store.hasFailed());
        }
    }

    @Test
    public void bundledM3uExpandsToOneStreamPerEntry() {
        // The expanding builder reads assets through the context the Playlist classes were given.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio554185_track_types, R.array.Audio554185_track_files));
        // The m3u asset expands in place, giving 3 items from 2 entries; its streams take the
        // entry's title "Radio".
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"silence.wav", "streams.m3u"},
                new String[]{"Silence", "Radio"}, new String[]{"d1", "d2"}, new String[]{"asset", "asset"}).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://example.org:8000/one", playlist.getItem(1).uri);
        assertEquals("http://example.org:8000/two", playlist.getItem(2).uri);
        assertEquals("Radio", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).source.isLiveStream());
    }

    @Test
    public void remotePlsTakesItsTitles() throws IOException {
        String url = serve("/radio.pls", 200,
                "[playlist]\nFile1=http://h/one\nTitle1=One\nFile2=http://h/two\nNumberOfEntries=2\nVersion=2\n");
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{url},
                new String[]{"Radio"}, new String[]{"d"}, new String[]{"stream"}).build();
        assertEquals(2, playlist.size());
        assertEquals("http://h/one", playlist.getItem(0).uri);
        assertEquals("One", playlist.getItem(0).title);
        assertEquals("Radio", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).source.isLiveStream());
    }

    @Test
    public void unreadablePlaylistFileBuildsNothing() throws IOException {
        String url = serve("/gone.m3u", 404, "not here");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // A 404 on one playlist file makes build return null for the whole list, and the builder
        // is not marked cancelled, so a failed read stays apart from a cancel.
        assertNull(builder.addTracks(new String[]{"a.mp3", url}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "url"}).build());
        assertFalse(builder.isCancelled());
    }
}
