/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and passes
 * playback to a bound AudioService and cached downloads to a bound AudioCacheService. When the
 * track arrays can be expanded, Audio554185_PlaylistManager loads, expands or saves the playlist
 * in the background and replies by local broadcast. The receiver then adopts the new playlist and
 * passes it to the service. The shared state is the playlist, audioService and audioCacheService
 * fields: the service connections set them and the click, menu, receiver and background-task code
 * reads them. onStart makes the bindings and registers the receivers, and onStop undoes both.
 * Track details use two managed dialogs: id 3 runs a lookup task, whose result fills the fields
 * that dialog 2 shows.
 */
package com.mivorio.dev872461.app997192;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Three roles are implemented: onClick handles the player buttons, onTrackSelected handles taps on
 * a playlist row, and buildContextMenu builds a row's long-press menu. Each context-menu item
 * carries the row's track index as its item id.
 */
public class Audio554185 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean restoreState = true;
    /**
     * Static, so every instance of this activity shares one ParentReachability. isParentReachable
     * asks it with the key "material".
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll offset while that dialog is showing.
     */
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The six trackInfo strings are filled by onTrackInfoLoaded, survive recreation through
     * onSaveInstanceState, and are shown by onPrepareDialog. A null or empty value hides that
     * section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info scroll view. It is set to 0 for each new lookup and
     * reapplied after layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * True from the moment onTrackInfoLoaded shows dialog 2 until the OK button or a cancel clears
     * it. onCreate also uses it to request the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Initial values are kept only until applyToolbarColors finds a theme color. themeColor tints
     * the active controls and themeTintColor tints the inactive shuffle and repeat indicators.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * -1 means not yet chosen. onCreate fills it from AppLabels, and it picks the label used in
     * share text when nothing better is found.
     */
    int themeIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation so
     * the menu stays the same.
     */
    private boolean needRefreshAction;
    /**
     * Current playlist of this screen. It can be replaced by the service's own Playlist instance
     * when both are the same list, or by the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared against the
     * "no track" string to decide whether a title may be overwritten.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and a service exist starts track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onServiceConnected and null before the first connection. onStop does not clear it;
     * onDestroy does.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose details dialog 3 is fetching. It is saved as a Parcelable, so a recreated
     * activity can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Holds the boolean returned by bindService. false means either not bound or the bind failed,
     * and onStart tries again in both cases.
     */
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queuing separate toasts.
     */
    private Toast statusToast = null;
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set when bindService is called and serviceBound is set when the connection
     * arrives. Checking both stops onStart from binding twice and lets onStop unbind while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that decide which entries buildContextMenu adds and which ones onContextItemSelected
     * acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    private boolean shareActionEnabled = true;
    private CacheManager trackInfoDialog;
    /**
     * The background task that reconciles cache records with files. At most one is referenced at a
     * time: a new one replaces and cancels the old one, and onStop cancels it.
     */
    private Audio554185.CacheSyncTask cacheSyncTask;
    /**
     * Pending system-sound request, kept while the permission dialogs or the settings screen are
     * up. The code is the menu type (1 ringtone, 2 notification, 3 alarm) and the index is the
     * playlist row. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Runs the blink runnable built in onCreate. It is started when the service pauses on this
     * playlist and stopped through stopBlinking.
     */
    private BlinkController blinkController;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. The track-info
     * callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The running lookup behind dialog 3, kept so a cancel of the progress dialog or onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last track whose lookup returned no usable info. Dialog 3 skips a new network
     * lookup for the same live-stream URI. volatile makes writes from one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentReachability with the fixed key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554185_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The same local broadcast manager is used in onStart to register the four receivers and
        // in onStop to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each run flips the current-time view between visible and invisible, so repeated runs
        // make it blink. blinkVisible records which state the next run applies: true means show.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // timeCurrentView is looked up lazily by setCurrentTime, so until the first time
                // is shown the blink has nothing to act on.
                if (Audio554185.this.timeCurrentView != null) {
                    if (Audio554185.this.blinkVisible) {
                        // INVISIBLE keeps the time's space, so the blinking does not shift the
                        // layout.
                        Audio554185.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio554185.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    Audio554185.this.blinkVisible = !Audio554185.this.blinkVisible;
                }

            }
        });
        setToolbarTitle(R.string.Audio554185_activity_title);
        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps whatever id the music_controls layout gives it.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                // GONE: the controls take no space if the stub gives no view.
                controlsStub.setVisibility(View.GONE);
            }
        }

        ImageButton controlButton;
        // play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility often. The other buttons are looked up again wherever they are needed.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // One local variable is reused for the four remaining buttons, and each one only gets this
        // activity as click listener.
        controlButton = this.findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = this.findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = this.findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = this.findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself,
        // so notifyDataSetChanged calls do not relayout its parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeIndex == -1) {
            this.themeIndex = AppLabels.getLabelResId(this);
        }

        // trackInfoPending and gettingTrackInfo track whether a details dialog was open, or a
        // lookup was running, before recreation.
        boolean trackInfoPending = false;
        boolean gettingTrackInfo = false;
        // The keys must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html". A missing key reads back as null, false or the given default.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means dialog 3 was fetching when the activity was destroyed.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view. setTrackTitle stores the same text in
            // statusText again.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A negative or missing extra leaves autoPlayTrackIndex at -1, so nothing starts on its
        // own.
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // From here, pendingAutoPlay is set only where it is read. onCreate itself never asks for
        // track 0.
        this.pendingAutoPlay = false;
        // While the manager is idle, this activity decides how to build the playlist. While it is
        // busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist
        // instead.
        if(!Audio554185_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track type and file arrays decide whether the list is a fixed set or must be
            // expanded through the manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554185_track_types, R.array.Audio554185_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                if(this.showingTrackInfo || gettingTrackInfo) {
                    trackInfoPending = true;
                }

                // Maximum age sent with LOAD: 0 while track info was open or being fetched,
                // otherwise 86400000 ms (one day). Example: after a rotation with dialog 2 open,
                // showingTrackInfo is true, so maxAge is 0.
                long maxAge = trackInfoPending?0L:86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // Fixed lists are built on this thread from the title, description, file and type
                // arrays. The name and id are the same ones expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio554185/playlist_0";
                Playlist.Builder filledBuilder = builder.addTracks(this, R.array.Audio554185_track_files, R.array.Audio554185_track_titles, R.array.Audio554185_track_descriptions, R.array.Audio554185_track_types);
                filledBuilder.selectionMode = Playlist.SelectionMode.AUTOMATIC;
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, so the saved
                // preferences win over any defaults.
                filledBuilder.shuffleMode = this.getShuffleMode();
                filledBuilder.repeatMode = this.getRepeatMode();
                filledBuilder.id = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh launch the expandability is worked out. After recreation, the restored
            // flags are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554185_track_types, R.array.Audio554185_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner starts now; the PLAYLIST_EXPANDED broadcast, or an ERROR with
            // ERROR_EXPANDING, stops it.
            if(Audio554185_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
        AdsHelper.showContentAd(this, adContainer);
        // The current rotation is stored in displayRotation once, at creation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its color from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Picks a main color and a tint color and applies them to the player controls. With -1 the
     * main color comes from the toolbar theme; otherwise the argument is used as is. An opaque
     * white argument (0xFFFFFFFF) is also -1 as an int, so it takes the theme path too.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if(toolbarBackgroundColor == -1) {
            int typedValueId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme, so themeColor keeps its
            // previous value.
            if(typedValueId != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, typedValueId));
            }
        } else {
            this.themeColor = toolbarBackgroundColor;
        }

        // The tint starts equal to the main color and is replaced only when a toolbar theme
        // exists. The main color is passed as the second argument to getSecondaryColor.
        this.themeTintColor = this.themeColor;
        int typedValueId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(typedValueId != 0) {
            this.themeTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, typedValueId), this.themeColor);
        }

        ImageView buttonView = this.findViewById(R.id.play);
        if(buttonView != null) {
            // SRC_IN paints the icon's opaque pixels in the color and keeps its alpha shape, so
            // the glyph is recolored without a background.
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = this.findViewById(R.id.pause);
        if(buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        TextView timeTextView = this.findViewById(R.id.time_current);
        if(timeTextView != null) {
            timeTextView.setTextColor(this.themeColor);
        }

        ImageView controlView = this.findViewById(R.id.prev);
        if(controlView != null) {
            controlView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = this.findViewById(R.id.next);
        if(controlView != null) {
            controlView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = this.findViewById(R.id.indicator_shuffle);
        if(controlView != null) {
            // Shuffle and repeat start in the tint color. updateShuffleIcon and updateRepeatIcon
            // switch them to themeColor when their mode is active.
            controlView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = this.findViewById(R.id.indicator_repeat);
        if(controlView != null) {
            controlView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int themeColor) {
        if(backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(themeColor);
    }

    /**
     * Always returns "audio_event": "Audio" in lower case plus the suffix.
     */
    private static String getEventName() {
        String caller = "Audio";
        return caller.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            // Set before bindService, so onStop can unbind even if onServiceConnected never ran.
            this.serviceBinding = true;
            // The intent has an explicit class, a START action and player type 0. Flag 1 is
            // BIND_AUTO_CREATE, which creates the service if it is not running.
            Intent svc = new Intent("com.mivorio.dev872461.app997192.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev872461.app997192.extra.PLAYER_TYPE", 0);
            bindService(svc, this.audioServiceConnection, 1);
        }

        if(!this.cacheBound) {
            // If bindService returns false, cacheBound stays false and the next onStart tries
            // again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            // The five service actions handled by AudioServiceReceiver. It ignores all of them
            // unless the service's playlist is this screen's.
            filter = new IntentFilter("com.mivorio.dev872461.app997192.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app997192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app997192.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app997192.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app997192.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure of setSystemSound through these two
            // actions.
            filter = new IntentFilter("com.mivorio.dev872461.app997192.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app997192.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // Replies from the playlist manager to LOAD, EXPAND and SAVE requests.
            // PlaylistManagerReceiver handles all but PLAYLIST_SAVED in its own branch.
            filter = new IntentFilter("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if(this.audioCacheServiceReceiver == null) {
            // The cache service's LOADED broadcast starts a new CacheSyncTask.
            filter = new IntentFilter("com.mivorio.dev872461.app997192.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        this.refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus playlistManagerState = Audio554185_PlaylistManager.readStatus(this);
            if(playlistManagerState == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistManagerState == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate used.
        LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
        AdsHelper.showContentAd(this, adContainer);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio554185_PlaylistManager.isLoadingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // onServiceDisconnected is not called on an unbind, so both binding flags are cleared here
        // by hand.
        if(this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            // The cache service reference is dropped so that CacheSyncTask and the menu actions
            // stop using it. They fall back to startService intents.
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // A null trackTitleView makes the next refreshPlayerUi take the title from the service
        // again. A null seekBar makes any queued progressUpdater run return without reposting.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        this.stopBlinking();
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the expandable playlist from the four track resource
     * arrays. An empty Playlist carrying the name, id and current modes is handed over through
     * setLoadedPlaylist. The EXPAND intent names the JSON file and asks for a save afterwards. The
     * PLAYLIST_EXPANDED broadcast then brings the result back through getLoadedPlaylist.
     */
    private void expandPlaylist() {
        // The intent is built with the application context, so the request does not hold this
        // activity.
        Intent expandIntent = new Intent("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554185_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio554185/playlist_0";
        builder.selectionMode = Playlist.SelectionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554185_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554185_track_files);
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554185_track_titles);
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554185_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554185_track_types);
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME", "Audio554185_playlist.json");
        expandIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the scroll position, then handles any pending
     * auto-start. The first call creates the adapter; later calls only swap its playlist. Without
     * a bound service nothing starts, and the auto-start is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554185));
        } else {
            PlaylistAdapter tracksAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(tracksAdapter != null) {
                tracksAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            // An explicit index from the intent wins over pendingAutoPlay. Playback starts only if
            // the service is stopped, or paused on a different playlist. Example: paused on this
            // same playlist, nothing starts, but the index is still reset to -1.
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Nothing pending: return early and leave the flag, which is already false.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes the given row current and asks the service to play it. The service gets this screen's
     * playlist first, with the retry count and pending resume reset, so it does not resume an
     * older list. startService keeps the service running on its own after the activity unbinds.
     * Without a service only the playlist's index changes.
     */
    private void playTrack(final int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPendingResume(false);

            // The play action is sent as a started-service command carrying TRACK_INDEX. The
            // service decides what is actually played.
            Intent enqueueIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            enqueueIntent.putExtra("com.mivorio.dev872461.app997192.extra.TRACK_INDEX", trackIndex);
            this.startService(enqueueIntent);
            // Clearing the cached title view makes refreshPlayerUi take the new track's title from
            // the service.
            this.trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed now.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(enqueueIntent, this.audioServiceConnection, 1);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    /**
     * A named preferences file that holds only REPEAT_MODE and PLAYLIST_MODE. The list scroll
     * state uses the activity's default preferences file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev872461.app997192.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode in the order service, playlist, icon, then preferences. commit writes
     * synchronously, so getRepeatMode reads the new value right away. The toast appears only for a
     * non-empty message: the menu passes null, the indicator button passes text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE reorders the activity's playlist. The service's playlist is reshuffled only when the
     * activity has none, or when sharesShuffleWith reports false. SEQUENTIAL only changes the mode
     * field, since shuffle() is called only for SHUFFLE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if(this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null || !svcPlaylist.sharesShuffleWith(this.playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * getSavedRepeatMode returns null only when getPrefs returns null, because its default is OFF.
     * So when the preferences exist, the saved value or OFF always wins over the playlist's and
     * the service's modes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, or its SEQUENTIAL default, then
     * playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = prefs.getString("REPEAT_MODE", defValue);
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", defValue);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top (0) when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row under "listIndex", and, when a playlist exists, its player
     * state and current index. commit writes them before onPause returns.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            // NO_POSITION means no row is fully visible. The list is then restored to the top.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is only marked as pending; it begins once
            // the item is found here.
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the three-argument overload of MivorioActivity with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if(shuffleMenu != null) {
                int shuffleModeId;
                MenuItem checkedItem;
                Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
                if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                checkedItem = shuffleMenu.findItem(shuffleModeId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch(currentRepeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatModeSubMenu.findItem(repeatModeId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only if the service holds this screen's playlist and a current index
                // exists. Offset 0 puts that row at the top.
                if(this.isCurrentPlaylistPlaying() && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the expanded list reopens at the same
                // row.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text, unless it is empty or
                // equals the "no track" string, plus the item URI when it is shareable. Without a
                // service track it comes from the playlist's current item, and when still empty
                // from the app label.
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.hasShareableUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentTrack.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle entries, so after the mode changes the
                // result comes from super.onOptionsItemSelected.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent svcIntentStop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntentStop);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * currently playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem contextItem = this.playlist.getItem(trackIndex);
            if(contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            int groupId = menuItem.getGroupId();

            boolean handled;
            switch(groupId) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        // For sound types on Android 6.0 and up, permission to write system
                        // settings is requested first. After it is granted, onActivityResult
                        // continues with the storage check. Example: ringtone on a device without
                        // it goes to requestWriteSettingsThenSet(1, row), then the settings
                        // screen, request 50, requestStoragePermissionThenSet(1, row), and finally
                        // setSystemSound with TYPE_RINGTONE.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                            this.requestWriteSettingsThenSet(1, trackIndex);
                        }
                        else {
                            this.requestStoragePermissionThenSet(1, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                            this.requestWriteSettingsThenSet(2, trackIndex);
                        }
                        else {
                            this.requestStoragePermissionThenSet(2, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                            this.requestWriteSettingsThenSet(3, trackIndex);
                        }
                        else {
                            this.requestStoragePermissionThenSet(3, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        // Shares the text for the chosen row rather than the playing track. Errors
                        // are shown as toasts and no intent is started.
                        Intent shareIntent = null;
                        String text;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(trackIndex);
                            if(shareItem != null) {
                                text = this.getNowPlayingText(shareItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if(infoItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the lookup.
                            this.pendingTrackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                default:
                    boolean isCurrentTrack = false;
                    switch(groupId) {
                        // Group 11 downloads a remote, non-live track and then plays it. The play
                        // request goes into a PendingIntent that the cache service fires later.
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it does not match an earlier one and reuse its extras.
                        case 11:
                            if(this.playlist != null) {
                                AudioItem item = this.playlist.getItem(trackIndex);
                                if(item != null && item.isRemote() && !item.source.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.mivorio.dev872461.app997192.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev872461.app997192.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev872461.app997192.extra.PLAYER_TYPE", 0);
                                    if(currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev872461.app997192.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev872461.app997192.extra.PLAYLIST_MANAGER_PREFIX", Audio554185_PlaylistManager.getActionPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev872461.app997192.extra.TITLE", title);
                                    }

                                    // A second PendingIntent carries a LOAD request for the
                                    // playlist file, so the service can reload the list before
                                    // playing.
                                    Intent loadIntent = Audio554185_PlaylistManager.createLoadIntent(this, "Audio554185_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev872461.app997192.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if(autoPlayIntent != null) {
                                        // With a bound cache service the download is queued
                                        // directly; otherwise the same request goes through
                                        // startService with the extras.
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev872461.app997192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Group 12 downloads without playing, for remote, non-live tracks only.
                        case 12:
                            if(this.playlist != null) {
                                AudioItem item = this.playlist.getItem(trackIndex);
                                if(item != null && item.isRemote() && !item.source.isLiveStream()) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.download(item.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev872461.app997192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev872461.app997192.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; without it the request is
                            // dropped.
                            if(this.playlist != null && this.audioCacheService != null) {
                                AudioItem item = this.playlist.getItem(trackIndex);
                                if(item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        case 14:
                            this.playTrack(trackIndex);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 15:
                            this.playTrack(trackIndex);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause, and stop in group 17, act only on the row the service is
                            // playing from this playlist. Other rows do nothing.
                            if(this.audioService != null && this.playlist != null) {
                                isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if(isCurrentTrack && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setPendingResume(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                }
                            }
                            break;
                        case 17:
                            if(this.audioService != null && this.playlist != null) {
                                isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if(isCurrentTrack && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setPendingResume(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                }
                            }
                            break;
                        case 18:
                            // Resets the row's progress to 0. For the playing row it also seeks
                            // the player to the start. For other rows only the stored progress
                            // changes, and only when the cache service is bound. changed triggers
                            // a redraw of the rows.
                            if(this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if(isCurrentTrack && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setPendingResume(false);
                                    this.audioService.seekTo(0);
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
                                    }

                                    changed = true;
                                } else if(this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
                                    changed = true;
                                }

                                if(changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Group 19 deletes the row's cached file, directly or through a DELETE
                            // intent.
                            if(this.playlist != null) {
                                AudioItem item = this.playlist.getItem(trackIndex);
                                if(item != null) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.mivorio.dev872461.app997192.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev872461.app997192.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown groups go to super, without setting handled.
                            return super.onContextItemSelected(menuItem);
                    }

                    handled = true;
            }

            return handled;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. If the system asks for a rationale, a dialog comes first; otherwise the permission is
     * requested straight away. The request code is the menu type, so onRequestPermissionsResult
     * can tell the three sounds apart. When already granted, the sound is set at once and the
     * request is cleared.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                // Any result other than the two buttons, like a cancel, drops the
                                // pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio554185.this.permissionRequestCode = -1;
                                    Audio554185.this.permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, which equals the type passed in.
                                    ActivityCompat.requestPermissions(Audio554185.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio554185.this.permissionRequestCode);
                                    break;
                                default:
                                    Audio554185.this.permissionRequestCode = -1;
                                    Audio554185.this.permissionTrackIndex = -1;
                            }

                        }
                    }, new DialogInterface.OnCancelListener() {
                        // Dismissing with back or an outside touch also clears the pending
                        // request.
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio554185.this.permissionRequestCode = -1;
                            Audio554185.this.permissionTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu type 3 maps to TYPE_ALARM. Types 1 and 2 map to ringtone and
                    // notification, and getSoundTypeName accepts only these three.
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Cancel
     * gets its own listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty array, such as from an interrupted request, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Always asks through a dialog. OK opens the system screen for this app's write-settings
     * permission with request code 50, and onActivityResult handles the return. The type and row
     * stay stored until then.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio554185.this.permissionRequestCode = -1;
                        Audio554185.this.permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev872461.app997192"));
                        Audio554185.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio554185.this.permissionRequestCode = -1;
                        Audio554185.this.permissionTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio554185.this.permissionRequestCode = -1;
                Audio554185.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Called from a lookup task's listener. It clears the running task, then posts to the handler
     * so the dialog changes run on the main thread. The posted code closes progress dialog 3,
     * fills the trackInfo fields, and opens dialog 2. Artist, album and year are always blank on
     * this path.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio554185.this.removeDialog(3);
                    // The comparison is by reference, so only the exact object returned by
                    // ShoutcastInfo.empty() is treated as no info.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song "Song A" gives "Radio", two line
                            // separators, then "Song A". An empty song title leaves the item title
                            // alone.
                            Audio554185.this.trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            Audio554185.this.trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text. The listener counts, the peak
                        // and maximum listeners, and the bitrate each go on their own line.
                        sb.append(Audio554185.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline));
                        sb.append(line);
                        sb.append(Audio554185.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(line);
                        sb.append(Audio554185.this.getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(line);
                        sb.append(Audio554185.this.getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(line);
                        sb.append(Audio554185.this.getString(R.string.metadata_bitrate, info.bitrate));
                        Audio554185.this.trackInfoShoutcast = sb.toString();
                    } else {
                        // No usable info: the URI is recorded in lastBadHtml, so a later request
                        // for the same live stream goes straight to this branch.
                        Audio554185.this.trackInfoTitle = item.title;
                        Audio554185.this.trackInfoShoutcast = "";
                        Audio554185.this.lastBadHtml = item.uri;
                    }

                    Audio554185.this.trackInfoArtist = "";
                    Audio554185.this.trackInfoAlbum = "";
                    Audio554185.this.trackInfoYear = "";
                    Audio554185.this.trackInfoDescription = item.description;
                    Audio554185.this.trackInfoScrollY = 0;
                    Audio554185.this.showingTrackInfo = true;
                    Audio554185.this.showDialog(2);
                }
            });
        }

    }

    /**
     * True when the URI is non-null and differs from the last one that gave no info. Example:
     * lastBadHtml "a", html "a" gives false; html "b" gives true.
     */
    private boolean hasNewLastBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                // Inflated without a parent, since the dialog provides the container.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear showingTrackInfo, so the next save
                        // no longer records the dialog as open.
                        Audio554185.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio554185.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates a new one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio554185.this.trackInfoTask != null) {
                            Audio554185.this.trackInfoTask.cancel(true);
                            Audio554185.this.trackInfoTask = null;
                            Audio554185.this.pendingTrackInfoItem = null;
                            Audio554185.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
                // A null or empty title shows the "no title" text instead.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleTextView.setText(this.trackInfoTitle);
                } else {
                    titleTextView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, shoutcast and description blocks follow one pattern: a
            // non-empty value shows the heading, divider and text, and an empty value sets all
            // three to GONE.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if(artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if(artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if(artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if(artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if(albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if(albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }

                if(albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }

                if(albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if(yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if(yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }

                if(yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }

                if(yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if(shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if(shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }

                if(shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }

                if(shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if(descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if(descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text is laid out; before that,
                    // the scroll view has no height to scroll within.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio554185.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }

                if(descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }

                if(descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                // Live streams use StreamInfoTask unless their URI is the one that last gave no
                // info. Then the empty result is passed straight to onTrackInfoLoaded, without a
                // network call.
                if(item.source.isLiveStream()) {
                    if(this.hasNewLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        AsyncTaskCompleteListener asyncListener = new AsyncTaskCompleteListener() {
                            @Override
                            public final void onAsyncTaskComplete(Object task, Object data) {
                                ShoutcastInfo info = null;
                                // Anything other than a ShoutcastInfo is treated as null, which
                                // leads to the title-only result.
                                if(data != null && data instanceof ShoutcastInfo) {
                                    info = (ShoutcastInfo)data;
                                }

                                Audio554185.this.onTrackInfoLoaded(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(asyncListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    AsyncTaskCompleteListener asyncCompleteListener = new AsyncTaskCompleteListener() {
                        @Override
                        public final void onAsyncTaskComplete(Object task, Object data) {
                            // MusicInfo results go to Audio554185_TrackInfoLoadedListener. Other
                            // results go to onTrackInfoLoaded like a stream lookup.
                            if(data instanceof MusicInfo) {
                                new Audio554185_TrackInfoLoadedListener(Audio554185.this, item).onTrackInfo((MusicInfo)data);
                                return;
                            }

                            ShoutcastInfo info = null;
                            if(data != null && data instanceof ShoutcastInfo) {
                                info = (ShoutcastInfo)data;
                            }

                            Audio554185.this.onTrackInfoLoaded(item, info);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; other URIs go to
                    // UrlInfoTask.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(asyncCompleteListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is prefixed to the URI. Example: folder
                            // "music" and URI "a.mp3" give "music/a.mp3". An empty or null folder
                            // leaves the URI unchanged.
                            String albumPath = this.playlist.folder;
                            if(albumPath != null && !"".equals(albumPath)) {
                                path = albumPath + "/" + path;
                            }

                            // openFd throws an IOException for a missing asset, or for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio554185.this.removeDialog(3);
                                        Toast.makeText(Audio554185.this, R.string.track_info_unavailable, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(asyncCompleteListener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio554185.this, R.string.track_info_unavailable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no telephony radio. A null manager is treated as phone-capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone for ringtones. Any failure shows a toast and stops. Otherwise SetRingtoneService gets
     * the item, the folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setSystemSound(int trackIndex, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    if(audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 1 is RingtoneManager.TYPE_RINGTONE, so only the ringtone is refused on a
                    // device without telephony.
                    if(!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev872461.app997192.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev872461.app997192.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev872461.app997192.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the RingtoneManager types (ringtone 1, notification 2, alarm 4) to display names. Any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts, adds the URI when it is
     * shareable, and wraps the result in the listening_to string. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". With no title the URI alone is used. A
     * null item formats an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent svcIntentPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    svcIntentPlay.putExtra("com.mivorio.dev872461.app997192.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    svcIntentPlay.putExtra("com.mivorio.dev872461.app997192.extra.PLAYER_TYPE", 0);
                    this.startService(svcIntentPlay);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent svcIntent;
                if(id == R.id.pause) {
                    if(this.audioService != null) {
                        svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    }
                } else if(id == R.id.stop) {
                    if(this.audioService != null) {
                        svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    }
                } else if(id == R.id.prev) {
                    if(this.isCurrentPlaylistPlaying()) {
                        svcIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isCurrentPlaylistPlaying()) {
                        svcIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, it only sets
     * startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the pending start, so a menu built later does not begin animating.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play or pause buttons with the service. If the seek bar
     * is missing, nothing is updated. When the service holds another playlist or none, the
     * controls reset to "no track", the bar is disabled, and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            int timeTotal;
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    timeTotal = this.audioService.getDuration();
                    this.seekBar.setMax(timeTotal);
                    // The title is rewritten only when the title view was dropped, no text is
                    // stored, or the text is still "no track". This keeps an error message shown
                    // by a broadcast.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    timeTotal = this.audioService.getPosition();
                    // A position of -1 means unknown and shows as 0 with "0:00". The duration uses
                    // the same rule for the total time.
                    if(timeTotal != -1) {
                        this.seekBar.setProgress(timeTotal);
                        this.setCurrentTime(TimeFormat.format(timeTotal));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    timeTotal = this.audioService.getDuration();
                    if(timeTotal != -1) {
                        this.setTotalTime(TimeFormat.format(timeTotal));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        // Each call that reaches this line while playing posts another
                        // progressUpdater run. Each run reposts itself every 1000 ms while the
                        // service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only drags by the user seek,
                // and only while the service still holds this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio554185.this.audioService != null) {
                            if(Audio554185.this.isCurrentPlaylistPlaying()) {
                                Audio554185.this.audioService.seekTo(progress);
                            }

                            Audio554185.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the manager to load the playlist file, accepting it only within maxAge milliseconds.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.action.LOAD", null, this, Audio554185_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME", "Audio554185_playlist.json");
        svcIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(svcIntent);
    }

    /**
     * The playlist is passed to the manager through setLoadedPlaylist before the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.action.SAVE", null, this, Audio554185_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.FILENAME", "Audio554185_playlist.json");
        Audio554185_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(svcIntent);
    }

    /**
     * Shows exactly one of play or pause. Pause needs both an active player and the service
     * holding this playlist. Example: the service playing another playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlayerActive) {
        boolean isPlaying = isPlayerActive && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and uses the main color. Any other mode sets the plain
     * shuffle icon in the tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIconView = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIconView != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon in
     * the main and tint colors.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIconView = this.findViewById(R.id.indicator_repeat);
        if(repeatIconView != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Empty or null messages are skipped. One Toast is created with empty text and then reused by
     * setting its text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }

        }
    }

    /**
     * Looks up the view once and caches it. If the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String time) {
        if(this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }

    }

    /**
     * The view cached here is also the one the blink runnable and stopBlinking act on.
     */
    private void setCurrentTime(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * statusText is stored even when the view is missing, so saved state and later "no track"
     * checks see the newest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Forces the time visible after stopping, so a blink stopped mid-cycle does not leave it
     * hidden. Nothing happens until setCurrentTime has looked up the view.
     */
    private void stopBlinking() {
        if(this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Needs a bound cache service and a non-empty name. The file is looked for directly under the
     * service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign this.playlist first, so the matches check compares the service's
        // playlist against the new list itself. When they do not match, the new list's index is
        // moved to the service's playing item: first by item, then by URI. Example: the playing
        // item at index 3 in the old list and 5 in the new one gives setCurrentIndex(5).
        if(this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.init();
                if(!svcPlaylist.matches(this.playlist)) {
                    if(!svcPlaylist.isSameAs(newPlaylist)) {
                        // The service holds an unrelated playlist: it is left alone and not given
                        // this one.
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied, so saveListState stores the real state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Runs on every bind. It stores the service, refreshes the controls, and starts blinking if
     * paused on this playlist. If the service already holds the same non-empty playlist, this
     * screen adopts that instance so both share one object. If the service holds none, it gets
     * ours. A different list is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's LocalBinder, which hands over the service object through
            // serviceRef.
            Audio554185.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            Audio554185.this.serviceBound = true;
            Audio554185.this.refreshPlayerUi();
            if(Audio554185.this.audioService != null && Audio554185.this.isCurrentPlaylistPlaying() && Audio554185.this.audioService.getState() == AudioService.State.Paused) {
                if(Audio554185.this.blinkController != null) {
                    Audio554185.this.blinkController.start();
                }
            }

            if(Audio554185.this.playlist != null && Audio554185.this.audioService != null) {
                Playlist svcPlaylist = Audio554185.this.audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(Audio554185.this.playlist.isSameAs(svcPlaylist)) {
                        Audio554185.this.playlist = svcPlaylist;
                        Audio554185.this.audioService.retryCount = 0;
                        Audio554185.this.audioService.setPendingResume(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)Audio554185.this.recyclerView.getAdapter();
                        if(recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    Audio554185.this.audioService.setPlaylist(Audio554185.this.playlist);
                    Audio554185.this.audioService.retryCount = 0;
                    Audio554185.this.audioService.setPendingResume(false);
                }

                // The intent's index wins over pendingAutoPlay. Both are cleared once used, so the
                // start happens only once.
                if(Audio554185.this.autoPlayTrackIndex >= 0) {
                    Audio554185.this.playTrack(Audio554185.this.autoPlayTrackIndex);
                    Audio554185.this.autoPlayTrackIndex = -1;
                    Audio554185.this.pendingAutoPlay = false;
                } else if(Audio554185.this.pendingAutoPlay) {
                    Audio554185.this.playTrack(0);
                    Audio554185.this.pendingAutoPlay = false;
                }
            }

            // Icons follow the saved modes, since getShuffleMode and getRepeatMode check the
            // preferences first.
            Audio554185.this.updateShuffleIcon(Audio554185.this.getShuffleMode());
            Audio554185.this.updateRepeatIcon(Audio554185.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio554185.this.serviceBound = false;
        }
    };
    /**
     * After binding, the cache service is pointed at "audio_cache.dat" and the records in
     * "Audio554185_cache.dat" are merged in. A CacheSyncTask then checks them against the files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio554185.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            Audio554185.this.cacheBound = true;
            Audio554185.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio554185.this.audioCacheService.loadAndMerge("Audio554185_cache.dat");
            Audio554185.this.cacheSyncTask = new CacheSyncTask();
            Audio554185.this.cacheSyncTask.activity = Audio554185.this;
            Audio554185.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio554185.this.cacheBound = false;
            Audio554185.this.trackInfoDialog = null;
        }
    };
    /**
     * Copies the player position to the seek bar and time label, then reposts itself one second
     * later while the service plays. A -1 position sets progress -1, which the bar clamps to 0,
     * and shows "0:00". The chain stops when the seek bar or service is null or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio554185.this.audioService != null) {
                if(Audio554185.this.seekBar == null) {
                    return;
                }

                int currentPosition = Audio554185.this.audioService.getPosition();
                if(currentPosition != -1) {
                    Audio554185.this.seekBar.setProgress(currentPosition);
                    Audio554185.this.setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    Audio554185.this.seekBar.setProgress(currentPosition);
                    Audio554185.this.setCurrentTime("0:00");
                }

                if(Audio554185.this.audioService.isPlaying()) {
                    Audio554185.this.seekBar.postDelayed(Audio554185.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Turns the manager's replies into screen updates. LOADED and EXPANDED both adopt the
     * manager's playlist, apply the saved modes, sync it to the service and redraw. NOT_LOADED
     * starts an expansion. ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reset;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist storedPlaylist;
            if ("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reset is decided before this.playlist is replaced. It is true when the service's
                // list was the old one or it had none; it stays false without a service.
                reset = false;
                if(Audio554185.this.audioService != null) {
                    Playlist svcPlaylist = Audio554185.this.audioService.getPlaylist();
                    if(svcPlaylist != null) {
                        reset = svcPlaylist.isSameAs(Audio554185.this.playlist);
                    } else {
                        reset = true;
                    }
                }

                repeatMode = Audio554185.this.getRepeatMode();
                shuffleMode = Audio554185.this.getShuffleMode();
                storedPlaylist = Audio554185_PlaylistManager.getLoadedPlaylist();
                if(storedPlaylist != null) {
                    Audio554185.this.playlist = storedPlaylist;
                    Audio554185.this.playlist.repeatMode = repeatMode;
                    Audio554185.this.playlist.shuffleMode = shuffleMode;
                    Audio554185.this.syncServicePlaylist(Audio554185.this.playlist);

                    Audio554185.this.refreshPlaylistView();
                    Audio554185.this.updateShuffleIcon(Audio554185.this.getShuffleMode());
                    Audio554185.this.updateRepeatIcon(Audio554185.this.getRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager, with
                    // the modes just applied.
                    Audio554185.this.savePlaylist();
                    if(reset && Audio554185.this.audioService != null) {
                        Audio554185.this.audioService.setPlaylist(Audio554185.this.playlist);
                        Audio554185.this.audioService.retryCount = 0;
                    }

                    Audio554185.this.refreshPlayerUi();
                    if(Audio554185.this.audioService != null && Audio554185.this.isCurrentPlaylistPlaying() && Audio554185.this.audioService.getState() == AudioService.State.Paused) {
                        if(Audio554185.this.blinkController != null) {
                            Audio554185.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio554185.this.expandPlaylist();
            } else if ("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except there is no save, no refreshPlayerUi and no
                // blink check. The spinner stops even if no playlist came back.
                reset = false;
                if(Audio554185.this.audioService != null) {
                    Playlist svcPlaylist = Audio554185.this.audioService.getPlaylist();
                    if(svcPlaylist != null) {
                        reset = svcPlaylist.isSameAs(Audio554185.this.playlist);
                    } else {
                        reset = true;
                    }
                }

                repeatMode = Audio554185.this.getRepeatMode();
                shuffleMode = Audio554185.this.getShuffleMode();
                storedPlaylist = Audio554185_PlaylistManager.getLoadedPlaylist();
                if(storedPlaylist != null) {
                    Audio554185.this.playlist = storedPlaylist;
                    Audio554185.this.playlist.repeatMode = repeatMode;
                    Audio554185.this.playlist.shuffleMode = shuffleMode;
                    Audio554185.this.syncServicePlaylist(Audio554185.this.playlist);

                    Audio554185.this.refreshPlaylistView();
                    Audio554185.this.updateShuffleIcon(Audio554185.this.getShuffleMode());
                    Audio554185.this.updateRepeatIcon(Audio554185.this.getRepeatMode());
                    if(reset && Audio554185.this.audioService != null) {
                        Audio554185.this.audioService.setPlaylist(Audio554185.this.playlist);
                        Audio554185.this.audioService.retryCount = 0;
                    }
                }

                Audio554185.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev872461.app997192.Audio554185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev872461.app997192.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                    PlaylistStatus playlistManagerState = PlaylistStatus.valueOf(status);
                    switch(playlistManagerState) {
                        // Save and load errors return without changing the screen.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio554185.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The success toast names the sound type from the RINGTONE_TYPE extra, defaulting to ringtone.
     * A value outside the three known types makes getSoundTypeName throw. The error toast shows
     * the service's own message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev872461.app997192.SetRingtoneService.RINGTONE_SET".equals(action)) {
                String soundName = Audio554185.this.getSoundTypeName(intent.getIntExtra("com.mivorio.dev872461.app997192.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                Toast.makeText(Audio554185.this, Audio554185.this.getString(R.string.sound_set, soundName), Toast.LENGTH_LONG).show();
            } else if("com.mivorio.dev872461.app997192.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio554185.this, intent.getStringExtra("com.mivorio.dev872461.app997192.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * On the cache service's LOADED broadcast, checks the loaded records against the files again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cancel(true) on the old task makes it skip onPostExecute, so only the newest task
            // redraws the list.
            if(Audio554185.this.cacheSyncTask != null) {
                Audio554185.this.cacheSyncTask.cancel(true);
            }

            Audio554185.this.cacheSyncTask = new CacheSyncTask();
            Audio554185.this.cacheSyncTask.activity = Audio554185.this;
            Audio554185.this.cacheSyncTask.execute();
        }
    }

    /**
     * Everything is ignored while the service holds another playlist, so updates for a different
     * list never reach these controls. State changes update the buttons, time and blink, and then
     * redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio554185.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.mivorio.dev872461.app997192.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app997192.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                AudioService.State playerState = AudioService.State.valueOf(playerStateName);
                switch(playerState) {
                    case Preparing:
                        if(Audio554185.this.audioService != null) {
                            Audio554185.this.setTrackTitle(Audio554185.this.audioService.getNowPlayingText());
                        }

                        Audio554185.this.updatePlayPauseButtons(true);
                        Audio554185.this.stopBlinking();
                        if(Audio554185.this.seekBar != null) {
                            Audio554185.this.seekBar.setProgress(0);
                        }

                        Audio554185.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio554185.this.refreshPlayerUi();
                        Audio554185.this.updatePlayPauseButtons(true);
                        Audio554185.this.stopBlinking();
                        break;
                    case Paused:
                        Audio554185.this.updatePlayPauseButtons(false);
                        if(Audio554185.this.blinkController != null) {
                            Audio554185.this.blinkController.start();
                        }
                        break;
                    case Stopped:
                        if(Audio554185.this.seekBar == null) {
                            Audio554185.this.seekBar = Audio554185.this.findViewById(R.id.seekbar);
                        }

                        if(Audio554185.this.seekBar != null) {
                            Audio554185.this.seekBar.setProgress(0);
                        }

                        Audio554185.this.setCurrentTime("0:00");
                        Audio554185.this.updatePlayPauseButtons(false);
                        Audio554185.this.stopBlinking();
                        // When stopped, the title is blanked unless it already shows "no track".
                        if(Audio554185.this.statusText != null && !Audio554185.this.statusText.equals(Audio554185.this.getString(R.string.no_track))) {
                            Audio554185.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio554185.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int seekPosition;
                if("com.mivorio.dev872461.app997192.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio554185.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev872461.app997192.extra.SEEK_POSITION", 0);
                        Audio554185.this.seekBar.setProgress(seekPosition);
                        Audio554185.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else {
                    String nowPlayingText;
                    // An empty or missing text becomes "no track". While the service is stopped
                    // and the title is something else, the new text is replaced by "" so no stale
                    // title appears.
                    if("com.mivorio.dev872461.app997192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.NOW_PLAYING_TEXT");
                        if(nowPlayingText != null && nowPlayingText.length() != 0) {
                            if(Audio554185.this.audioService != null && Audio554185.this.audioService.getState() == AudioService.State.Stopped && Audio554185.this.statusText != null && !Audio554185.this.statusText.equals(Audio554185.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = Audio554185.this.getString(R.string.no_track);
                        }

                        Audio554185.this.setTrackTitle(nowPlayingText);
                    } else if("com.mivorio.dev872461.app997192.broadcast.ERROR".equals(action)) {
                        // Error messages replace the title. A null message leaves the title
                        // unchanged.
                        nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app997192.extra.ERROR_MESSAGE");
                        if(nowPlayingText != null) {
                            Audio554185.this.setTrackTitle(nowPlayingText);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the player
     * state. It runs on a background thread reading the activity's fields, and the activity
     * reference must be set before execute. It returns whether any record changed; only then does
     * onPostExecute redraw the rows, on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554185 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Skipped after a cancel. The Boolean result is unboxed here.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, the records are also matched to playback. Without one, only the
                // file checks in the second loop run.
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty(). The isCurrentPlaylist checks below also keep any row from
                    // being treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    // isCancelled is checked before each row, so a cancel stops the loop after the
                    // row in progress.
                    for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if(cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose cache is
                                // disabled, loses the mark. Example: the file was deleted outside
                                // the app, so setDownloaded(uri, false).
                                if(cacheItem.downloaded) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued rows start downloading here when auto-download is on.
                                // This does not count as a change.
                                if(autoDownload && status == CacheItem.Status.QUEUED) {
                                    if(item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !currentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the player.
                            // In any other player state the row is skipped and not counted as
                            // changed.
                            if(isCurrentPlaylist && currentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // File checks only: records that still match their files are skipped through
                    // continue, and every other cached row is counted as changed.
                    int itemCount = this.activity.playlist.size();

                    for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            if(cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to the Boolean that onPostExecute unboxes.
            return changed;
        }
    }
}
