/*
 * Loads one saved cache file on the IntentService's worker thread. readMap decodes it with
 * AudioCacheMap.read, and onHandleIntent registers the result with AudioCacheService. The outcome
 * goes out in a local broadcast whose action ends in the result name. AudioCacheUpdater also calls
 * readMap directly.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it under the file's name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String MERGE_AND_DELETE = "com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the file does not exist, which
        // onHandleIntent turns into FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        }
        finally {
            // Closed even when read throws, so a half-read file does not leave the stream open.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The map is registered only when the whole file was read; on any failure nothing is
            // registered.
            AudioCacheService.registerMap(filename, readMap(this, filename));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException covers a state name in the file that no CacheItem.State matches,
            // which makes valueOf throw.
            result = "ERROR";
        }
        // The action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR, so receivers filter by
        // outcome.
        Intent broadcast = new Intent("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Copied from the request, false when absent, so the receiver knows what to do with the
        // loaded map.
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
