/*
 * Robolectric tests for AudioCacheService, fed intents through onStartCommand on a built instance.
 * They cover download from a local HttpServer, a repeat download, no network, delete, saving and
 * loading cache-map files, a download that belongs to an earlier cache file, merging another file,
 * an HTML answer and cancelling a queued download. setUp records the service's local broadcasts;
 * tests compare their action suffixes in order.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.peltanix.yelyelpramukaoffline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.";
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        setUpHost();
        // Bytes of 7 rather than zeros, so comparing the file with the array shows the served
        // content was written.
        Arrays.fill(audio, (byte) 7);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Only these five result broadcasts are recorded; tests clear the list before the step
        // they check.
        broadcasts = record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Start id 1 stands in for the system's delivery of the intent; the URL travels as
     * EXTRA_FROM_URI.
     */
    private void start(String action, String url) {
        Intent intent = new Intent(action, null, context(), AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Serves the 40000 bytes with the given content type, asks for a download and runs started
     * services, so callers check a finished result.
     */
    private String download(String contentType) throws Exception {
        server = serve(contentType, audio);
        String url = url(server, "/music/song.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        runStartedServices();
        return url;
    }

    @Test
    public void downloadPutsFileInCacheWithProgressNotification() throws Exception {
        // A receiver on FileDownloader's PROGRESS broadcast keeps the download notification as it
        // stands at each broadcast. The last one holds the full 40000 as progress and the file
        // name as text.
        final Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf((NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter);
        String url = download("audio/mpeg");

        File file = new File(service.getFilePath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(Arrays.asList("DOWNLOADED"), actions(broadcasts));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(audio.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), progress[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String url = download("audio/mpeg");
        broadcasts.clear();

        // A second request for a cached URL only broadcasts ALREADY_IN_CACHE, leaves the
        // foreground and removes the download notification.
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        runStartedServices();

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void withoutConnectionNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload returns false and leaves no cache entry, started
        // service or foreground notification.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.startDownload("http://127.0.0.1:9/a.mp3", false, false, null));
        assertFalse(service.isInCache("http://127.0.0.1:9/a.mp3"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String url = download("audio/mpeg");
        File file = new File(service.getFilePath(url));
        broadcasts.clear();

        start(AudioCacheService.ACTION_DELETE, url);
        // Delete is handled on the main looper, so idling it is enough.
        idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(Arrays.asList("DELETED"), actions(broadcasts));
    }

    @Test
    public void savedCacheIsReadBackByNewInstance() throws Exception {
        String url = download("audio/mpeg");
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context(), AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat");
        // Start id 2 asks the service to write its map to saved.dat, which broadcasts SAVED.
        service.onStartCommand(save, 0, 2);
        runStartedServices();
        assertTrue(actions(broadcasts).contains("SAVED"));
        // Registering null under the file name before each new instance keeps that instance from
        // taking over the map the first service holds. The entry then has to come from saved.dat,
        // read once by switchToFile and once by LOAD_CACHE.
        AudioCacheService.registerMap("saved.dat", null);

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.switchToFile("saved.dat", false);
        runStartedServices();

        assertTrue(other.isDownloaded(url));
        assertEquals(service.getFilePath(url), other.getFilePath(url));

        AudioCacheService.registerMap("saved.dat", null);
        AudioCacheService loading = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, context(), AudioCacheService.class);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat");
        loading.onStartCommand(load, 0, 1);
        runStartedServices();

        assertEquals("saved.dat", loading.currentFilename);
        assertTrue(loading.isDownloaded(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued while first.dat is current and finishes after switching to
        // second.dat. It is then recorded in first.dat's file and absent from the current map,
        // though DOWNLOADED is still broadcast.
        service.switchToFile("first.dat", false);
        runStartedServices();
        server = serve("audio/mpeg", audio);
        String url = url(server, "/b.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        service.switchToFile("second.dat", false);
        runStartedServices();

        assertFalse(service.isDownloaded(url));
        assertTrue(AudioCacheLoader.readMap(context(), "first.dat").isDownloaded(url));
        assertTrue(actions(broadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // old.dat holds one kept entry. Starting AudioCacheLoader with MERGE_AND_DELETE while
        // shared.dat is current merges that entry into the current map. The map stays the one
        // registered for shared.dat, old.dat is deleted and is marked as not found.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("http://127.0.0.1:9/old.mp3", "old.mp3");
        old.setKeep("http://127.0.0.1:9/old.mp3", true);
        AudioCacheSaver.writeMap(context(), "old.dat", old);
        service.switchToFile("shared.dat", false);
        Intent load = new Intent(context(), AudioCacheLoader.class);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, "old.dat");
        load.putExtra("com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE", true);
        context().startService(load);
        runStartedServices();

        assertTrue(service.isDownloaded("http://127.0.0.1:9/old.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getMap("shared.dat"));
        assertFalse(context().getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context(), "old.dat"));
    }

    @Test
    public void htmlResponseEndsInError() throws Exception {
        // A text/html answer broadcasts ERROR, writes no file and leaves the item's state NONE.
        String url = download("text/html; charset=utf-8");

        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItem.State.NONE, service.getItem(url).state);
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        // The download is QUEUED before it runs. FileDownloader gets ACTION_CANCEL for the URL,
        // with the current time as TIMESTAMP. The item returns to NONE with no file, and nothing
        // is broadcast.
        server = serve("audio/mpeg", audio);
        String url = url(server, "/c.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context(), FileDownloader.class);
        cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        cancel.putExtra("com.peltanix.yelyelpramukaoffline.extra.TIMESTAMP", System.currentTimeMillis());
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        runStartedServices();

        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItem.State.NONE, service.getItem(url).state);
        assertTrue(broadcasts.isEmpty());
    }
}
