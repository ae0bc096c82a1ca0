/*
 * Opens the screen through Host, presses its buttons, menu items and row context items, and checks
 * the player's state and position and the screen's labels after each step settles. The helpers
 * advance the main looper's clock so tracks play on, bind rows fresh from the adapter, and build a
 * row's context menu to list or pick its items by group. Setting errorAt before a test makes each
 * track report a media player error at that offset. Two tests work on AudioService directly: one
 * with playlists it builds to follow the repeat modes, and one with a PLAY for a playlist the
 * player does not hold.
 */
package com.mivorio.dev872461.app997192;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen's jobs, driven through the real screen and player, and the player's rules.
 * Every track plays from ShadowMediaPlayer: 65 s long (1:05), ready at once. The screen's rows:
 * 0 Silence (asset), 1 Sample (url), 2 Live radio (stream), 3 and 4 the streams of streams.m3u.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * 65000 ms, which the time labels show as "1:05".
     */
    private static final int LENGTH = 65000;
    private static final String EXTRA = "com.mivorio.dev872461.app997192.extra.";
    /**
     * -1 means no error; a value is the offset in ms at which each track fails.
     */
    private int errorAt = -1;
    private ActivityController<Audio554185> controller;
    private Audio554185 screen;

    @Before
    public void setUp() {
        Host.reset();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
                if (errorAt >= 0) {
                    // Error what 1, extra 0, raised errorAt ms into the track.
                    info.scheduleErrorAtOffset(errorAt, 1, 0);
                }
                return info;
            }
        });
    }

    @Test
    public void opensWithTheTrackRowsAndNoTrack() {
        open();
        // Five rows, from the bundled arrays.
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Silence", text(bound(0), R.id.row_title));
        assertEquals("A short bundled track.", text(bound(0), R.id.row_description));
        assertEquals("Live radio", text(bound(2), R.id.row_title));
        // Before anything plays the title label reads "No track" and the play button shows in
        // place of pause.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        play(1);
        assertEquals(AudioService.State.Playing, player().getState());
        // Row 1 is a url track, so the player streams it.
        assertTrue(player().isStreaming());
        assertEquals("Sample", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the track length in ms.
        assertEquals(LENGTH, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the current row's title is bold.
        assertTrue(bold(bound(1)));
        assertFalse(bold(bound(0)));
    }

    @Test
    public void pausesAndPlaysOnFromThePausedPosition() {
        open();
        play(0);
        idle(3000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(R.id.play));
        int pausedAt = player().getPosition();
        idle(3000);
        // The position stays put while paused, even as three more seconds pass.
        assertEquals(pausedAt, player().getPosition());
        // Leaving the screen stops the blinking of the paused time.
        controller.pause().stop();
        // With the screen stopped, the paused time stays visible over two 500 ms ticks.
        for (int tick = 0; tick < 2; tick++) {
            assertTrue(shown(R.id.time_current));
            idle(500);
        }
        controller.restart().resume();
        Host.settle();
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertTrue(shown(R.id.pause));
        // Playing on starts from the paused position, at least 3000 ms in, not from 0.
        assertTrue(pausedAt >= 3000 && player().getPosition() >= pausedAt);
    }

    @Test
    public void stopsFromTheMenu() {
        open();
        play(0);
        idle(3000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        // Stop resets the position to -1, which the label shows as "0:00".
        assertEquals(-1, player().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenStoppedAndThePlaybackWhenPlaying() {
        open();
        // Two nexts from a fresh start land on row 1, and prev returns to row 0, all while
        // stopped.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Stopped, player().getState());
        click(R.id.play);
        // Once playing, next and prev change the track that plays.
        click(R.id.next);
        assertEquals("Sample", player().getNowPlayingText());
        assertEquals(AudioService.State.Playing, player().getState());
        click(R.id.prev);
        assertEquals("Silence", text(R.id.track_title));
    }

    @Test
    public void seeksWithTheSeekBar() {
        open();
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, player().getPosition());
        assertEquals(30000, seekBar.getProgress());
        // 30000 ms shows as "0:30".
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAreSetFromTheMenuAndKeptForTheNextStart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Each press moves repeat on by one step: current track, then all tracks, then off, each
        // with its toast and icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // The menu sets repeat and shuffle directly; these values must survive the restart below.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // The screen is destroyed and opened again, so what it shows must come from what was kept.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu again sets the check marks from the kept modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesTheTrackFromTheMenuAndFromARow() {
        open();
        play(1);
        menu(R.id.share);
        // A url track's shared text holds its uri after its title.
        assertEquals("Listening to Sample https://example.org/audio/sample.mp3", sharedText());
        // Group 4 on row 0 shares the asset track, whose text carries no uri.
        contextItem(0, 4);
        assertEquals("Listening to Silence", sharedText());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrTellsThereIsNone() {
        open();
        // With nothing current the menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        // Starting row 2 through the player's own action makes it current without a tap.
        start(player().getPlayAction(), 2);
        menu(R.id.goto_current_track);
        // Lets the scroll run before the first visible row is read.
        idle(100);
        assertEquals(2, ((LinearLayoutManager) recycler().getLayoutManager()).findFirstVisibleItemPosition());
        // The second use scrolled and showed no further toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRowsContextMenuPlaysPausesRestartsAndStopsItsTrack() {
        open();
        // Row 1, a url, offers the cache groups 11, 12, 13 and 19 as well as 14; row 2, a stream,
        // offers only 14.
        assertEquals(Arrays.asList(11, 12, 13, 14, 19), playerGroups(1));
        assertEquals(Arrays.asList(14), playerGroups(2));
        // Group 14 plays row 0; once it is current the row offers 15 to 18 in place of 14.
        contextItem(0, 14);
        assertEquals(Arrays.asList(15, 16, 17, 18), playerGroups(0));
        idle(3000);
        // 16 pauses, 15 plays on from the paused point, 18 restarts at 0 and 17 stops.
        contextItem(0, 16);
        assertEquals(AudioService.State.Paused, player().getState());
        int pausedAt = player().getPosition();
        contextItem(0, 15);
        assertEquals(AudioService.State.Playing, player().getState());
        assertTrue(pausedAt >= 3000 && player().getPosition() >= pausedAt);
        contextItem(0, 18);
        assertEquals(0, player().getPosition());
        contextItem(0, 17);
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void keepsTheListPositionAcrossARestart() {
        open();
        ((LinearLayoutManager) recycler().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        idle(100);
        controller.pause().stop().destroy();
        open();
        idle(100);
        // After reopening, row 2 is still the first row fully in view.
        assertEquals(2, ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void movesOnAtTheEndOfATrackByTheRepeatMode() {
        AudioService player = player();
        StringBuilder seen = new StringBuilder();
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // A fresh two-track playlist per mode, so each pass starts from the first track.
            Playlist playlist = new Playlist(Arrays.asList(track("a"), track("b")));
            // Each pass gets its own id, named after its mode.
            playlist.id = mode.name();
            playlist.repeatMode = mode;
            player.setPlaylist(playlist);
            start(player.getPlayAction(), 0);
            for (int end = 0; end < 2; end++) {
                // 10 ms past the length takes each track past its end.
                idle(LENGTH + 10);
                seen.append(' ').append(playlist.getCurrentIndex()).append(player.getState());
            }
            // Stops between passes; the index -1 selects no track.
            start(player.getStopAction(), -1);
        }
        // OFF ends after the last track, ONE_TRACK plays its track again, ALL_TRACKS starts over.
        assertEquals(" 1Playing 1Stopped 0Playing 0Playing 1Playing 0Playing", seen.toString());
    }

    @Test
    public void reportsAMediaPlayerErrorAsErrorAfterRetryingARemoteTrack() {
        // Each source fails 1000 ms in, well inside the 5000 ms the test waits.
        errorAt = 1000;
        open();
        play(1);
        idle(5000);
        assertEquals("Unable to play Sample.", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, player().getState());
        // The remote track was tried twice more before the player gave up and stopped.
        assertEquals(2, player().retryCount);
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldWaitsUntilTheManagerLoadsIt() {
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app997192.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        AudioService player = player();
        // The player holds no playlist with this id; it shows the intent's title and prepares
        // while it asks the manager to load the playlist.
        player.onStartCommand(playFromTheSavedPlaylist(), 0, 1);
        assertEquals(AudioService.State.Preparing, player.getState());
        assertEquals("Sample", player.getNowPlayingText());
        Host.settle();
        // No playlist was saved yet: the manager reports it not loaded.
        assertEquals(Arrays.asList("Unable to load the playlist."), errors);
        assertEquals(AudioService.State.Stopped, player.getState());

        // Opening the screen once saves its playlist file, so the second PLAY can load it.
        open();
        controller.pause().stop().destroy();
        Host.settle();
        // The player now holds some other playlist, so it must still ask the manager.
        player.setPlaylist(new Playlist(Arrays.asList(track("a"))));
        player.onStartCommand(playFromTheSavedPlaylist(), 0, 2);
        Host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(Audio554185.class.getName(), player.getPlaylist().id);
        // Track 1 of the loaded playlist plays, and the player now holds the screen's playlist.
        assertEquals("Sample", player.getCurrentItem().title);
    }

    /** The PLAY the screen hands the audio cache to send once a download of row 1 is done. */
    private static Intent playFromTheSavedPlaylist() {
        Context app = RuntimeEnvironment.getApplication();
        // The manager's LOAD for the screen's saved file, wrapped below in a PendingIntent the
        // player can send.
        Intent load = Audio554185_PlaylistManager.createLoadIntent(app, "Audio554185_playlist.json");
        return new Intent(player().getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio554185.class.getName())
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio554185_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Sample")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
    }

    private void open() {
        controller = Host.open();
        screen = controller.get();
    }

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private static AudioItem track(String name) {
        return new AudioItem("http://127.0.0.1/" + name + ".mp3", name, "", AudioItem.Source.URL);
    }

    private static void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // The action is sent as a started service, the same way the screen's own intents reach the
        // player.
        RuntimeEnvironment.getApplication().startService(intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        Host.settle();
    }

    /** Lets the tracks play on for a while. */
    private static void idle(int millis) {
        // Advances the main looper's clock by millis, running what falls due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Only rows already laid out have a holder.
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    /** A row as the adapter binds it now. */
    private View bound(int index) {
        // A new holder of view type 0 is bound, so the result needs no layout pass.
        RecyclerView.ViewHolder holder = recycler().getAdapter().createViewHolder(recycler(), 0);
        recycler().getAdapter().bindViewHolder(holder, index);
        return holder.itemView;
    }

    private void play(int index) {
        row(index).performClick();
        Host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    private ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the builder itself, so the items are those it would show on a long press.
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<Integer> playerGroups(int index) {
        List<Integer> groups = new ArrayList<Integer>();
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            // Groups above 10 are the player and cache actions; lower ones such as share are left
            // out.
            if (menu.getItem(i).getGroupId() > 10) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private void contextItem(int index, int group) {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each item's id is its row index.
                assertEquals(index, item.getItemId());
                screen.onContextItemSelected(item);
                Host.settle();
                return;
            }
        }
        // The wanted group is not on this row's menu.
        fail("row " + index + " has no item in group " + group);
    }

    private String sharedText() {
        // The next activity the screen started must be the share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A view with the default font may have no typeface set, which counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int repeatIcon() {
        // The resource id the repeat icon was created from tells which icon shows.
        return shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }
}
