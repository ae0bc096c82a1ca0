/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: it loads a stored
 * Playlist, expands the current one from string-array resources, and saves it. The app-wide
 * playlist sits in a static field that load and expand replace and that expand and save read, so
 * an expand needs a playlist that was loaded or set before it. Each step records a PlaylistStatus
 * in SharedPreferences, so other components can ask for progress through the static getters
 * without binding. Results go out as local broadcasts. A cancel intent is handled on the main
 * thread, which sets a volatile flag and cancels the store or builder while the worker is still
 * running.
 */
package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554194_PlaylistManager extends IntentService {
    public static String getPrefix() {
        return "com.mivorio.dev872461.app997192.Audio554194.PlaylistManager.";
    }

    /**
     * Action names matched in onHandleIntent; only LOAD has a factory method here,
     * createLoadIntent.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * These go out through LocalBroadcastManager with CATEGORY_DEFAULT added, so a receiver's
     * IntentFilter must also list that category to match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Carries status.name() on the NOT_LOADED and ERROR broadcasts so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev872461.app997192.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app997192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app997192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";

    /**
     * 1000*60*60*24 = 86,400,000, which still fits in int arithmetic; it is used only when a LOAD
     * intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day

    /**
     * Assigned in onCreate before any intent is handled, and used by every broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Holds the current Playlist for the app.
    private static Playlist currentPlaylist;

    /**
     * Replaced on each load or save and kept in a field so the main-thread cancel paths in
     * onStartCommand and onDestroy can reach the one in use.
     */
    private Playlist.PlaylistStore store;
    /**
     * Set per expand; it stays set after the expand, so its cancelled state is also checked by a
     * later LOAD on the same instance.
     */
    private Playlist.PlaylistBuilder builder;
    /**
     * Volatile because it is written on the main thread by a CANCEL intent and read on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN on each new instance, while the stored preference may still hold the value
     * from an earlier run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio554194_PlaylistManager() {
        super("Audio554194_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance within the process; EXPAND and
     * SAVE start from it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running store operation unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isLoading() || store.isSaving())) {
            store.action = Playlist.PlaylistStore.StoreAction.CANCEL;
        }
        // Cancel the builder if it is still at work
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // the worker is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent always passes 0, which turns the
                // age check in load off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = load(filename, maxAgeMilliSecs);

                    // Cancellation is tested before the null check, so an interrupted load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || ((store != null) && store.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expand working on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                final Playlist partialPlaylist = currentPlaylist;
                final String playlistId = partialPlaylist == null ? null : partialPlaylist.id;
                // Read the resIds for the track details from the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; save then rejects it and reports ERROR_SAVING.
                final boolean saveAfterLoading = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so onStartCommand and onDestroy
                        // can cancel the build.
                        builder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The built playlist keeps the partial one's id, name, description and
                            // image URL; only the tracks come from the resources.
                            builder.description = partialPlaylist.description;
                            builder.imageUrl = partialPlaylist.imageUrl;

                            // Build the full playlist from the track resource arrays
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a non-null result, so a cancelled build is never
                // published.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // When saving follows, status goes on to SAVING and then to SAVED or
                    // ERROR_SAVING, so EXPANDED is stored only briefly.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the AudioService that we've expanded a new playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Notify any listeners that we have expanded a new playlist
                    if (expandedPlaylist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the partial playlist before listeners hear of it.
                        currentPlaylist = expandedPlaylist;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    if (saveAfterLoading) {
                        save(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if nothing was loaded or set, save reports
                // ERROR_SAVING.
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the store loaded without being cancelled or failing and the data
     * is fresh enough; in every other case it returns null and leaves the reason in status.
     * Example: maxAge 86,400,000 and data written 100,000 ms before now gives age 100,000, which
     * is fresh; a maxAge of 0 or less skips the check; a negative age, meaning a timestamp in the
     * future, counts as STALE.
     */
    private Playlist load(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Read the Playlist from file filename
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load so the time spent reading the file does not add to the
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Status stays LOADING here; the caller tells cancellation apart through
                // store.isCancelled().
                if (store.isCancelled()
                        || store.hasFailed()) {
                    // Do nothing, we've been interrupted
                } else {
                    long age = now - store.timeMillis;
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told before the caller's LOADED broadcast goes out.
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the AudioService that we've loaded a new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the inputs first: a null playlist or a null or empty filename broadcasts ERROR_SAVING
     * without touching the store.
     */
    private void save(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again for the expand-then-save path, so onDestroy sees SAVING and lets the write
            // finish.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the broadcasts, and the preference feeds getStatus in other components; the
     * two are always updated together here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev872461.app997192.Audio554194.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a reader sees the new status as soon as this
                // returns; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Needs the same preference file name as saveStatus; returns UNKNOWN if no status has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev872461.app997192.Audio554194.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status persists across processes, so a process killed mid-expand leaves EXPANDING stored
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 means the stored playlist loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status always goes into the broadcast; the filename and playlist id are added only when
     * known, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
