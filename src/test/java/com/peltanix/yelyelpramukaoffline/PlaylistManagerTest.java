/*
 * Tests the playlist manager intent service: expanding the app's track arrays into a playlist and
 * saving it, loading a saved file with a freshness check, load and save errors, and cancelling an
 * expansion. Tests build intents with intent() and run each one through handle(), which creates a
 * new service instance, handles the intent synchronously and idles the looper. Idling delivers the
 * manager's local broadcasts to the recorder set up in setUp. Results are read from the static
 * playlist, from getStatus and from the files directory. setUp clears the static playlist because
 * it survives between tests.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.peltanix.yelyelpramukaoffline.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String ACTION = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.";
    static final String BROADCAST = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.";
    /**
     * Extras use a prefix without the Audio455461 part, unlike actions and broadcasts.
     */
    static final String EXTRA = "com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.";
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        setUpHost();
        Audio455461_PlaylistManager.setPlaylist(null);
        // actions() later cuts each recorded action down to its last segment for comparison.
        broadcasts = record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /** Expands the app's track arrays into the file, as the screen asks the manager to. */
    static void expand(String playlistId, String filename) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlistId, "Audio");
        expander.path = "Audio455461/playlist_882268_702704_455461";
        // Sets a playlist with this id and path but no parsed tracks. The EXPAND intent carries
        // the four array resource ids and asks for a save, so one call broadcasts
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        Audio455461_PlaylistManager.setPlaylist(expander.build());
        Intent intent = intent("EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio455461_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio455461_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio455461_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio455461_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    /**
     * The filename may be null, as CANCEL passes it.
     */
    static Intent intent(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, context(), Audio455461_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    static void handle(Intent intent) {
        // A new service instance per intent, so nothing but static state carries from one handled
        // intent to the next.
        Robolectric.buildIntentService(Audio455461_PlaylistManager.class, intent).create().handleIntent();
        idle();
    }

    private PlaylistStatus status() {
        return Audio455461_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private static List<String> titles(Playlist playlist) {
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = playlist.getItem(i).title;
        return Arrays.asList(titles);
    }

    @Test
    public void expandBuildsTracksAndSavesFile() {
        expand("audio", "list.dat");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist playlist = Audio455461_PlaylistManager.getPlaylist();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(playlist));
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
        // An asset item keeps the bare file name from the files array, not a path.
        assertEquals("track3.wav", playlist.getItem(2).mediaUri);
        assertEquals("audio", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(new File(context().getFilesDir(), "list.dat").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadOfSavedFileIsFresh() {
        expand("audio", "list.dat");
        Playlist expanded = Audio455461_PlaylistManager.getPlaylist();
        // Cleared so that the playlist read after LOAD can only have come from the file.
        Audio455461_PlaylistManager.setPlaylist(null);
        broadcasts.clear();

        handle(intent("LOAD", "list.dat"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio455461_PlaylistManager.getPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSamePlaylist(expanded));
        // The timestamp matches the expanded one, so loading keeps the saved timestamp instead of
        // setting a new one.
        assertEquals(expanded.timestamp, loaded.timestamp);
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        expand("audio", "list.dat");
        broadcasts.clear();
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE, so the load is refused as
        // STALE.
        Thread.sleep(5);
        Intent load = intent("LOAD", "list.dat");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);

        handle(load);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadErrors() {
        handle(intent("LOAD", "missing.dat"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The list is not cleared, so the next assertion covers the broadcasts of both loads, the
        // NOT_FOUND one first.
        handle(intent("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), actions(broadcasts));
    }

    @Test
    public void saveWithoutPlaylistIsError() {
        // setUp left no playlist, so SAVE fails with only an ERROR broadcast and writes no file.
        handle(intent("SAVE", "list.dat"));

        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertFalse(new File(context().getFilesDir(), "list.dat").exists());
    }

    @Test
    public void cancelBeforeExpandCancelsIt() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audio", "Audio");
        Audio455461_PlaylistManager.setPlaylist(expander.build());
        IntentServiceController<Audio455461_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio455461_PlaylistManager.class, intent("EXPAND", "list.dat")).create();
        Intent cancel = intent("CANCEL", null);
        // CANCEL goes through onStartCommand before the queued EXPAND is handled, so the expansion
        // finds itself cancelled. The playlist keeps its zero tracks.
        controller.get().onStartCommand(cancel, 0, 1);

        controller.handleIntent();
        idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, Audio455461_PlaylistManager.getPlaylist().size());
    }
}
