/*
 * Tests two features: reading Shoutcast stream figures from a status page over HTTP, and copying a
 * bundled track into public storage as a ringtone-type sound. The Shoutcast tests run
 * ShoutcastInfoTask against a local TestSupport server, or against a port with nothing listening,
 * and read the result the callback stores. The ringtone tests run SetRingtoneService once through
 * setSound and check its broadcasts and the copied file. They also check the values given to a
 * fake media store registered under the "media" authority, and the system notification setting.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static com.peltanix.yelyelpramukaoffline.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    private static final String RINGTONE = "com.peltanix.yelyelpramukaoffline.SetRingtoneService.";
    /**
     * A one-slot array lets the callback lambda store its result, since a lambda cannot assign a
     * local variable.
     */
    private final TrackMetadata[] received = new TrackMetadata[1];
    private final TrackInfoTaskCallback callback = info -> received[0] = info;

    /** The host's media store, as far as the ringtone setting uses it. */
    public static class MediaStoreProvider extends ContentProvider {
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return inserted != null ? inserted.getAsString("mime_type") : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        setUpHost();
    }

    @Test
    public void shoutcastPageGivesFiguresAndSongTitle() throws Exception {
        // Six comma-separated numbers followed by a title that itself holds a comma. The
        // assertions expect the numbers in the order current, status, peak, max, unique and
        // bitrate, and the whole remainder as the song title.
        HttpServer server = serve("text/html",
                "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>".getBytes("UTF-8"));
        try {
            new ShoutcastInfoTask(callback).execute(url(server, "/;stream.mp3"));
            idle();
        }
        finally {
            server.stop(0);
        }

        TrackMetadata info = received[0];
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void shoutcastWithoutServerGivesEmpty() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new ShoutcastInfoTask(callback).execute("http://127.0.0.1:" + port + "/");
        idle();

        // assertSame: the failure result is the one shared empty instance, not just an equal one.
        assertSame(TrackMetadata.empty(), received[0]);
    }

    private List<Intent> setSound(AudioItem item, int type) throws Exception {
        // The recorder is registered before the service runs, so its broadcasts are caught.
        List<Intent> broadcasts = record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        Intent intent = new Intent(context(), SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", "Audio455461/playlist_882268_702704_455461");
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        idle();
        return broadcasts;
    }

    @Test
    public void bundledTrackBecomesNotificationSound() throws Exception {
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.mediaUri = "track2.wav";
        builder.title = "Track 2";

        List<Intent> broadcasts = setSound(builder.build(), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList("RINGTONE_SET"), actions(broadcasts));
        // The copy is named after the title plus the extension of mediaUri: "Track 2" + ".wav".
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Track 2.wav");
        assertEquals(8044, copy.length());
        assertEquals(copy.getAbsolutePath(), provider.inserted.getAsString("_data"));
        assertTrue(provider.inserted.getAsBoolean("is_notification"));
        String sound = Settings.System.getString(context().getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The setting holds the insert uri with the provider's id 7 appended.
        assertTrue(sound, sound.endsWith("media/external/audio/media/7"));
    }

    @Test
    public void unreadableTrackIsError() throws Exception {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.mediaUri = "missing.wav";

        // No such asset exists, so the service sends only ERROR.
        assertEquals(Arrays.asList("ERROR"), actions(setSound(builder.build(), RingtoneManager.TYPE_ALARM)));
    }
}
