package com.mivorio.dev872461.app997192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist on a worker thread and reports the results with local broadcasts.
 * The current status is also kept in the shared preferences so that it can be read by other components.
 *
 * @see com.mivorio.dev872461.app997192.Playlist
 */
public class Audio554185_PlaylistManager extends IntentService {

    public Audio554185_PlaylistManager() {
        super("Audio554185_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so a save can finish while the service is being
        // destroyed. Only load and expand work is stopped.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                Audio554185_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Sets the flags before the intent is queued. The worker thread checks cancelled and
            // the cancelled state of the loader and expander between steps.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            Playlist loadedPlaylist;
            setStatus(PlaylistStatus.LOADING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24*60*60*1000 = 86400000 ms, one day. createLoadIntent
            // passes 0, which disables the age check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

            if (playlistFileName != null && !"".equals(playlistFileName)) {
                loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // Check for cancellation by user or destruction of service by OS.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // A null playlist means not found, stale or unreadable. The status that was set in
            // loadPlaylist travels in the not-loaded broadcast.
            if (loadedPlaylist == null) {
                broadcastNoPlaylist(playlistFileName);
            } else {
                broadcastLoaded(loadedPlaylist, playlistFileName);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            String playlistPrevId;
            Playlist expandedPlaylist = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String playlistFileName;
            boolean savePlaylistAfterExpanding = false;

            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already in the static loadedPlaylist field, set by an
            // earlier load or by setLoadedPlaylist.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistPrevId = loadedPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            }

            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is only requested when a file name was given. An empty name turns it off,
            // while a null name passes this check and fails later in savePlaylist.
            savePlaylistAfterExpanding =
                    !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {

                    playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = playlistExpander;
                        builder.description = loadedPlaylist.description;
                        builder.imageUrl = loadedPlaylist.imageUrl;
                        builder.author = loadedPlaylist.author;
                        builder.link = loadedPlaylist.link;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check for cancellation by user or destruction of service by OS.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistPrevId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistPrevId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // The service is handed the expanded playlist, and the broadcast below makes it the
            // loadedPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                broadcastExpanded(expandedPlaylist);
            }
            if (savePlaylistAfterExpanding) {
                savePlaylist(expandedPlaylist, playlistFileName);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do.
            // Processing was handled in onStartCommand().
        }
    }

    /**
     * Loads the playlist from the internal store.
     *
     * @param playlistFileName the file name of the playlist, without the path.
     * @param freshnessMillisecs the age of the archived playlist after which reload is required if the playlist is
     *                           "stale" (in milliseconds).
     * @return the playlist, or null in case of an error.
     */
    private Playlist loadPlaylist(String playlistFileName, long freshnessMillisecs) {
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null)
            return null;

        Playlist loadedPlaylist = null;

        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // A negative age means the stored time is in the future, for example after a clock
                // change, and is treated as stale. A maximum age of zero or less skips the check.
                long age = now - playlistLoader.timeMillis;
                if (freshnessMillisecs > 0 && (age < 0 || age > freshnessMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                } else {
                    loadedPlaylist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            loadedPlaylist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            loadedPlaylist = null;
        }

        return loadedPlaylist;
    }

    /**
     * Save the playlist to the internal store. Sends a broadcast on error.
     *
     * @param playlist the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            boolean saveError = false;

            // The loader field is reused for saving so that onDestroy and a cancel request can
            // reach the running save.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                saveError = true;
            }

            if (saveError) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Static, so the playlist outlives the service instance and is shared with other components
     * through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every status change is written to the preferences with commit(), which blocks until written,
     * so that readers in other components see it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(PREF_STATUS, newStatus);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the service status from the preferences file.
     *
     * @param contextWrapper the wrapper object the enables access, such as an activity.
     * @return the PlaylistStatus of this service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // valueOf throws if the stored name matches no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Indicates if the service is in the "expanding" state.
     *
     * @param contextWrapper the wrapper object the enables access, such as an activity.
     * @return true if this service is expanding the playlist else false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * Indicates if the service is in the "loading" or "expanding" state.
     *
     * @param contextWrapper the wrapper object the enables access, such as an activity.
     * @return true if this service is loading or expanding the playlist else false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    /**
     * Indicates if the service is in the "saving" or "expanding" state.
     *
     * @param contextWrapper the wrapper object the enables access, such as an activity.
     * @return true if this service is saving or expanding the playlist else false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    /**
     * Creates an intent used to load the playlist from the internal store.
     *
     * @param activity         the activity context.
     * @param playlistFileName the name of the file relative to the internal store.
     * @return an explicit intent that loads the playlist without a maximum age.
     */
    static Intent createLoadIntent(Context activity, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, activity, Audio554185_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcasts an intent that indicates that an error occurred while handling the playlist.
     *
     * @param playlistFileName if not null then the name of the file from the caller.
     * @param playlistId       if not null then the playlist id.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_NOTIFY_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is added so that receivers can tell the kind of error or cancellation
        // apart.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
            statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_NOTIFY_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastLoaded(Playlist playlist, String playlistFileName) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_NOTIFY_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only when a non-null playlist is broadcast.
            loadedPlaylist = playlist;
            statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_NOTIFY_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastNoPlaylist(String playlistFileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_NOTIFY_NOT_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Retrieves the loaded playlist.
     *
     * @return <b>null</b> if no playlist has been loaded or assigned.
     * Otherwise a Playlist object representing the loaded or assigned playlist.
     * @see com.mivorio.dev872461.app997192.Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev872461.app997192.Audio554185.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_NOTIFY_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOTIFY_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_NOTIFY_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_NOTIFY_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_NOTIFY_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app997192.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app997192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app997192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev872461.app997192.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";
}
