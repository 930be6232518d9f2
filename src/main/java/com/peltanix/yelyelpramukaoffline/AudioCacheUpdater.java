/*
 * Marks one downloaded track in a given cache file, on the IntentService's worker thread and in
 * the foreground. It takes the map AudioCacheService has registered for that file, or reads it
 * with AudioCacheLoader.readMap, or starts empty when the file does not exist yet. It records the
 * file name, keep flag and DOWNLOADED state for the key and writes the file with
 * AudioCacheSaver.writeMap. The outcome goes out as a local broadcast that carries all the
 * request's extras.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one the cache service has open,
 * then broadcasts SAVED with KEY, PATH and the autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.peltanix.yelyelpramukaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.peltanix.yelyelpramukaoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.peltanix.yelyelpramukaoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            // A map that is open for the file takes the change too, so a later save keeps it
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing cache file is not an error: the first download recorded for it
                    // starts a new map.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path component is stored; getFilePath later joins it with the cache
            // directory.
            map.setFilename(key, new File(path).getName());
            map.setKeep(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        }
        catch (IOException | RuntimeException e) {
            // A missing key or path extra ends here as a NullPointerException and gives ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the key, the path and any other extras
        // the sender added.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
