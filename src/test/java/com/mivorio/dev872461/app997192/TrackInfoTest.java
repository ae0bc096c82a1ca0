/*
 * Checks the track info dialog for each kind of row: a bundled file, a remote file and a live
 * stream. Tags come from metadata registered on Robolectric's MediaMetadataRetriever shadow, keyed
 * by source. The stream's status comes from a local HttpServer that serves /7.html. shown() reads
 * whichever rows of the latest dialog are visible. The remaining tests cover cancelling the
 * progress dialog and the dialog after the screen is recreated.
 */
package com.mivorio.dev872461.app997192;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The track info dialog, asked for from a row's context menu ("Track info", group 6). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio554185> controller;
    /**
     * Created only by the stream test; close stops it when present so the port is released.
     */
    private HttpServer server;

    @Before
    public void open() {
        controller = Host.open();
    }

    @After
    public void close() {
        Host.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** The app's tracks: 0 the bundled "Silence", 1 the remote "Sample", 2 the stream "Live radio". */
    private void askTrackInfo(int track) {
        // Does not settle, so a caller can still reach the progress dialog before the task
        // finishes.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    private void tag(String source, String artist, String album, String year) {
        // Metadata is keyed by the data source string, so the key must match what the screen
        // passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private void setStreamUri(String uri) {
        // Replaces row 2's URI so the stream test talks to the local server instead of a real
        // station.
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(2).uri = uri;
    }

    /** The rows the showing info dialog shows, joined by " | ". */
    private String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        // Rows are read in this fixed order and hidden rows are skipped, so an untagged file
        // yields just "title | description".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView row = (TextView) dialog.findViewById(id);
            if (row.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? " | " : "").append(row.getText());
            }
        }
        return text.toString();
    }

    @Test
    public void bundledFileShowsItsTags() {
        // Robolectric names a file descriptor by this transform; the screen opens silence.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "silence.wav");
        tag("silence.wav", "Nobody", "Quiet", "2001");
        askTrackInfo(0);
        Host.settle();
        assertEquals("Silence | Nobody | Quiet | 2001 | A short bundled track.", shown());
    }

    @Test
    public void bundledFileWithoutTagsShowsTitleAndDescription() {
        askTrackInfo(0);
        Host.settle();
        assertEquals("Silence | A short bundled track.", shown());
    }

    @Test
    public void remoteFileShowsItsTags() {
        tag("https://example.org/audio/sample.mp3", "Someone", "Samples", "1999");
        askTrackInfo(1);
        Host.settle();
        assertEquals("Sample | Someone | Samples | 1999 | A track downloaded from the web.", shown());
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // A one-element array lets the handler lambda see the later change to the page text.
        String[] status = {"12,1,40,100,9,128,Artist - Song"};
        // Port 0 lets the system choose a free port, which is read back when building the stream
        // URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = ("<html><body>" + status[0] + "</body></html>").getBytes("UTF-8");
            // The declared length matches the body, so the response is sent with a fixed size.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The stream URI has path /live, but the handler serves /7.html on the same host and port.
        setStreamUri("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        askTrackInfo(2);
        Host.settle();
        // With status 1, the stream counts as online; the numbers come from the page's fields,
        // e.g. 12 listeners with 9 unique and a bitrate of 128.
        assertEquals("Live radio\n\nArtist - Song | The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s | A live stream.", shown());

        // A stream that answered is asked again, so a changed page gives its new song. Robolectric
        // prepares a managed dialog only when it creates it, so the screen's fields are read.
        status[0] = "0,0,250,500,3,64,Jazz Hour, Part 2 (live)";
        askTrackInfo(2);
        Host.settle();
        assertEquals("Live radio\n\nJazz Hour, Part 2 (live)", controller.get().trackInfoTitle);
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerShowsTitleAndDescription() throws Exception {
        // The port is bound and then closed at once, so nothing is listening there when the screen
        // connects.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        setStreamUri("http://127.0.0.1:" + gone.getLocalPort() + "/live");
        askTrackInfo(2);
        Host.settle();
        // With no answer, the stream row falls back to title and description only.
        assertEquals("Live radio | A live stream.", shown());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        askTrackInfo(0);
        // The task is captured before the cancel so its state can be checked after the dialog is
        // dismissed.
        TrackInfoTask task = controller.get().trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        assertTrue(task.isCancelled());
        // The progress dialog is gone and no info dialog took its place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void infoDialogShowsAgainAfterTheScreenIsRecreated() {
        askTrackInfo(0);
        Host.settle();
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreation replaces the activity instance the controller returns.
        controller.recreate();
        Host.settle();
        // Android restores the managed dialog itself; Robolectric's showDialog keeps no such record.
        controller.get().showDialog(2);
        // A fresh dialog instance must be built, and it still carries the bundled track's title
        // and description.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals("Silence | A short bundled track.", shown());
    }
}
