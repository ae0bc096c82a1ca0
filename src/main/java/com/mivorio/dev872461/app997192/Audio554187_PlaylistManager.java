/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent, while cancel requests are caught in
 * onStartCommand on the main thread so they can reach a job that is already running. Results go
 * out as local broadcasts that carry only a filename, playlist id and status name; the playlist
 * itself is kept in the static currentPlaylist, which expand and save read and which load and
 * expand replace. Each status change is stored both in a field and in shared preferences, so other
 * components can query it through the static getStatus helpers. An expand or save request
 * therefore only works after currentPlaylist has been set by an earlier load, expand or
 * setCurrentPlaylist call.
 */
package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app997192.Playlist.PlaylistBuilder;
import com.mivorio.dev872461.app997192.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists
 */
public class Audio554187_PlaylistManager extends IntentService {
    private static String ACTION_PREFIX = "com.mivorio.dev872461.app997192.Audio554187.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME                    = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS           = "com.mivorio.dev872461.app997192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID                = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.mivorio.dev872461.app997192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.mivorio.dev872461.app997192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                 = "com.mivorio.dev872461.app997192.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                      = "com.mivorio.dev872461.app997192.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR                   = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * The preferences file name is the action prefix with its last character, the trailing dot,
     * removed.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; loader holds the store of the current load or save, expander the
     * builder of the current expand.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio554187_PlaylistManager() {
        super("Audio554187_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish when the service is destroyed, so a save in
        // progress is not cut short; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) if (loader.isLoading()|| loader.isSaving()) {
                loader.action = PlaylistStore.StoreAction.CANCEL;
            }
        }
        if (expander != null) if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent has to be handled here, because onHandleIntent only sees intents after
        // the running one finishes; the intent is still passed to super and later reaches the
        // empty cancel branch.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.action = PlaylistStore.StoreAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only use saved playlists that are not older than the given maximum age
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // store.
                if (!(filename == null || "".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // If any of the three cancel signals is set, the result is discarded and
                    // reported as CANCELLED_LOADING; otherwise a null result goes out as
                    // not-loaded, carrying the status loadPlaylist left behind (STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the store failed without throwing).
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once into a local, so a concurrent setCurrentPlaylist cannot
                // swap the playlist part way through the expansion.
                final Playlist savedPlaylist = currentPlaylist;
                if (savedPlaylist != null) {
                    String playlistId = savedPlaylist.id;
                    // Each resource id defaults to 0, so callers must supply all four array ids;
                    // getStringArray is called with each of them.
                    final int fileNamesListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeMapListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this check and keeps save true; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion has already been
                    // broadcast.
                    if (!"".equals(filename)) {
                        save = saveAfterExpanding;
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    } else if (savedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the saved playlist's id and name, copies its
                            // author and image URL, and adds tracks from the four parallel
                            // resource arrays.
                            if ((expander = new PlaylistBuilder(savedPlaylist.id, savedPlaylist.name)) != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesListId);
                                final String[] titles = resources.getStringArray(titlesListId);
                                final String[] descriptions = resources.getStringArray(descriptionsListId);
                                final String[] trackTypeMap = resources.getStringArray(trackTypeMapListId);
                                expander.author = savedPlaylist.author;
                                expander.imageUrl = savedPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(
                                        fileNames, titles, descriptions, trackTypeMap)
                                        .build();
                            }
                        }
                    }
                    // A cancel on the builder outranks any result it produced, so a cancelled
                    // expansion is never broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before listeners get the broadcast, and saving
                            // happens last, so a failed save cannot hide a successful expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpanded(expandedPlaylist);
                            if (save) savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist savedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(savedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when loading was neither cancelled nor failed and the
     * stored time passes the age check; every other path returns null and leaves the reason in
     * status. The age is measured from a time taken before load starts: saved 2 hours ago with
     * maxAge 24 hours gives age 7,200,000 ms, which is under 86,400,000, so FRESH. A maxAge of 0
     * or less turns the check off, and a negative age (stored time later than now) counts as
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load the saved playlist and reject it if it is older than maxAge
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel arriving meanwhile can set its action to
        // CANCEL.
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timeMillis;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Replaces loader with a store wrapping the playlist, so cancel and onDestroy can reach the
     * save; only a completed save returns early with SAVED, and a rejected argument or an
     * IOException both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Max age 0 turns off the staleness check, so a playlist loaded through this intent is never
     * rejected for its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Kept in memory for onDestroy and for the status extra in broadcasts, and mirrored to
     * preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * commit writes synchronously on the calling worker thread, so the new status can be read from
     * preferences as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name written
     * by putStatusPref is turned back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio554187_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING are the states of a request in progress before a playlist is ready.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio554187_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio554187_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Publishes the playlist through currentPlaylist before broadcasting, since the intent carries
     * only its id and the filename; receivers fetch the playlist with getCurrentPlaylist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, replaces currentPlaylist so receivers can fetch the expanded playlist
     * by calling getCurrentPlaylist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when known, so receivers must check for their
     * absence; the status extra always names the failure state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
