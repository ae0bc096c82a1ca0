/*
 * Runs the screen's cache actions, chosen as context menu groups on row 1, against a local HTTP
 * server that counts requests, records the Accept header and can hold a download halfway. Each
 * test opens the screen, points row 1 at a path on the server, selects a group and lets the work
 * settle before checking the record, the cached file and the saved map. The slow path and the two
 * latches let a cancel arrive while a download is under way. Other tests write maps with
 * AudioCacheSaver and check how the cache loads, merges and saves them.
 */
package com.mivorio.dev872461.app997192;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache driven from the screen's context menu, on the playlist's remote track (row 1)
 * served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Twenty thousand bytes, filled once from a fixed seed, so a cached file can be compared byte
     * for byte with what was served.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Counts every request, so a second download of a cached file would show as a second hit.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down by the handler once the first half of a slow body is sent.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Awaited by the handler before it sends the second half of a slow body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private String url;
    private String accept;
    private Audio554185 screen;
    private AudioCacheService cache;

    static {
        new Random(7).nextBytes(BODY);
    }

    @Before
    public void setUp() throws IOException {
        Host.reset();
        // The registry of maps outlives a test
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio554185_cache.dat", null);
        // "*.html" is served as text/html, "missing" is not found, "slow" waits halfway for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                // Kept from the latest request, so a test sees the Accept header of its last
                // download.
                accept = exchange.getRequestHeaders().getFirst("Accept");
                if (path.endsWith("missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared up front, then the body goes out in two halves of
                // 10000 bytes.
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                out.write(BODY, 0, 10000);
                // Flushing sends the first half before a slow request blocks, so the client is
                // already reading when the cancel comes.
                out.flush();
                if (path.contains("slow")) {
                    started.countDown();
                    try {
                        // The wait is capped at 10 seconds so a test that never releases cannot
                        // hold the server for ever.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(BODY, 10000, BODY.length - 10000);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    @After
    public void tearDown() {
        // Releasing first lets any handler still waiting finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void open(String track) {
        screen = Host.open().get();
        cache = Host.service(AudioCacheService.class);
        url = base + track;
        // The screen's playlist field is read by reflection so row 1 can be pointed at the local
        // server.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        playlist.getItem(1).uri = url;
    }

    private void choose(int group) {
        // The item id 1 selects row 1; the group id selects the action.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void select(int group) {
        choose(group);
        // Choosing starts the work; settling lets it finish before the test checks the result.
        Host.settle();
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndSavesTheMap() throws IOException {
        open("sample.mp3");
        // Group 12 downloads the row's file.
        select(12);
        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(cache.getFilePath(url));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The downloader asked for audio only.
        assertEquals("audio/*", accept);
        // Loading the saved map shows the downloaded mark was written to audio_cache.dat.
        assertTrue(AudioCacheLoader.load(screen, "audio_cache.dat").getItem(url).downloaded);
    }

    /** What the player is handed to play, from here on. */
    private static List<DataSource> played() {
        final List<DataSource> played = new ArrayList<DataSource>();
        // Replaces the provider set elsewhere, giving each source a 60 second length while
        // recording it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        return played;
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        List<DataSource> played = played();
        open("sample.mp3");
        // Group 11 downloads the file and then plays it.
        select(11);
        AudioService player = Host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        // The player was handed only the cached file's path, never the remote url.
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getFilePath(url))), played);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        open("slow.mp3");
        choose(12);
        // The downloader's worker thread, as Android runs it, so the cancel arrives mid-download
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final FileDownloader downloader = Host.service(FileDownloader.class);
        Thread worker = new Thread() {
            @Override
            public void run() {
                downloader.onHandleIntent(download);
            }
        };
        worker.start();
        // Waits until the first half has gone out, so the download is known to be running.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Group 13 cancels while the server holds the rest of the body.
        select(13);
        // The server may finish now; the worker then ends its loop and returns.
        release.countDown();
        worker.join(10000);
        Host.settle();
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertFalse(item.downloaded);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the finished file nor the partial temp file is left behind.
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        open("sample.mp3");
        select(12);
        File file = new File(cache.getFilePath(url));
        // Group 19 deletes the downloaded file; the record stays, READY and no longer downloaded.
        select(19);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void restartFromTheBeginningResetsTheSavedProgress() {
        open("sample.mp3");
        cache.setProgress(url, 30000);
        // Group 18 restarts from the beginning, which sets the saved progress back to 0.
        select(18);
        assertEquals(0, cache.getItem(url).progress);
    }

    @Test
    public void anAlreadyCachedFileIsNotDownloadedAgain() {
        open("sample.mp3");
        select(12);
        select(12);
        // The second download makes no request; the record reports READY while keeping its
        // downloaded mark.
        assertEquals(1, hits.get());
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertTrue(cache.getItem(url).downloaded);
    }

    @Test
    public void downloadAndPlayOfAnAlreadyCachedFilePlaysIt() {
        List<DataSource> played = played();
        open("sample.mp3");
        select(12);
        select(11);
        assertEquals(1, hits.get());
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getFilePath(url))), played);
        // The cache leaves the foreground once it hands the cached file to the player.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRecordWhoseFileIsGoneLosesItsDownloadedMarkOnceLoaded() throws IOException {
        String uri = "https://example.org/audio/sample.mp3";
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setStatus(uri, CacheItem.Status.DOWNLOADED);
        saved.setDownloaded(uri, true);
        // The record names a file that was never written to the cache directory.
        saved.setFilePath(uri, "sample.mp3");
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "audio_cache.dat", saved);
        open("sample.mp3");
        // Loading the saved map clears the downloaded mark of a record whose file is absent.
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        open("sample.mp3");
        select(12);
        // Progress 30000 is the value the first save writes.
        cache.setProgress(url, 30000);
        cache.onStartCommand(new Intent("com.mivorio.dev872461.app997192.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver is run by hand on the intent the cache started, so its result arrives only
        // when the test settles.
        Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Thread.sleep(5);
        // Before the saver's result arrives
        cache.setProgress(url, 45000);
        Host.settle();
        // The second save asks to write only if something changed; the change made during the
        // first save must count as one.
        cache.onStartCommand(new Intent("com.mivorio.dev872461.app997192.AudioCache.action.SAVE_CACHE")
                .putExtra("com.mivorio.dev872461.app997192.extra.ONLY_IF_CHANGED", true), 0, 2);
        Host.settle();
        // The file holds 45000, the value changed while the first save ran.
        assertEquals(45000, AudioCacheLoader.load(screen, "audio_cache.dat").getItem(url).progress);
    }

    @Test
    public void aFailedDownloadForACacheFileNoLongerCurrentLeavesTheForeground() {
        // The server answers 404 for this path, so the download fails.
        open("missing");
        choose(12);
        // The cache switches to another file before the failure is delivered.
        cache.setCurrentFile("other_cache.dat");
        Host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedMimeTypeOrAnHttpErrorGivesError() {
        open("page.html");
        for (String uri : new String[] {url, base + "missing"}) {
            // page.html is sent as text/html, which the download refuses; missing gets a 404.
            cache.download(uri);
            Host.settle();
            assertEquals(uri, CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        // The cache directory stays empty, so no temp file is left either.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void savedMapsLoadBackAndMerge() throws IOException {
        // This map goes to the current file name, the other to the screen's own name, so opening
        // the screen has both to load.
        AudioCacheMap current = new AudioCacheMap(4, null);
        current.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setStatusWithProgress("b", 5000, CacheItem.Status.STOPPED);
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "audio_cache.dat", current);
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "Audio554185_cache.dat", old);
        open("sample.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("a").status);
        // The record from the second file is merged in, with its progress kept.
        assertEquals(5000, cache.getItem("b").progress);
        // The merged file is deleted
        assertFalse(screen.getFileStreamPath("Audio554185_cache.dat").exists());
    }

    @Test
    public void loadAndMergeSkipsAFileMarkedNotFound() throws IOException {
        // Opening the screen looks for Audio554185_cache.dat, which doesn't exist yet.
        open("sample.mp3");
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setStatus("b", CacheItem.Status.STOPPED);
        // The file is saved only after the screen has looked for it.
        AudioCacheSaver.save(screen, "Audio554185_cache.dat", old);
        cache.loadAndMerge("Audio554185_cache.dat");
        Host.settle();
        // The merge of a name already marked not found is skipped, so the new record never enters
        // the cache.
        assertFalse(cache.isCached("b"));
    }
}
