package com.mivorio.dev872461.app997192;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it (through LocalBinder) to
 * read its state, drive it with started intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and hear from
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Mirrored into the playlist's playerState and broadcast by name in STATE_CHANGED.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev872461.app997192.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    // The screen's current audio cache file, where downloaded copies of remote tracks are listed.
    private static final String CACHE_FILE = "audio_cache.dat";
    // A remote track that fails is tried this many times more before the error is reported.
    private static final int MAX_RETRIES = 2;

    /**
     * The retries spent on the current track. Clients reset it when they ask for a track.
     */
    public int retryCount;

    // The created instance, which the playlist managers' static calls reach.
    private static AudioService running;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean pendingResume;
    /**
     * Kept from the last intent that gave PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    private int playerType;
    // A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only if it is still this instance, so an older instance never
        // unsets a newer one.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The player type stays as it was when the intent leaves it out.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // Without a playlist, NEXT and PREVIOUS stop the service.
                moveTo(playlist != null ? playlist.next(Playlist.Trigger.MANUAL) : -1);
            } else if (ACTION_PREVIOUS.equals(action)) {
                moveTo(playlist != null ? playlist.previous() : -1);
            }
        }
        // A service restarted by the system has no playlist, so it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending work goes first, so its failure receiver is unregistered before the service
        // ends.
        clearPending();
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * The playlist managers call this on their worker thread with a playlist they loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Moves to the main thread, where all service state is touched. If no service is running by
     * then, the playlist is dropped; null is ignored.
     */
    private static void handOver(final Playlist loaded) {
        if (loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (running != null) {
                        running.adopt(loaded);
                    }
                }
            });
        }
    }

    /**
     * A waiting PLAY starts once its playlist arrives. A new copy of the playlist being played
     * replaces it, with the playing track kept current. A copy without tracks is not taken.
     */
    private void adopt(Playlist loaded) {
        // A waiting PLAY takes the playlist whatever was held before; an out-of-range index falls
        // back to the first track.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            clearPending();
            playlist = loaded;
            play(loaded.isValidIndex(index) ? index : 0);
        } else if (playlist != loaded && loaded.isSameAs(playlist) && loaded.size() > 0) {
            // The playing track is looked up in the new copy; if it is not found, the copy keeps
            // its own current index.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // The new copy takes over the live state, since setState wrote only to the old one.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    /**
     * Preparing counts as playing: the track starts by itself once it is ready.
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the current track comes from the network, false when it plays from the app's
     * assets or from the audio cache's downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The track in the player, null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            // An empty title falls back to the uri; before any track plays, the title of the
            // waiting PLAY is used.
            return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        return pendingTitle != null ? pendingTitle : "";
    }

    /**
     * In milliseconds, -1 until the track is prepared.
     */
    public int getDuration() {
        // MediaPlayer gives duration and position only once prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored until prepared, and then no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a pause caused by a short loss of audio focus ends when focus comes back. Clients
     * clear it when the user takes over.
     */
    public void setPendingResume(boolean pendingResume) {
        this.pendingResume = pendingResume;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist first has that playlist loaded; without a load intent it
        // is ignored.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An out-of-range index falls back to the playlist's current track, else the first.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && item.isSameAs(currentItem)) {
            // The track in the player: a paused one goes on, a playing one is left alone.
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
        } else {
            play(index);
        }
    }

    /**
     * Sends the intent that loads the named playlist (PLAYLIST_LOAD_INTENT); adopt() plays the
     * track once the manager hands the playlist over. The manager's failure broadcasts, under
     * PLAYLIST_MANAGER_PREFIX, end the wait.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }
        // The old track is dropped at once, so nothing plays while the other playlist loads.
        releasePlayer();
        currentItem = null;
        // Any earlier wait and its receiver are dropped, so at most one failure receiver is
        // registered.
        clearPending();
        setState(State.Stopped);
        playlist = null;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    fail(getString(R.string.player_error_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        setState(State.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent fails at once, the same way a failure broadcast would.
            fail(getString(R.string.player_error_playlist_not_loaded));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // A track asked for now replaces any PLAY still waiting for its playlist.
        clearPending();
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made; its late callbacks are ignored by
        // the mp == player checks.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(item);
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
            return;
        }
        // State is Preparing before prepareAsync, so onPrepared starts the track unless it was
        // paused meanwhile.
        setState(State.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent textChanged = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(textChanged);
        player.prepareAsync();
    }

    private void setSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset tracks are relative to the playlist's folder under assets/: folder "music" and
            // uri "a.mp3" open "music/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor can be closed once setDataSource returns; the player keeps its
                // own reference to the data.
                descriptor.close();
            }
        } else {
            // A live stream never plays from the cache; a URL track plays its downloaded copy when
            // one exists.
            String file = item.source.isLiveStream() ? null : downloadedFile(item.uri);
            streaming = file == null;
            player.setDataSource(streaming ? item.uri : file);
        }
    }

    /**
     * The audio cache's downloaded copy of a track, or null when there is none.
     */
    private static String downloadedFile(String uri) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        // With no registered cache map, or no finished download, the track plays from the network.
        if (map == null || !map.getItem(uri).downloaded) {
            return null;
        }
        String path = map.getFilePath(uri);
        // A record whose file is gone also falls back to the network.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        if (player == null || !isPlaying()) {
            return;
        }
        // A track still preparing stays paused once it is ready (see onPrepared).
        if (prepared) {
            player.pause();
        }
        setState(State.Paused);
    }

    private void resume() {
        if (prepared) {
            start();
        } else if (player != null) {
            // Not yet prepared: the state goes back to Preparing, so onPrepared starts the track.
            setState(State.Preparing);
        }
    }

    /**
     * Audio focus is requested before every start, resumes included.
     */
    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        clearPending();
        releasePlayer();
        currentItem = null;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS have already moved the playlist's current track. Playback goes on with it
     * only if it was running.
     */
    private void moveTo(int index) {
        // A manual move gives the new track a fresh retry count.
        retryCount = 0;
        // Moving while paused or stopped stops, even when there is a next track.
        if (index >= 0 && isPlaying()) {
            play(index);
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so duration and position read -1.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step; adopt carries it over to a new copy.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops and reports the error. STATE_CHANGED goes first, so the message is what the screen
     * shows last.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * A remote track may fail on a passing network problem, so it is prepared again a few times
     * before the error is reported.
     */
    private void onPlaybackError() {
        AudioItem item = currentItem;
        // Assets and cached files fail at once. A remote track is retried up to MAX_RETRIES times:
        // with 2, that is 3 tries in all.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // Replays the same track. play() keeps retryCount, which only moveTo, onCompletion and
            // clients reset.
            play(playlist.indexOf(item));
        } else {
            fail(getString(R.string.player_error_cannot_play, getNowPlayingText()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp == player) {
            prepared = true;
            // A pause during preparing leaves the state Paused, so the track waits.
            if (state == State.Preparing) {
                start();
            }
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Each finished track starts the next one with no retries spent.
            retryCount = 0;
            int next = playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;
            if (next >= 0) {
                play(next);
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlaybackError();
        }
        // Handled, so the player does not also report a completion.
        return true;
    }

    /**
     * A short loss of focus (a call, a notification) pauses until focus comes back; a lasting
     * loss pauses for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only a pause caused by a short focus loss resumes here.
            if (pendingResume && state == State.Paused) {
                resume();
            }
            pendingResume = false;
        } else if (state == State.Playing) {
            // Any loss but AUDIOFOCUS_LOSS, the duckable one included, sets pendingResume;
            // AUDIOFOCUS_LOSS clears it.
            pendingResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }
}
