package com.peltanix.yelyelpramukaoffline;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * Implements the button click listener and PlaylistAdapter's selection and context menu callbacks,
 * so taps and long presses on list rows come back to onItemSelected, buildItemContextMenu and
 * onContextItemSelected here.
 */
public class Audio455461 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Background color of the music controls bar; onToolbarSwatchReady is the only place that sets
     * it, and only when the swatch color is not -1.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads it from ThemeHelper; the share actions pass it to
     * ThemeHelper.getTitle for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Sound type (CONTEXT_MENU_RINGTONE, _NOTIFICATION or _ALARM) waiting on a permission step, or
     * -1 when none. It is also used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which tone to set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode. Every finish, cancel or denial path resets
     * both fields to -1 together.
     */
    private int pendingItemId = -1;

    /**
     * Each receiver field is non-null only while registered: onStart registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null.
     * ringtoneReceiver and playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Service instance taken from the binder in serviceConnection. It is null before the first
     * connection and after onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. When it is null, the download, no-autoplay download and
     * delete actions fall back to starting AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keeps onStart from binding the cache service twice. It is cleared in onStop after unbinding
     * and in onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation started on each cache service connection; onStop cancels it so it
     * stops walking the list once the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated track info layout. onPrepareDialog fills its fields and onSaveInstanceState reads
     * the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved with the instance state, reset to 0
     * for each newly loaded item, and reapplied in a post after layout so the restored dialog
     * opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. A null or empty value hides that section's heading,
     * divider line and text; all of them are saved and restored so a recreated dialog shows the
     * same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved as a parcelable, and a
     * non-null value on restore marks track info as pending, which also makes onCreate pass 0 as
     * the playlist load age.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is canceled when the progress dialog is canceled and in onDestroy,
     * and cleared as soon as its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * mediaUri of the last live stream whose info came back empty; isNewHtml compares against it
     * so that stream is not fetched again. volatile so the value written by one thread is seen by
     * others, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list is filled through the playlist manager's load/expand path rather than
     * built inline in onCreate. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing from the first track once both the playlist and the service exist.
     * refreshPlaylistAdapter and serviceConnection consume it and set it back to false.
     */
    private boolean startPlaybackPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null before the menu exists or when the menu has no
     * refresh action. startRefreshAnim and stopRefreshAnim expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found. It is saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true for expandable
     * playlists; otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sound type codes sent to SetRingtoneService as RINGTONE_TYPE and mapped to display names by
     * getSoundTypeName, which throws for any other value.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 4;

    /**
     * Group ids for context menu items. Each item is added with its action as the group and the
     * playlist index as the item id, and onContextItemSelected switches on the group. The first
     * three also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_AND_CLOSE = 15;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ITEM = 19;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;

    /**
     * Playlist shown by the list. It can be replaced by the service's own copy when both are the
     * same playlist, or by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once both the
     * playlist and the service are available and then reset to -1, so it plays only once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheObserver cacheObserver;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static and shared by all instances.
     */
    private static boolean enabledByDefault = true;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Default color of the control texts and icons until applyToolbarColors derives one from the
     * toolbar theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint of the shuffle and repeat icons while their mode is off; updateShuffleIcon and
     * updateRepeatIcon switch to textColor when a mode is on.
     */
    private int accentColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind again before the connection
     * arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending = false;

    /**
     * These flags decide which tone and share items buildItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between keeping the share item always in the toolbar and removing it from the
     * options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * True while the track info dialog is up. OK or cancel clears it, and onPrepareDialog fills
     * nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the paused-time blink: when true the next tick shows the current time label, when
     * false it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; the track info callbacks use it
     * to reach the UI from task threads.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker, with the key "material", whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455461_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override, and the superclass version is not called, so leaving through Home runs no
     * code here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcast manager used for registering and unregistering all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455461_activity_title);

        // The player controls live in a ViewStub, so they are inflated here before the buttons are
        // looked up by id; if the stub is missing, the controls are simply not wired.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayingState toggles their
        // visibility often; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its items, so adapter changes do not force the
        // RecyclerView to lay itself out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is read only once per instance.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }

        // True while the track info dialog is showing or its info is still being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restores the track info dialog state; a saved pendingItem means a fetch was running
            // when the activity was destroyed, so info counts as pending even if the dialog flag
            // was false.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is put back on the title view right away, before the
            // service reconnects and refreshes it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags rebuild the options menu and the refresh spinner as they were
            // before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing "AutoPlayTrack" extra leaves auto play off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is already loading or expanding, nothing is started here and the
        // activity waits for that work's broadcast; otherwise the playlist source is chosen now.
        if (!Audio455461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh item, and their content comes back later
                // through PlaylistManagerReceiver.
                needRefreshAction = true;
                // A maximum age of 0 is passed instead of one day while a track info dialog is
                // showing or pending.
                loadPlaylistFromFile(trackInfoPending || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Expand the hard-coded playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio455461/playlist_882268_702704_455461";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio455461_track_files);
                String[] titles = resources.getStringArray(R.array.Audio455461_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio455461_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio455461_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                // Leaving this labeled block early skips setting the timestamp and the FINISHED
                // state.
                expansion:
                {
                    // All four arrays must exist and have the same length; otherwise items stays
                    // null, while the timestamp and FINISHED state are still set. For example, 10
                    // files with 9 titles gives no items.
                    if (files != null && titles != null && descriptions != null && types != null &&
                            files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        expander.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, n = files.length; i < n; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELED) {
                                // Canceling the expansion operation
                                break expansion;
                            }

                            String file = files[i];
                            // Enum.valueOf throws IllegalArgumentException when a type string is
                            // not the exact name of an AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.mediaUri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                // Shuffle and repeat come from the saved preferences, so the new playlist starts
                // in the user's last modes.
                expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The built playlist is shown at once; refreshPlaylistAdapter can also start auto
                // play if the service is already bound.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Shows the refresh spinner while an expansion started by an earlier instance is still
            // running.
            if (Audio455461_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        // The window manager's default display gives the current rotation; without a display the
        // field stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Set the player control colors to look good against the toolbar color
     *
     * @param iconColor Text and icon color, or -1 if it should be derived from the toolbar theme
     */
    private void applyToolbarColors(int iconColor) {
        // -1 is the marker for deriving the color: textColor becomes the contrast color of the
        // toolbar theme's background, and if the theme attribute is missing (0) textColor keeps
        // its previous value.
        if (iconColor == -1) {
            int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int bgColor = ThemeAttrs.getBackgroundColor(this, toolbarThemeResId);
                textColor = ThemeAttrs.getContrastColor(bgColor);
            }
        }
        else {
            textColor = iconColor;
        }
        // If the alt color doesn't pop against the background, accentColor falls back to textColor
        accentColor = textColor;
        // Theme lookup is repeated because the accent must be computed against the toolbar
        // background even when the caller supplied the text color.
        int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int bgColor = ThemeAttrs.getBackgroundColor(this, toolbarThemeResId);
            accentColor = ThemeAttrs.getAccentColor(bgColor, textColor);
        }
        // Play, pause, previous, next and the time and title texts take textColor; shuffle and
        // repeat take accentColor, their off look.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextAndIconColor) {
        // A toolbarColor of -1 means no background color is known, so the bar keeps its
        // background; the text and icon color is still applied, and a value of -1 there makes
        // applyToolbarColors derive it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout lin = findViewById(R.id.music_controls);
            if (lin != null) {
                lin.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextAndIconColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is read on every start, so a change made elsewhere applies when this
        // screen returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Starts and binds the service at most once per started period; serviceBindPending blocks
        // a second bind before onServiceConnected has run.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Launch and then bind to the service
            Intent serviceIntent = new Intent("com.peltanix.yelyelpramukaoffline.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; cacheServiceConnection then
        // switches it to the shared cache file.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receives the audio service's state, text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them unless the service is playing this activity's
        // playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Receives the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peltanix.yelyelpramukaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's load, save, expand and error broadcasts for this
        // activity's action prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Without a bound service this shows the disabled "no track" state; serviceConnection
        // refreshes the controls again when the service connects.
        refreshPlayerUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an EXPANDED status starts a new expansion,
        // and a SAVED status reloads the file with a maximum age of one day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio455461_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Stores the list's scroll position, player state and current track so
        // refreshPlaylistAdapter can scroll back to the same row.
        super.onPause();
        savePlaylistPosition();
        retainingForConfigChange = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout when the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written out only when the manager is neither saving nor expanding at
        // this moment.
        if (playlistExpandable && !Audio455461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Canceling stops the sync loop between items; a canceled task also skips the list refresh
        // in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears serviceBindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped; setTrackTitle and refreshPlayerUi look them up again
        // when needed.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any deferred start.
        stopRefreshAnim();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callback does not post work to an activity that is
        // being destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // pendingItem is written only when a fetch is running; on restore its presence marks track
        // info as pending.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // offset is not written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info strings are always written, null included, so a restore reproduces the dialog
        // exactly.
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void expandPlaylist() {
        // The expansion runs in the playlist manager service: this method hands it a playlist
        // shell carrying path, modes and class name, plus the ids of the four resource arrays it
        // fills the items from.
        Intent intent = new Intent("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455461_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio455461/playlist_882268_702704_455461";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shell is passed through a static setter on the manager, not through the intent, so
        // it must be set before the service starts.
        Audio455461_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455461_track_files);
        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455461_track_titles);
        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455461_track_descriptions);
        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455461_track_types);
        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", "Audio455461_playlist.json");
        // The manager also writes the expanded playlist to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnim();
    }

    private void refreshPlaylistAdapter() {
        // Safe to call before the view exists; nothing happens without the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap the playlist into it, keeping its
        // context menu and selection listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by savePlaylistPosition, or to row 0 if
        // none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the playlist if requested
        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or paused on a different
            // playlist; a service already playing or paused on this playlist is left alone. Either
            // way the index is used up. For example, index 2 with a stopped service plays track 2
            // and sets autoPlayTrackIndex to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an auto play index, playback starts from track 0 only when
                // startPlaybackPending asked for it.
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Called when a track in the list is selected.
     *
     * @param id Index of the track selected
     */
    @Override
    public final void onItemSelected(int id) {
        // Negative ids do not name a track, so they are ignored.
        if (id < 0) {
            return;
        }

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play a given track.
     *
     * @param index Index of the track to play
     */
    private void playTrack(int index) {
        // The activity playlist's current index moves first; the item is then read through the
        // adapter's playlist, which is normally the same object.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null
                ? (listAdapter.playlist != null ? listAdapter.playlist.getItem(index) : null)
                : null;
        // Nothing is sent without a resolvable item or a bound service. startPosition 0 with
        // resume turned off makes the track play from its start rather than from a saved position.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Tell the audio service to play
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio455461.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent and the method
            // returns early; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Named preference file for the repeat and shuffle modes. It is separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.peltanix.yelyelpramukaoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service and to the activity's playlist, then stored with
        // commit, which writes synchronously so the next getRepeatMode already sees it. Menu calls
        // pass a null message and so show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the mode in both the activity's and the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle each time SHUFFLE is turned on.
                playlist.shuffle();
            }
        }
        // The service may hold its own copy of the playlist, so its mode and shuffle order are
        // updated too.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist
                boolean shuffleCreated = false;
                if (playlist != null) {
                    Playlist activityPlaylist = playlist;
                    if (activityPlaylist == null || activityPlaylist.shuffleOrder == null) {
                        // No shuffle order to copy
                    }
                    else if (servicePlaylist.items != null &&
                            servicePlaylist.items.size() > 0 &&
                            activityPlaylist.shuffleOrder.size() != servicePlaylist.items.size()) {
                        // Shuffle order doesn't match the service playlist's size
                    }
                    else {
                        // The copy constructor gives the service its own list, so later changes to
                        // one order do not change the other.
                        servicePlaylist.shuffleOrder = new ArrayList<Integer>(activityPlaylist.shuffleOrder);
                        shuffleCreated = true;
                    }
                }
                if (!shuffleCreated) {
                    // Just recreate the shuffle list from scratch
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved under "PLAYLIST_MODE" with commit, so getShuffleMode reads the new mode at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show Toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Enum.valueOf never returns null and throws for an unknown name, so the fallback
            // below runs only when there are no preferences; with preferences the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fall back to the activity's playlist, then the service
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // As with the repeat mode, a stored name must be a ShuffleMode constant, and the
            // fallback runs only without preferences; the default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the activity's playlist, then the service
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Save the list position and the playlist state to the private preferences.
     */
    private void savePlaylistPosition() {
        // Nothing is written when the layout manager does not exist.
        int index = 0;
        if (layoutManager != null) {
            // NO_POSITION, for example when no row fits fully on screen, is stored as row 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and current track index are stored only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, the share item is forced into the toolbar with its share icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is wanted, and a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnim();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle radio item that matches the stored mode: SEQUENTIAL checks "off", any
        // other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK maps to "single", ALL_TRACKS to "all", and OFF or any other value
                // keeps the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        // Repeat is off
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the item was handled here and keeps super.onOptionsItemSelected from
        // running.
        boolean retval = false;
        switch (item.getItemId()) {
            // This action always shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            // Repeat items act only when a playlist exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            // Shuffle items leave retval false, so the superclass also receives them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retval = true;
                break;
            // Share text is built from the service when it is active: its now-playing text, unless
            // that is the no_track string, plus the current item's URI when the item is remote.
            // Otherwise the activity playlist's current item is used, and an empty result falls
            // back to the theme title.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.mediaUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                retval = true;
                break;
            }
            // The list position is saved first so the expanded playlist reopens at the same row
            // through refreshPlaylistAdapter.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            default:
                break;
        }
        // Anything not handled here goes to the superclass.
        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the Service is playing the current playlist.
     *
     * @return True if the Service is playing the current playlist
     */
    private boolean isCurrentPlaylistPlaying() {
        // Decides whether the controls follow the service: the service must be bound and its
        // playlist must count as the same as this activity's.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void buildItemContextMenu(ContextMenu menu, int id) {
        // Items are added only for a valid index; the track info item appears only when the item
        // itself can be read, in which case the header shows its title.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a phone radio, checked through hasCellularRadio.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Item ids are playlist indexes, so -1 is not one of these items and goes to the
        // superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
            // pendingItem.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Each tone needs the write-settings permission first (on API 23 and later), then
            // storage permission; the write-settings path resumes through onActivityResult.
            case CONTEXT_MENU_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermissionThenSetTone(CONTEXT_MENU_RINGTONE, id);
                }
                else {
                    ensureWriteSettingsThenSetTone(CONTEXT_MENU_RINGTONE, id);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (!notificationSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermissionThenSetTone(CONTEXT_MENU_NOTIFICATION, id);
                }
                else {
                    ensureWriteSettingsThenSetTone(CONTEXT_MENU_NOTIFICATION, id);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (!alarmSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermissionThenSetTone(CONTEXT_MENU_ALARM, id);
                }
                else {
                    ensureWriteSettingsThenSetTone(CONTEXT_MENU_ALARM, id);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        String message = buildNowPlayingText(item);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    ThemeHelper.getTitle(this, themeIndex));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Builds a PendingIntent that asks AudioService to play this track of this playlist,
            // with a second PendingIntent that reloads the playlist file. The cache service
            // receives it with the download as the autoplay intent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps PendingIntents for different tracks apart,
                        // because the system treats intents that differ only in extras as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        String title = item.title;

                        Intent audioIntent = new Intent("com.peltanix.yelyelpramukaoffline.audio.action.PLAY",
                                null, Audio455461.this, AudioService.class);
                        audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455461_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio455461_PlaylistManager.createLoadIntent(
                                Audio455461.this, "Audio455461_playlist.json");
                        audioIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio455461.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audio455461.this,
                                requestCode, audioIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The bound service is called directly; otherwise the same download is
                            // requested through a DOWNLOAD intent carrying the URI, the autoplay
                            // flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item.mediaUri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntentFollowup = new Intent("com.peltanix.yelyelpramukaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntentFollowup.putExtra("com.peltanix.yelyelpramukaoffline.extra.FROM_URI", item.mediaUri);
                                serviceIntentFollowup.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUTOPLAY", true);
                                serviceIntentFollowup.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntentFollowup);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_NO_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download with autoplay off, either directly or through the
                        // DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.download(item.mediaUri);
                        }
                        else {
                            Intent serviceIntentFollowup = new Intent("com.peltanix.yelyelpramukaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntentFollowup.putExtra("com.peltanix.yelyelpramukaoffline.extra.FROM_URI", item.mediaUri);
                            serviceIntentFollowup.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUTOPLAY", false);
                            startService(serviceIntentFollowup);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service, because the item's cache state must be
                // read first.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        String mediaUri = item.mediaUri;
                        if (cacheService.cacheMap != null && mediaUri != null && mediaUri.length() > 0) {
                            CacheItem.State state = cacheService.cacheMap.getState(mediaUri);
                            // Only queued or running downloads can be canceled
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                // The FileDownloader is asked to cancel by URI, with the current
                                // time and the cache service's current file name.
                                Intent cancelIntent = new Intent("com.peltanix.yelyelpramukaoffline.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.FROM_URI", mediaUri);
                                cancelIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both play items only start the track; neither closes the screen.
            case CONTEXT_MENU_PLAY_TRACK: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PLAY_TRACK_AND_CLOSE: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio455461.this,
                            audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio455461.this,
                            audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_RESTART: {
                // On the current track, restart seeks the service to 0 and also clears the cached
                // position; on any other track only the cached position is reset, which needs the
                // cache service. The list redraws when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getMediaUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getMediaUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case CONTEXT_MENU_DELETE_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.mediaUri);
                        }
                        else {
                            Intent serviceActionDelete = new Intent("com.peltanix.yelyelpramukaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceActionDelete.putExtra("com.peltanix.yelyelpramukaoffline.extra.FROM_URI", item.mediaUri);
                            startService(serviceActionDelete);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // All handled groups report the item as consumed.
        return true;
    }

    private void ensureStoragePermissionThenSetTone(int soundType, int id) {
        // Stores the request first, so the dialog listeners and onRequestPermissionsResult can
        // find it later.
        pendingRequestCode = soundType;
        pendingItemId = id;
        int permission = ContextCompat.checkSelfPermission(
                Audio455461.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the confirm dialog explains it first; OK
            // requests the permission with the stored request code, and Cancel, another button or
            // dismissing clears the pending request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The result arrives in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio455461.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // We canceled the alert dialog, so clean-up
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // We canceled the alert dialog, so clean-up
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // The sound type itself is the request code, so onRequestPermissionsResult can
                // route the result.
                ActivityCompat.requestPermissions(Audio455461.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // We have permission, so just run it
            switch (soundType) {
                case CONTEXT_MENU_RINGTONE:
                    // Permission is already granted, so the tone is set at once; pendingItemId
                    // still holds the id stored above.
                    setAsSound(pendingItemId, SET_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(pendingItemId, SET_NOTIFICATION_SOUND);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSound(pendingItemId, SET_ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which value it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type stored when asking. An empty grantResults array, as
        // when the request is interrupted, sets nothing. Pending state is cleared whatever the
        // outcome.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_NOTIFICATION_SOUND);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void ensureWriteSettingsThenSetTone(int soundType, int id) {
        // The request is stored so onActivityResult can continue with the storage step after the
        // settings screen.
        pendingRequestCode = soundType;
        pendingItemId = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The result arrives in onActivityResult()
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's own package.
                        settingsIntent.setData(Uri.parse("package:com.peltanix.yelyelpramukaoffline"));
                        startActivityForResult(settingsIntent, Audio455461.REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // We canceled the alert dialog, so clean-up
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // We canceled the alert dialog, so clean-up
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean permitted;
        // Settings.System.canWrite exists from API 23; on older releases the permission comes with
        // installation, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * Result code for the write-settings screen, which onActivityResult matches.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Called by the background task when the track info has been retrieved.
     *
     * @param item Track item whose info was retrieved
     * @param info The track info retrieved from the server
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata info) {
        // Task fields are cleared at once on the calling thread, while the dialog work is posted
        // to the main thread, since the callback can arrive from a task.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no info, or the shared empty info, the dialog shows only the item title
                    // and leaves the server section blank.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        String br = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line. For example, item
                        // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + br + br + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online, followed by
                        // current, unique, peak and maximum listeners and the bitrate, one per
                        // line.
                        trackShoutcast = getString(info.status == 0
                                ? R.string.metadata_status_offline : R.string.metadata_status_online) + br +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always emptied here, so those rows are hidden for
                    // fetched info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose page told nothing is not asked again
                    if (info == TrackMetadata.empty() && item.type.isLiveStream())
                        lastBadHtml = item.mediaUri;
                }
            });
        }
    }

    /**
     * Check if the given string differs from the last bad one
     *
     * @param html String or null
     * @return true if we should start processing it or false if we should ignore it
     */
    private boolean isNewHtml(String html) {
        // Note: This is not a wrapper for lastBadHtml.equals(html) since lastBadHtml may be null!
        boolean result = false;
        // A null string is never new, so a null URI never starts a fetch. With lastBadHtml null,
        // any non-null string is new.
        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; onPrepareDialog fills them
        // every time they are shown.
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
                // can reach its views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog; cancelling it stops the running fetch and
                // removes the dialog so it is built fresh next time.
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dlg) {
        // Runs on every show, including the re-show after recreation, so all content comes from
        // the track fields.
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            // If the dialog flag is already cleared or no layout exists, the views are left as
            // they are.
            if (!showingTrackInfo || trackInfoView == null) {
                // no longer showing the track info dialog
                return;
            }
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the "track has no title" text instead.
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleView.setText(trackTitle);
                }
                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, server info, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
                if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                if (artistView != null) {
                    artistView.setText(trackArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
                if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                if (artistView != null) { artistView.setVisibility(View.GONE); }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
                if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                if (albumView != null) {
                    albumView.setText(trackAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
                if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                if (albumView != null) { albumView.setVisibility(View.GONE); }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
                if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                if (yearView != null) {
                    yearView.setText(trackYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
                if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                if (yearView != null) { yearView.setVisibility(View.GONE); }
            }
            View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutCastHeadingView != null) {
                    shoutCastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutCastLineView != null) { shoutCastLineView.setVisibility(View.VISIBLE); }
                if (shoutCastTextView != null) {
                    shoutCastTextView.setText(trackShoutcast);
                    shoutCastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutCastHeadingView != null) {
                    shoutCastHeadingView.setVisibility(View.GONE);
                }
                if (shoutCastLineView != null) { shoutCastLineView.setVisibility(View.GONE); }
                if (shoutCastTextView != null) {
                    shoutCastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a post, after layout, so the view already has its
                    // content height when scrollTo runs.
                    final ScrollView scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            return;
        }
        else if (id != DIALOG_GETTING_TRACK_INFO) {
            return;
        }

        // Preparing the progress dialog is what starts the fetch; without a pending item the
        // dialog is removed in a post, after this show finishes.
        final AudioItem item = pendingItem;
        if (item == null) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            return;
        }

        if (item.type.isLiveStream()) {
            // A live stream is fetched unless its URI is the one that last gave no info; in that
            // case the empty result is reported at once, without a network call.
            if (isNewHtml(item.mediaUri)) {
                pendingItem = item;
                final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                    @Override
                    public void infoReady(TrackMetadata info) {
                        onTrackInfoLoaded(item, info);
                    }
                };
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                infoTask = shoutcastTask;
                shoutcastTask.execute(new String[] {item.mediaUri});
            }
            else {
                onTrackInfoLoaded(item, TrackMetadata.empty());
            }
            return;
        }

        pendingItem = item;
        // For non-live items the callback ignores the fetched info and passes null, so the dialog
        // shows only the title and description.
        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
            @Override
            public void infoReady(TrackMetadata info) {
                onTrackInfoLoaded(item, null);
            }
        };
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;
            try {
                // Asset paths get the playlist folder in front when one is set; for example folder
                // "music" and URI "a.mp3" open "music/a.mp3".
                String mediaUri = item.mediaUri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    mediaUri = folder + "/" + mediaUri;
                }
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(mediaUri)});
            }
            catch (IOException e) {
                // If the asset cannot be opened, the dialog still gets its title-only result
                // through a posted call.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTrackInfoLoaded(item, null);
                        }
                    });
                }
            }
        }
        else {
            // Download it and see what it says
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            // Other items are read by StreamInfoTask from their URI.
            infoTask = streamTask;
            streamTask.execute(new String[] {item.mediaUri});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the storage step is retried only if writing is now allowed
        // and the request is still pending; otherwise the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // We can write settings, so re-try now
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermissionThenSetTone(pendingRequestCode, pendingItemId);
                }
            }
            else {
                // The user denied our request to write settings
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCellularRadio() {
        // If we don't have a phone, we can't set ringtones
        boolean hasCellularRadio;
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellularRadio = true;
        }
        else {
            hasCellularRadio = false;
        }
        return hasCellularRadio;
    }

    /**
     * Set the given playlist item as a ringtone, notification or alarm sound
     *
     * @param position Index of the item in the playlist
     * @param type Type of the sound to set
     */
    private void setAsSound(int position, final int type) {
        AudioItem item = null;

        // Needs mounted external storage, a valid index, and an item that is not a live stream; a
        // ringtone also needs a phone radio. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        if (!hasCellularRadio() && type == SET_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its answer comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio455461.this, SetRingtoneService.class);
                        intent.putExtra("com.peltanix.yelyelpramukaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.peltanix.yelyelpramukaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peltanix.yelyelpramukaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three SET_ codes are valid; any other value throws IllegalArgumentException.
        String typeName = null;
        switch (type) {
            case SET_RINGTONE: typeName = getString(R.string.ringtone); break;
            case SET_NOTIFICATION_SOUND: typeName = getString(R.string.notification_sound); break;
            case SET_ALARM_SOUND: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Build the "listening to" text for the given item: title, optional details in
     * parentheses and, for remote items, the URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Details follow the title in parentheses, joined by ", ", in the order artist, album,
        // year. For example title "Song", artist "A" and album "B" give "Song (A, B)". Remote
        // items get a space and their URI added; without a title only the URI is used. The text
        // always goes through the listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.mediaUri : title;
            }
            else {
                String mediaUri = item.mediaUri;
                if (mediaUri != null && mediaUri.length() > 0) {
                    text = item.mediaUri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(String message) {
        // Empty or null messages are dropped; the single cached toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Perform action when the user clicks a button
     */
    @Override
    public void onClick(View v) {
        // Play hands the activity's playlist to the service and plays its current index; pause and
        // stop just send the matching action. All three do nothing without a bound service.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio455461.this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TRACK_INDEX", index);
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio455461.this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio455461.this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service;
            // otherwise only the activity's current index moves and the list redraws, without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio455461.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio455461.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receiver for state broadcasts from the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Only compares the broadcast action against the set and error actions; no UI changes
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.peltanix.yelyelpramukaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peltanix.yelyelpramukaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for state transition broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so they do not overwrite this screen's
            // controls.
            boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (!currentPlaylistPlaying) {
                // The service is playing a different playlist
                return;
            }

            if ("com.peltanix.yelyelpramukaoffline.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.State state;
                String stateName = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.STATE");
                intent.getIntExtra("com.peltanix.yelyelpramukaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.State constant;
                // Enum.valueOf throws otherwise, including for null.
                state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Stopped zeroes the position, shows play and blanks the title unless it
                    // already reads no_track; Playing refreshes everything; Paused shows play and
                    // starts blinking the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the SeekBar since it's no longer relevant
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingState(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayingState(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayingState(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the playlist list icons to reflect the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.peltanix.yelyelpramukaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar reference exists.
                if (seekBar != null) {
                    // Set the progress bar to its new position
                    int seekPosition = intent.getIntExtra("com.peltanix.yelyelpramukaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.peltanix.yelyelpramukaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. A stopped service blanks the title instead, unless
                // the title already reads no_track.
                String text = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.peltanix.yelyelpramukaoffline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.peltanix.yelyelpramukaoffline.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Service connection for binding to the audio service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the connection flag is set before the
            // UI refresh so later binds are skipped.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first; if the service is paused on this playlist, the
            // time starts blinking.
            refreshPlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
                    AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If the service already holds the same
                // playlist, the activity adopts the service's object, so both share one current
                // index and shuffle order.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter listViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listViewAdapter != null) {
                            listViewAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto play index wins over startPlaybackPending, and both requests are
                // cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the stored modes, which may differ from what the service reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * Service connection for binding to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is pointed at the shared "audio_cache.dat" file. With no map, it
            // switches with false. With a map on a different file, it switches with true when no
            // file name is set; otherwise it first registers and saves the old map under its name,
            // then switches with false.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open
            // Switches the service to the shared cache file. The previously open file is saved and
            // closed first so its entries are not lost.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchToFile(cacheFileName, true);
                        }
                        else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.switchToFile(cacheFileName, false);
                        }
                    }
                }
                else {
                    cacheService.switchToFile(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFileName = "Audio455461_cache.dat";
            // This activity's own cache file is merged into the shared one and deleted through
            // AudioCacheLoader, unless it is marked not found or is already the current file.
            if (activityCacheFileName.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFileName)
                    && !activityCacheFileName.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Each cache connection starts a new sync task, which reads this activity's playlist
            // and services from its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455461.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the bound flag and the observer.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Set the UI to reflect the playing state.
     *
     * @param isPlaying Whether the audio is playing
     */
    private void setPlayingState(boolean isPlaying) {
        // The pause button shows only when playing on this playlist; in every other case the play
        // button shows.
        if (isPlaying && isCurrentPlaylistPlaying()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) { playButton.setVisibility(View.GONE); }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) { pauseButton.setVisibility(View.VISIBLE); }
        }
        else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) { playButton.setVisibility(View.VISIBLE); }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Update the shuffle indicator icon
     * @param mode New shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE is tinted with textColor; SEQUENTIAL or any other value resets the shuffle
        // drawable and tints it with accentColor.
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both
        // tinted with textColor; OFF uses the plain drawable in accentColor.
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the icon ends up tinted
                    // with textColor.
                    repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String totalTimeStr) {
        // The time label views are looked up once and then reused.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeStr);
        }
    }

    private void setCurrentTimeText(String currTimeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currTimeStr);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text still
        // survives recreation.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        // Each run flips the current time label between visible and invisible while playback is
        // paused.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        // The running flag keeps repeated Paused broadcasts from posting the runnable more than
        // once.
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.intervalMillis);
                blinkTask.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Without a looked-up time label nothing is removed and running keeps its value; otherwise
        // the label is left visible.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the service is gone or no seek bar reference exists; while the service
            // plays, it posts itself again after one second.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    // A position of -1 shows "0:00".
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update again in a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void refreshPlayerUi() {
        // The seek bar is looked up again on every refresh, since onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the bound service is on this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Service is bound and its playlist is the one we're currently showing
                seekBar.setEnabled(true);
                // An active service sets the bar's range to its duration. The service's text
                // replaces the title only when no title view is cached, no text is stored, or the
                // title reads no_track.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total time.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second position updater while playing.
                    if (audioService.isPlaying()) {
                        // Schedule this callback for after a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only when the
                // service is still on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set in code (fromUser false) updates
                        // nothing here.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio455461.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // The play/pause buttons follow whether the service is playing.
                setPlayingState(audioService.isPlaying());
            }
            else {
                // Disable the controls
                seekBar.setEnabled(false);
                // With no matching service the bar is disabled and zeroed, both times read "0:00",
                // the title reads no_track, blinking stops and the list redraws.
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startRefreshAnim() {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // The refresh item isn't there yet; start once the menu is created
        startProgressWhenReady = true;
    }

    private void stopRefreshAnim() {
        // Collapsing also drops any deferred start, so a later menu creation will not start the
        // spinner.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver start an expansion.
        Intent serviceIntent = new Intent("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.LOAD",
                null, Audio455461.this, Audio455461_PlaylistManager.class);
        serviceIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", "Audio455461_playlist.json");
        serviceIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private void savePlaylistToFile() {
        // The playlist to save is handed over through the static setter before the service starts,
        // just as in expandPlaylist.
        Intent serviceIntent = new Intent("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.SAVE",
                null, Audio455461.this, Audio455461_PlaylistManager.class);
        serviceIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", "Audio455461_playlist.json");
        Audio455461_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Hand the given playlist to the service, selecting the service's current track in it
     * when the service was playing another copy of the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a bound service and a new playlist. When the service has no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                Playlist activityPlaylist = playlist;
                boolean samePlaylist = true;
                // The same object, or one equal field by field (path, id, expansion type, folder,
                // modes, class name, timestamp, items and shuffle order), needs no track matching.
                if (activityPlaylist != servicePlaylist) {
                    if (activityPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.path, activityPlaylist.path)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, activityPlaylist.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.expansionType, activityPlaylist.expansionType)
                                || !ObjectUtils.equal(servicePlaylist.folder, activityPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.className, activityPlaylist.className)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, activityPlaylist.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, activityPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    }
                    else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service playlist that does not count as the same as the new one is left
                    // alone, and the method returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept if it still points at the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    search:
                    {
                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // Search by the item itself first
                                byItem:
                                {
                                    // The first pass looks for an item equal to the playing one.
                                    // Breaking out of the labeled block keeps the index found;
                                    // reaching the end sets -1.
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                // The second pass compares media URIs ignoring case. For example,
                                // if the playing item's URI matches new item 5 though the items
                                // differ, index 5 is kept.
                                if (index == -1) {
                                    // Then by its media URI
                                    String mediaUri = item.mediaUri;
                                    if (newPlaylist.items != null && mediaUri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (mediaUri.equalsIgnoreCase(newPlaylist.items.get(index).mediaUri)) {
                                                break search;
                                            }
                                        }
                                        index = -1;
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                    }
                    // Only a valid index becomes the new current track; -1 leaves it unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so list icons match what is
                // playing; the service then gets the playlist with a start position of 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns true if the given cached file exists in the audio cache.
     */
    private boolean cachedFileExists(String fileName) {
        // Files are checked in the cache map's directory; a null or empty file name counts as
        // missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * Handler for PlaylistManager intents
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it is playing the same one
                boolean updateServiceAfterward = true;
                // The check uses the old activity playlist, before replacement: with no service,
                // or a service on a different playlist, the service is not updated afterward.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServiceAfterward = false;
                }

                // Update the playlist and recent settings (repeat/shuffle)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Stored repeat and shuffle modes override whatever the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is picked up from the manager's static holder; a null result
                // leaves the current list unchanged.
                Playlist newPlaylist = Audio455461_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Matches the service's current track in the new list before the adapter
                    // redraws.
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist is written back so the file holds the current modes.
                    savePlaylistToFile();
                    if (updateServiceAfterward) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // After loading, the time starts blinking if the service is paused on this
                    // playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
                            AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it is playing the same one
                boolean updateServiceAfterward = true;
                // Same handling as a load, except that the expansion already saved the file and
                // the spinner is stopped afterward.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServiceAfterward = false;
                }

                // Replace the playlist and recent settings (repeat/shuffle)
                Playlist newPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio455461_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServiceAfterward) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnim();
            }
            else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect: it stops the spinner.
                String statusString = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that synchronizes the cache states of the playlist items with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads from its worker thread; it must be
         * set before execute.
         */
        Audio455461 activity;

        @Override
        protected final void onPostExecute(Object success) {
            // The result tells whether any cache entry changed; the list redraws only when it did
            // and the task was not canceled.
            Boolean changed = (Boolean) success;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] nothing) {
            // Returns false at once without a playlist or a bound cache service.
            Playlist playlist = activity.playlist;
            boolean accessedList = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheAccessAvailable;
                // A read-only mount still counts as access, since only file existence is checked.
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) &&
                        !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    cacheAccessAvailable = false;
                }
                else {
                    cacheAccessAvailable = true;
                }
                // Wi-Fi state decides whether queued downloads are retried.
                boolean wifi = ConnectivityUtils.isWifiConnected();
                // With a bound audio service, the active item is the service's current item when
                // it plays this playlist, and an empty item otherwise.
                if (activity.audioService != null) {
                    boolean activeItemPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem activeItem = activeItemPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    accessedList = false;
                    // Walks every row until done or canceled; rows with a null item are skipped.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String mediaUri = item.mediaUri;
                        boolean isActiveItem;
                        // Items are matched by normalized media URI, ignoring case, and a missing
                        // URI never matches.
                        if (activeItem != null && item.mediaUri != null && activeItem.mediaUri != null) {
                            isActiveItem = AudioItem.normalizeUri(item.mediaUri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(activeItem.mediaUri));
                        }
                        else {
                            isActiveItem = false;
                        }
                        if (activity.cacheService.isInCache(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                            // A cached item whose file is gone, or cannot be read, is marked not
                            // to keep.
                            if (cacheItem.cached) {
                                if (!(cacheAccessAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The cached file has gone missing
                                    activity.cacheService.setKeep(mediaUri, false);
                                    accessedList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // A DOWNLOADED item becomes a kept entry when its file exists, and
                                // falls back to NONE when the file is missing.
                                if (cacheAccessAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setKeep(mediaUri, true);
                                }
                                else {
                                    activity.cacheService.setState(mediaUri, CacheItem.State.NONE);
                                }
                                accessedList = true;
                            }
                            CacheItem.State itemState = cacheItem.state;
                            // On Wi-Fi, queued downloads are started again, except for live
                            // streams and items that cannot be downloaded.
                            if (wifi && itemState == CacheItem.State.QUEUED) {
                                // Retry queued downloads while on WiFi
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.mediaUri);
                                }
                            }
                            else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
                                    && (!activeItemPlaying || !isActiveItem)) {
                                // Rows still marked PLAYING or STREAMING that the service is not
                                // playing are reset to STOPPED.
                                activity.cacheService.setState(mediaUri, CacheItem.State.STOPPED);
                                accessedList = true;
                            }
                        }
                        if (activeItemPlaying && isActiveItem) {
                            // The active item is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and is left unchanged when the
                            // service is stopped, which also skips the change flag.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(mediaUri, CacheItem.State.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(mediaUri, CacheItem.State.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(mediaUri, CacheItem.State.PAUSED);
                            }
                            accessedList = true;
                        }
                    }
                }
                else {
                    // Without an audio service, only the file checks run: cached entries with
                    // missing files lose their keep flag, and DOWNLOADED entries become kept or
                    // NONE.
                    int numItems = activity.playlist.size();
                    accessedList = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String mediaUri = item.mediaUri;
                        if (activity.cacheService.isInCache(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                            if (cacheItem.cached) {
                                if (cacheAccessAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setKeep(mediaUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAccessAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setKeep(mediaUri, true);
                                }
                                else {
                                    activity.cacheService.setState(mediaUri, CacheItem.State.NONE);
                                }
                            }
                            accessedList = true;
                        }
                    }
                }
            }
            // true means at least one entry was touched, which makes onPostExecute redraw the
            // list.
            return new Boolean(accessedList);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
