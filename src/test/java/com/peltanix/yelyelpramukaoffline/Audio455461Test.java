/*
 * Robolectric tests for the Audio455461 playlist screen working with AudioService. setUp makes
 * every media source report one second, sets the manager's playlist to null, starts the host
 * services and builds the activity through setup. Each test then drives clicks, option or context
 * items or broadcasts, and checks service state, views, toasts, dialogs or started intents. The
 * remote-track tests serve bytes from a local HttpServer, which tearDown stops.
 */
package com.peltanix.yelyelpramukaoffline;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.peltanix.yelyelpramukaoffline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio455461Test {
    private static final String PLAYLIST_FILE = "Audio455461_playlist.json";
    private ActivityController<Audio455461> controller;
    private Audio455461 activity;
    private AudioService audioService;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        setUpHost();
        // MediaInfo(1000, 0) gives every source 1000 ms with no preparation delay; this is why the
        // total time reads "0:01" and a 500 ms seek still reads "0:00".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playlist is reset through a static call before the activity is built, so none
        // carries over from an earlier test.
        Audio455461_PlaylistManager.setPlaylist(null);
        startHostServices();
        audioService = service(AudioService.class);
        controller = Robolectric.buildActivity(Audio455461.class).setup();
        activity = controller.get();
        runStartedServices();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * The recycler is measured with 0 (UNSPECIFIED) and laid out at 480x800 so that it creates row
     * views; without this, getChildAt has nothing to return.
     */
    private RecyclerView rows() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Started services run after each click, so intents the screen sent them are handled before
     * the test asserts.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runStartedServices();
    }

    private void clickRow(int position) throws Exception {
        rows().getChildAt(position).performClick();
        runStartedServices();
    }

    /**
     * Fills the given builder with the row's context menu and returns the item titles in order;
     * the caller keeps the builder to select an item afterwards.
     */
    private List<String> contextMenu(int position, ContextMenuBuilder menu) {
        rows().getChildAt(position).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Bypasses the menu view: a new item goes straight to onContextItemSelected. The tests use
     * group 6 for track info, 2 for notification sound, 11 for download and play, 12 for download
     * and 19 for delete; the item id is the row position.
     */
    private void selectContextItem(int group, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onContextItemSelected(menu.add(group, position, 0, "item"));
        runStartedServices();
    }

    @Test
    public void startShowsTitleRowsAndEmptyPlayerBar() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        RecyclerView recycler = rows();
        // The screen starts with the three tracks of its playlist.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Track 3", ((TextView) recycler.getChildAt(2).findViewById(R.id.item_title)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // Two service connections are bound once the screen is up.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void rowClickPlaysTrack() throws Exception {
        // Clicking row 1 starts Track 2, shows it in the player bar, swaps play for pause and
        // bolds that row's title.
        clickRow(1);

        assertTrue(audioService.isPlaying());
        assertEquals("Track 2", audioService.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("0:01", text(R.id.time_total));
        TextView current = rows().getChildAt(1).findViewById(R.id.item_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
    }

    @Test
    public void playerBarControlsPlayback() throws Exception {
        // With no playlist in the service, next leaves it stopped, yet row 0 is shown as current;
        // play then starts Track 1.
        audioService.setPlaylist(null);
        click(R.id.next);
        assertTrue(audioService.isStopped());
        assertEquals(Typeface.BOLD, ((TextView) rows().getChildAt(0).findViewById(R.id.item_title)).getTypeface().getStyle());

        click(R.id.play);
        assertEquals("Track 1", audioService.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(visible(R.id.play));
        // While paused, the current time is hidden 600 ms in and shown again 500 ms later.
        idleFor(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Track 2", audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", audioService.getCurrentItem().title);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would be, and the seek
        // reaches the service after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, audioService.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due in that time.
     */
    private static void idleFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void shuffleButtonTogglesAndShufflesServicePlaylist() throws Exception {
        // The shuffle toggle shows a toast and stores SHUFFLE under PLAYLIST_MODE in the
        // preferences named after AudioActivity. The service's playlist gets a three-entry shuffle
        // order, and the shuffle_mode_off item sets SEQUENTIAL again.
        click(R.id.indicator_shuffle);

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.peltanix.yelyelpramukaoffline.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        Playlist servicePlaylist = audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
        assertEquals(3, servicePlaylist.shuffleOrder.size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesModes() throws Exception {
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // From the start state, three clicks give ONE_TRACK, then ALL_TRACKS, then OFF, each with
        // its own toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(audioService.getRepeatMode());
        }

        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
        // A repeat choice from the options menu is stored under REPEAT_MODE by its enum name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.peltanix.yelyelpramukaoffline.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void menuSharesStopsAndFindsCurrentTrack() throws Exception {
        // The share text names the playing track. goto_current_track answers with the "No current
        // track" toast, and stop clears the player bar title to "".
        clickRow(1);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void longPressListsTrackActions() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Five actions in this order; item 4 is Share, and it shares the long-pressed row, Track
        // 3.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(2, menu));

        activity.onContextItemSelected(menu.getItem(4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads a view from the dialog shown last, the track info opened by the test.
     */
    private TextView trackInfo(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        // Group 6, item 1 shows Track 2's title and description with the SHOUTcast line GONE.
        selectContextItem(6, 1);

        assertEquals("Track 2", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A middle tone, one second long.", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsNotificationSoundStartsRingtoneService() throws Exception {
        // The write permission and mounted storage are set first. Group 2 on row 0 then starts
        // SetRingtoneService with the AudioItem and type 2, RingtoneManager.TYPE_NOTIFICATION, as
        // extras.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(2, 0, 0, "item"));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.peltanix.yelyelpramukaoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Track 1", item.title);
        assertEquals(2, intent.getIntExtra("com.peltanix.yelyelpramukaoffline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * Hands the screen a playlist with one track of the type on a local server the way the
     * manager's LOAD does: from its file, then PLAYLIST_LOADED.
     */
    private String loadRemotePlaylist(String type) throws Exception {
        // The server answers the audio path with 20000 bytes as audio/mpeg. The playlist is parsed
        // from parallel arrays of URL, title, description and type, saved to PLAYLIST_FILE and
        // loaded back through the manager, so the screen receives it as after a LOAD.
        server = serve("audio/mpeg", new byte[20000]);
        String url = url(server, "/remote.mp3");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.path = "Audio455461/playlist_882268_702704_455461";
        Audio455461_PlaylistManager.setPlaylist(expander.parse(new String[] {url}, new String[] {"Remote"},
                new String[] {"On a server"}, new String[] {type}).build());
        PlaylistManagerTest.handle(PlaylistManagerTest.intent("SAVE", PLAYLIST_FILE));
        PlaylistManagerTest.handle(PlaylistManagerTest.intent("LOAD", PLAYLIST_FILE));
        runStartedServices();
        assertEquals(1, rows().getChildCount());
        return url;
    }

    @Test
    public void liveStreamWithBadPageIsAskedOnce() throws Exception {
        loadRemotePlaylist("LIVE_STREAM");
        final int[] asked = new int[1];
        // The status page answers 200 with an empty body, so ShoutcastInfoTask finds fewer than
        // seven fields and reports empty().
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });

        selectContextItem(6, 0);
        selectContextItem(6, 0);

        // Two info requests cause one page request, so the first result is reused; the dialog
        // still shows the playlist's title.
        assertEquals(1, asked[0]);
        assertEquals("Remote", trackInfo(R.id.title_text).getText().toString());
    }

    @Test
    public void downloadThenPlays() throws Exception {
        String url = loadRemotePlaylist("REMOTE");
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        // Group 11 downloads the track before playing it. The cached file holds all 20000 bytes,
        // the player's only source is that file path, and the item keeps its URL while the service
        // is not streaming.
        selectContextItem(11, 0);

        String path = service(AudioCacheService.class).getFilePath(url);
        assertEquals(20000, new File(path).length());
        assertTrue(audioService.isPlaying());
        assertEquals(url, audioService.getCurrentItem().mediaUri);
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), played);
        assertFalse(audioService.isStreaming());
    }

    @Test
    public void deleteRemovesCachedCopy() throws Exception {
        String url = loadRemotePlaylist("REMOTE");
        // Group 12 only downloads, leaving playback stopped; group 19 then deletes the cached
        // file.
        selectContextItem(12, 0);
        File file = new File(service(AudioCacheService.class).getFilePath(url));
        assertTrue(file.exists());
        assertTrue(audioService.isStopped());

        selectContextItem(19, 0);

        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncKeepsDownloadedCopy() throws Exception {
        String url = loadRemotePlaylist("REMOTE");
        selectContextItem(12, 0);
        // With storage mounted, stopping and restarting the screen marks the downloaded item as
        // cached in the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        controller.stop().start();
        runStartedServices();

        assertTrue(service(AudioCacheService.class).getItem(url).cached);
    }

    @Test
    public void playlistNotLoadedIsExpandedThroughManager() throws Exception {
        // LocalBroadcastManager delivers only when each category of the intent is in the
        // receiver's filter, so CATEGORY_DEFAULT must match the screen's filter.
        Intent notLoaded = new Intent(PlaylistManagerTest.BROADCAST + "PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(notLoaded);
        runStartedServices();

        // The manager builds and saves the playlist, and the service is given that same Playlist
        // instance.
        assertEquals(PlaylistStatus.SAVED, Audio455461_PlaylistManager.getStatus(activity));
        assertTrue(new File(activity.getFilesDir(), PLAYLIST_FILE).exists());
        assertSame(Audio455461_PlaylistManager.getPlaylist(), audioService.getPlaylist());
        assertEquals(3, rows().getChildCount());
    }

    @Test
    public void recreationKeepsSavedState() throws Exception {
        // Opens the info for row 2 and plays row 0; recreation must keep the dialog flag, its text
        // and the player bar title.
        selectContextItem(6, 2);
        clickRow(0);

        controller.recreate();
        activity = controller.get();
        runStartedServices();

        assertTrue(activity.showingTrackInfo);
        assertEquals("Track 3", activity.trackTitle);
        assertEquals("A high tone, one second long.", activity.trackDescription);
        assertEquals("Track 1", text(R.id.track_title));
    }
}
