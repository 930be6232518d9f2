/*
 * Drives the playback service by handing start intents straight to onStartCommand, then reads back
 * the state and now-playing-text broadcasts it sends locally. setUp resets host state, makes every
 * media source report a 1000 ms duration with no preparation delay, creates the service, starts
 * recording, and clears the manager's static playlist. Each test first installs a playlist built
 * from the app's track arrays through setAppPlaylist. It then sends PLAY, PAUSE, NEXT, PREVIOUS or
 * STOP through send, which idles the main looper so that posted work and broadcasts finish before
 * the assertions run. finishTrack moves the clock past the 1000 ms so that a track completes.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.peltanix.yelyelpramukaoffline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes only; the tests append the broadcast or extra name, as in BROADCAST +
     * "STATE_CHANGED".
     */
    private static final String BROADCAST = "com.peltanix.yelyelpramukaoffline.broadcast.";
    private static final String EXTRA = "com.peltanix.yelyelpramukaoffline.extra.";
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        setUpHost();
        // MediaInfo takes a duration and a preparation delay, so every track lasts 1000 ms and
        // prepares at once; this is where getDuration's 1000 and finishTrack's 1100 come from.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        broadcasts = record(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        // The manager's playlist is static and outlives a test, so it is cleared to keep one
        // test's playlist out of the next.
        Audio455461_PlaylistManager.setPlaylist(null);
    }

    private void setAppPlaylist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context());
        expander.path = "Audio455461/playlist_882268_702704_455461";
        expander.repeatMode = repeatMode;
        // The four arrays are read as files, titles, descriptions and types, which is the order
        // parse takes them in; ids[i] fills arrays[i].
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio455461_track_files, R.array.Audio455461_track_titles,
                R.array.Audio455461_track_descriptions, R.array.Audio455461_track_types};
        for (int i = 0; i < 4; i++)
            arrays[i] = context().getResources().getStringArray(ids[i]);
        service.setPlaylist(expander.parse(arrays[0], arrays[1], arrays[2], arrays[3]).build());
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.peltanix.yelyelpramukaoffline.audio.action." + action, null,
                context(), AudioService.class);
        // The index is always sent, even for PAUSE, NEXT or STOP, where the tests pass 0.
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The states and now-playing texts broadcast since the last call. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // An intent with a STATE extra is a state change, and any other is a text change, so both
        // kinds share one list in arrival order, for example "Preparing", "Track 2", "Playing".
        for (Intent intent : broadcasts)
            events.add(intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
                    : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // Clearing means each call reports only what arrived since the last one; tests call
        // events() and ignore the result to drain it.
        broadcasts.clear();
        return events;
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPlaysTrackWithTitle() {
        setAppPlaylist(Playlist.RepeatMode.OFF);

        send("PLAY", 1);

        // Index 1 is the second entry, so the title is "Track 2".
        assertEquals(Arrays.asList("Preparing", "Track 2", "Playing"), events());
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void controlsMoveStateAndTrack() {
        setAppPlaylist(Playlist.RepeatMode.OFF);
        send("PLAY", 1);

        send("PAUSE", 0);
        assertEquals(AudioService.State.Paused, service.getState());
        // NEXT from index 1 while paused moves to the third track and plays it.
        send("NEXT", 0);
        assertEquals("Track 3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send("PREVIOUS", 0);
        assertEquals("Track 2", service.getCurrentItem().title);
        send("STOP", 0);
        assertTrue(service.isStopped());
        // After STOP the now-playing text is the empty string, not null.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void pausedTrackResumesUnlessRestartAsked() {
        setAppPlaylist(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        send("PAUSE", 0);
        events();

        send("PLAY", 0);
        // Resuming a paused track sends only "Playing", with no new preparation or title.
        assertEquals(Arrays.asList("Playing"), events());

        send("PAUSE", 0);
        service.setResumePlayback(false);
        send("PLAY", 0);
        // With resume off, PLAY restarts the track: the PAUSE's "Paused", then preparing again and
        // the title of index 0.
        assertEquals(Arrays.asList("Paused", "Preparing", "Track 1", "Playing"), events());
    }

    @Test
    public void completionFollowsRepeatMode() {
        setAppPlaylist(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        finishTrack();
        // ONE_TRACK keeps the same track after completion, and the service stays active.
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isActive());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        finishTrack();
        // ALL_TRACKS wraps from the last index, 2, back to the first track.
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isActive());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        events();
        finishTrack();
        // With repeat OFF, finishing the last track produces only "Stopped".
        assertEquals(Arrays.asList("Stopped"), events());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws Exception {
        // Saves a playlist with id "other" to other.dat, while the service keeps the app playlist
        // that is installed next.
        PlaylistManagerTest.expand("other", "other.dat");
        setAppPlaylist(Playlist.RepeatMode.OFF);
        Intent play = new Intent(service.getPlayAction(), null, context(), AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context(), 1,
                Audio455461_PlaylistManager.createLoadIntent(context(), "other.dat"), 0));

        service.onStartCommand(play, 0, 1);
        idle();
        // The intent names a playlist the service does not hold, so it stays stopped.
        // runStartedServices then delivers the load intent to the manager, and afterwards the
        // "other" playlist plays its index-2 track.
        assertTrue(service.isStopped());
        runStartedServices();

        assertEquals("other", service.getPlaylist().playlistId);
        assertEquals("Track 3", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
