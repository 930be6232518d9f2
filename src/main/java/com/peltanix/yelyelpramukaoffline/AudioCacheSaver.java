/*
 * Saves one registered cache map to the app's private files on the IntentService's worker thread,
 * running in the foreground while it does. onHandleIntent takes the map from AudioCacheService by
 * file name and writeMap writes it through AudioCacheMap.write. A local broadcast ending in SAVED
 * or ERROR carries the file name back. AudioCacheUpdater also uses foregroundNotification and
 * writeMap.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME into the app's files and broadcasts
 * SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the audio_cache channel id, with the app name as title and the system download
        // icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any intent is handled, so the service is in the foreground for each write.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's old contents.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        }
        finally {
            // Closing flushes the buffered stream; it runs even when write throws, though the file
            // may then hold only part of the map.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            // A file name with no registered map is turned into an IOException so that it takes
            // the same ERROR path as a failed write.
            if (map == null)
                throw new IOException("No cache map for " + filename);
            writeMap(this, filename, map);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // Receivers tell success from failure by the action's last part; the file name says which
        // cache file it was.
        Intent broadcast = new Intent("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
