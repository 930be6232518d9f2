/*
 * Runs an Android service that holds the audio cache map for the current cache file and
 * coordinates the helper services that save, load, download and update it. Start commands and
 * bound calls change the map or start a helper. The helper's local broadcasts come back to one of
 * four inner receivers, which update the map and re-broadcast the outcome under this service's own
 * actions. State shared by these paths includes the current file name, the in-flight save and load
 * names (a second request for the same name is skipped while one runs), and the set of pending
 * URLs with its download counter. The counter keeps a foreground notification up; when it drops to
 * zero the service saves if anything changed since the last completed save. A static registry
 * keyed by cache file name lets a helper reach a map through its file name alone.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, and started commands arrive through
 * onStartCommand; both paths act on the same cacheMap field.
 */
public class AudioCacheService extends Service implements CacheObserver {
    /**
     * Name of the cache file that cacheMap belongs to, empty until switchToFile sets it. It is the
     * default target for save and load commands, and startDownload stamps it on each request so
     * download broadcasts can be matched back to it.
     */
    String currentFilename = "";
    /**
     * Created lazily by registerMap and shared by all instances of the class, so a map registered
     * under a file name before a helper starts can be fetched by that name alone through getMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose load is running, or "" when none; startLoader skips a request for
     * this same name, and the loader receiver acts on a result only when its name matches.
     */
    private String loadingFilename;
    /**
     * Name of a load to start once the running save ends; the saver receiver starts it after
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private String queuedLoadFilename = "";
    /**
     * Name of the file whose save is running, or ""; startSaver skips a request for this same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Map of the current file; switchToFile and the merge-and-delete load path replace it, and
     * onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap;
    /**
     * URLs whose downloads this service started and has not yet seen finish; created on first add
     * and set back to null as soon as the last URL is removed, so null and empty mean the same
     * thing.
     */
    private Set<String> pendingUrls;
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private ItemListener statusListener;
    /**
     * Delete callback given to each map this service creates or adopts, turning the map's delete
     * result into a service broadcast.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String pathname, boolean success) {
            // Success sends DELETED with key and path; failure sends ERROR carrying the localized
            // message that names the path.
            if (success)
                broadcastDeleted(key, pathname);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, pathname));
        }
    };
    /**
     * Number of downloads started by startDownload and not yet finished. Each finish decrements it
     * and clamps it at zero; reaching zero triggers saveIfChanged and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * These receivers are null until onCreate registers them, and onDestroy unregisters them and
     * sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * All receivers listen, and every outgoing broadcast is sent, through this in-process
     * LocalBroadcastManager, so none of these messages leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock milliseconds of the last status change, load or playback position update;
     * compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Advanced only when a SAVED broadcast arrives for savingFilename, and then set to
     * saveStartTime.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is still unsaved when the save ends. */
    private long saveStartTime;
    /**
     * The builder is created once and reused, so each progress update rebuilds the same
     * notification instead of a new one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the notification channel, a usable map and the four receivers. The map and its item
     * listener come first because every receiver dereferences cacheMap.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one getNotificationBuilder uses, or the notifications have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden from the lock screen, with no badge, light or vibration, at low importance,
            // so download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create a map instance unless there is already a usable one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        // With this listener attached, every status change stamps lastChangeTime and is broadcast,
        // which is what makes hasUnsavedChanges report true.
        cacheMap.itemListener = itemListener;

        if (downloaderReceiver == null) {
            // These five action strings must match the ones the downloader broadcasts, or
            // FileDownloaderReceiver never runs.
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save running, so the first startSaver for any name passes its
                // duplicate check.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load running, for the same reason as savingFilename.
                loadingFilename = "";
            }
        }

        // The updater reports on downloads that belong to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /***********************************************************************************************
     * Service Control
     **********************************************************************************************/

    /**
     * Actions
     */
    // Control
    public static final String ACTION_START = "com.peltanix.yelyelpramukaoffline.AudioCache.action.START";
    /**
     * Carries the cache file name both in the save and load commands and in the saver and loader
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.peltanix.yelyelpramukaoffline.extra.FILENAME";
    /**
     * When true, a save command does nothing unless hasUnsavedChanges reports true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.peltanix.yelyelpramukaoffline.extra.ONLY_IF_CHANGED";
    public static final String ACTION_SAVE_CACHE = "com.peltanix.yelyelpramukaoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.peltanix.yelyelpramukaoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.peltanix.yelyelpramukaoffline.AudioCache.action.SET_ITEM";
    // Download
    public static final String ACTION_DOWNLOAD = "com.peltanix.yelyelpramukaoffline.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_FROM_URI = "com.peltanix.yelyelpramukaoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.peltanix.yelyelpramukaoffline.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.peltanix.yelyelpramukaoffline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.peltanix.yelyelpramukaoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.peltanix.yelyelpramukaoffline.extra.AUTOPLAY_INTENT";
    // Delete
    public static final String ACTION_DELETE = "com.peltanix.yelyelpramukaoffline.AudioCache.action.DELETE";

    /**
     * Broadcasts
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Holds the status as its enum name, so receivers get a plain string.
     */
    public static final String EXTRA_STATUS = "com.peltanix.yelyelpramukaoffline.extra.STATUS";
    public static final String BROADCAST_SAVED = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.peltanix.yelyelpramukaoffline.AudioCache.broadcast.ERROR";

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String filename;

        if (action.equals(ACTION_START)) {
            // Nothing to do, starting the service is enough
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // A missing or empty name falls back to currentFilename; if that is empty too,
            // startSaver receives the empty name and does nothing.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // Without ONLY_IF_CHANGED the save is always requested. For example, with
            // lastChangeTime 1500, lastSaveTime 1200 and the flag set, 1500 > 1200, so the save
            // runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                hasUnsavedChanges())
                    saveFile(filename);
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {

            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // The loader is not started for an empty name or for the name already loading.
            startLoader(filename);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false and a missing autoplay intent to null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals(ACTION_DELETE)) {
            // The result of deleteFile is not passed back to the caller of this command.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Unlike saveFile, this saves only when something changed after the start of the last
     * completed save. It is called when the download counter reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Requests a save even when nothing changed; startSaver's own checks still apply.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, and skips the request when the same name is already
     * saving. The intent carries only the file name, so the map is first registered under that
     * name, where getMap can find it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // Stamped before the saver starts. For example, a change at 1000, a save starting at
            // 1200 and a change at 1300 give lastSaveTime 1200 after SAVED, and 1300 > 1200 leaves
            // the later change unsaved.
            saveStartTime = System.currentTimeMillis();
            // From Android O on, the saver is started as a foreground service, which the platform
            // requires to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
            else
                AudioCacheService.this.startService(intent);
        }
    }

    /**
     * Skips an empty name or the name already loading. The result comes back through
     * AudioCacheLoaderReceiver, which acts on a plain LOADED only for loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A queued load that starts here is no longer waiting, so its name is cleared.
            if (filename.equals(queuedLoadFilename))
                queuedLoadFilename = "";
        }
    }

    /**
     * A null map removes the entry; a null or empty name is ignored. ConcurrentHashMap rejects
     * null keys and values, so a null map cannot simply be put.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when no registry exists yet, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null)
                map = cacheMaps.get(filename);
        return map;
    }

    /**
     * Switches to the map registered for the specified file, optionally merging the current map
     * into it; starts loading the file if no map is registered yet
     * @param filename
     * @param merge
     */
    final void switchToFile(String filename, boolean merge) {
        // The previous map is kept so it can be merged into the map of the new file.
        AudioCacheMap prevMap = cacheMap;
        cacheMap = getMap(filename);
        // Without a registered map, a fresh one gets this service's item listener, is registered
        // under the name, and a load of that name is requested.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // refresh the listeners
            cacheMap.deleteListener = mapListener;
            cacheMap.itemListener = itemListener;
            // The merge runs only when asked for and the two maps differ, and the newly selected
            // map absorbs the previous one.
            if (merge && prevMap != null && cacheMap != prevMap)
                cacheMap.merge(prevMap);
        }
        // currentFilename changes only after cacheMap points at the new file's map.
        currentFilename = filename;
    }

    /***********************************************************************************************
     * Internal Cache Functions
     **********************************************************************************************/

    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds. A change counts as unsaved only if it happened
        // after the start of the last save that ended in SAVED.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The backing set is created on first use; adding a URL already present changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Null-safe: a null set or a null URL reports false.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null &&
                pendingUrls.contains(url);
    }

    /***********************************************************************************************
     * Binding interface
     **********************************************************************************************/

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*******************************************************************************************
     * ItemListener interface implementation
     ******************************************************************************************/

    private ItemListener itemListener = new ItemListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // The timestamp is taken before broadcasting, so the change counts for
            // hasUnsavedChanges even if a listener throws.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Broadcast
     * @param status
     */

    final void broadcastStatusChange(String key, CacheItem.Status status) {
        // The key goes under EXTRA_FILE and the status under EXTRA_STATUS.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);

    }

    /*******************************************************************************************
     * Receivers
     ******************************************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only when the broadcast belongs to the current file or when the current
         * map's isDownloaded returns true for its URL; other broadcasts reach only the updater
         * hand-off in the DOWNLOADED branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename =
                intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps currentFilename as it was when the request was made, so a
            // download begun before a switch to another file arrives with this flag false.
            boolean forCurrentFile =
                // Always use the broadcasts for the current file
                (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            String error;

            // Marks the URL DOWNLOADING, adds it to the pending set (a no-op if already there) and
            // re-broadcasts under this service's own action with the source URL and target path.
            if ("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            }

            // A finished download is recorded in the current map when it belongs to it, and also
            // handed to the updater when it belongs to another cache file.
            if ("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    boolean decrementCounter = false;
                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The entry is marked to keep before its status becomes DOWNLOADED, so
                        // listeners that react to the status see the keep flag already set.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is sent only when the flag is set and the intent is
                        // present; an intent that has been cancelled is skipped.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // unnecessary
                                }
                        }

                        // Decided before the URL leaves the pending set, because isPending would
                        // report false once it is removed.
                        decrementCounter = forCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Sent after the pending set is updated, so a receiver that calls
                        // isPending for this URL sees false.
                        broadcastDownloaded(fromUri, toPath);

                        // With two downloads running the counter goes 2 to 1 with no save; the
                        // second finish takes it to 0, which saves if changed and removes the
                        // notification.
                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in the cache file it belongs to
                    if (!forCurrentFile) {
                        // The hand-off needs a non-empty cache file name, URL and target path. The
                        // updater intent copies all downloader extras, including the autoplay
                        // ones, and adds the file name, key and path under its own extra names.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =
                                new Intent("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename);
                            updaterIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.peltanix.yelyelpramukaoffline.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService from Android O on and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
            }

            // Only the notification is updated here; the map and the pending set are left as they
            // are.
            if ("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {

                        long progress =
                            intent.getLongExtra("com.peltanix.yelyelpramukaoffline.extra.PROGRESS_BYTES", 0);

                        long total =
                            intent.getLongExtra("com.peltanix.yelyelpramukaoffline.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The shown text is the part after the last '/' or, failing that, the last
                        // '\\'. For example, "/data/audio/abc.mp3" becomes "abc.mp3", a path with
                        // no separator is shown whole, and a null path shows "".
                        String filename = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0)
                                slash = toPath.lastIndexOf('\\');
                            if (slash >= 0)
                                filename = toPath.substring(slash + 1);
                            else
                                filename = toPath;
                        }

                        // Both byte counts default to 0 when their extras are missing and are
                        // narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // replaced rather than joined by a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Sets the entry to CANCELLED; unlike the other branches, this one sends no broadcast
            // of its own.
            if ("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {

                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only a download counted by this service, or one for the current file,
                        // releases its slot in the counter.
                        if (forCurrentFile || isPending(fromUri)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }

            if ("com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {

                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message from the downloader is forwarded; otherwise the
                        // generic error with an empty EXTRA_FILE is sent.
                        error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        // Same counter handling as CANCELLED, so an error also ends the foreground
                        // state once no downloads remain.
                        if (forCurrentFile || isPending(fromUri)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Acts only on results whose file name equals savingFilename, so a result for an earlier or
     * other save is ignored. Each outcome frees savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = "";

            if ("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // Only SAVED advances lastSaveTime; after CANCELLED or ERROR the changes still
                    // count as unsaved and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);

                    // Cleared before the queued load starts, since a load queued behind a save
                    // begins only once that save is no longer running.
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.peltanix.yelyelpramukaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a plain load that makes its file current, and a merge-and-delete
     * load that folds another file's map into the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = "";

            if ("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-and-delete skips the current file itself and needs a map already
                // registered under the loaded file's name; otherwise nothing changes and nothing
                // is broadcast.
                if (intent.getBooleanExtra("com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.length() > 0) {

                        boolean mergeAndDelete = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {

                            // Load from the map for the specified file (already registered)
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {

                                mergeAndDelete = true;

                                // refresh the listeners
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.itemListener = itemListener;
                                    // Merge any in-memory changes
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under currentFilename rather than the loaded
                                    // name, so the current file name stays the same while its
                                    // registry entry points at the merged map.
                                    AudioCacheService.registerMap(currentFilename, cacheMap);
                                }

                                // Delete the loaded file from disk
                                File file = getFileStreamPath(filename);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // The result is not needed here
                                            }
                                        });

                                    fileDeleter.execute(pathname);

                                }

                                // Recorded in preferences so that isMarkedNotFound reports true
                                // for this name later; the name's registry entry is removed next.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                        if (mergeAndDelete) {

                            // Stamped so the merged content counts as unsaved and is written by
                            // the next save that checks for changes.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                }
                else {

                    // A plain LOADED broadcast is acted on only if its file is the one being
                    // loaded; it then becomes the current file.
                    if (filename != null && filename.length() > 0 && filename.equals(loadingFilename)) {

                        // Update the current map with the changes merged from the map that was
                        // loaded from the specified file
                        switchToFile(filename, true);

                        // Clear the queued name if this was it
                        if (filename.equals(queuedLoadFilename))
                            queuedLoadFilename = "";

                        // Marks the freshly merged map as changed, so the merged result is saved
                        // by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after switchToFile, so a load request it makes for this
                        // same name is skipped as already loading.
                        loadingFilename = "";
                    }
                }
            }

            // A cancelled load frees loadingFilename without touching the map.
            if ("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            // For merge-and-delete the missing file is only recorded in preferences, with no error
            // broadcast; otherwise an error is broadcast when it is the file being loaded.
            if ("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";

                }
            }

            // Errors from merge-and-delete loads are ignored; for a plain load the error is
            // broadcast and loadingFilename is freed.
            if ("com.peltanix.yelyelpramukaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.peltanix.yelyelpramukaoffline.extra.MERGE_AND_DELETE", false))
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";

                    }
            }

        }
    }

    /**
     * Handles results from the updater, which records downloads belonging to other cache files.
     * Only SAVED re-broadcasts; CANCELLED and ERROR do nothing but bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.PATH");
                    // Autoplay runs here only if the SAVED broadcast carries the flag and the
                    // pending intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // unnecessary
                            }
                    }
                    // DOWNLOADED is broadcast in both cases; the pending set and counter change
                    // only for a URL this service is still counting.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, toPath);
                }
            }
            else if ("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Releases the pending slot only; the cancellation is not broadcast.
                String key = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
            else if ("com.peltanix.yelyelpramukaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Releases the pending slot only; the error is not broadcast.
                String key = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /***********************************************************************************************
     * Data Access Methods
     **********************************************************************************************/

    public final boolean download(String url) {
        // Downloads without overwrite and without autoplay.
        return startDownload(url, false, false, null);
    }

    /**
     * Built once with the channel id from onCreate. setOnlyAlertOnce keeps repeated progress
     * updates from alerting again, and callers change the shared builder's content text before
     * each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already on disk, or its download has started.
     * Returns false with no map, an empty URL or no connectivity, in which case the status is not
     * changed.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean loadAndPlay,
                                       PendingIntent autoplayIntent) {
        // A repeated request for a URL still pending starts nothing and still reports success.
        if (isPending(url))
            return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            // Exit if the file already exists on disk
            if (!overwrite && cacheMap.isInCache(url)) {
                String toPath = cacheMap.getFilePath(url);
                if ((new File(toPath)).exists()) {
                    // The entry is set READY and ALREADY_IN_CACHE is sent with the existing path
                    // instead of downloading.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            if (ConnectivityUtils.isConnected()) {

                // Set to QUEUED before the request is built, and only when a connection is
                // available.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();
                // The entry's file name is assigned before the target path is read for the
                // request.
                String filename = cacheMap.createFilename(url);
                cacheMap.setFilename(url, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, loadAndPlay);
                // Lets FileDownloaderReceiver tell whether the result belongs to the file that was
                // current when the download began.
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.peltanix.yelyelpramukaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                // The downloader receives this list of MIME types under its unacceptable-types
                // extra.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.peltanix.yelyelpramukaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Always show a notification when starting a download. The counter and the
                // foreground notification are raised only here, where a download really starts.
                Notification notification =
                    getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises only here, in step with the foreground notification, so each
                // terminal broadcast can lower it by one.
                activeDownloads++;
                // Shares its id with the progress notification; the URL joins the pending set
                // after the downloader has been asked to start.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                addPendingUrl(url);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URL has a cache entry and there is a map, a non-empty URL and
     * connectivity, whether or not a file was removed. The outcome of a real deletion arrives
     * later as DELETED or ERROR.
     */
    public final boolean deleteFile(String url) {
        boolean available = false;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (ConnectivityUtils.isConnected()) {
                if (cacheMap.isInCache(url)) {
                    final String key = url;
                    // Entries without a path are reported as available without any change.
                    final String pathname = cacheMap.getFilePath(url);
                    if (pathname != null && pathname.length() > 0) {
                        File file = new File(pathname);
                        if (file.exists()) {
                            // Deletes in the background; on success the entry stops being kept,
                            // returns to READY and DELETED is sent, on failure an error with the
                            // path is sent.
                            FileDeleter fileDeleter = new FileDeleter(
                                new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            cacheMap.setKeep(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, pathname);
                                        }
                                        else
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, pathname));
                                    }
                                });
                            fileDeleter.execute(pathname);
                        }
                        else {
                            // The file is already gone, so the entry is reset at once and no
                            // broadcast is sent.
                            cacheMap.setKeep(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    available = true;
                }
            }
        }
        return available;
    }

    public final CacheItem getItem(String url) {
        // With no map, an empty item is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        // With no map, this reports false.
        return (cacheMap != null ? cacheMap.isDownloaded(url) : false);
    }

    public final boolean isInCache(String url) {
        if (cacheMap != null) {
            if (cacheMap.isInCache(url))
                return true;
        }
        return false;
    }

    public final void setKeep(String url, boolean keep) {
        // The setters below do nothing while there is no map.
        if (cacheMap != null)
            cacheMap.setKeep(url, keep);
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public final void setState(String url, CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setState(url, state);
    }

    /**
     * Keeps the playback position of the URL's track with its entry, so that it is saved with the
     * cache.
     */
    public final void setPlaybackPosition(String url, int position) {
        // Stamps lastChangeTime itself, so a position change alone makes the next saveIfChanged
        // write the cache.
        if (cacheMap != null && url != null) {
            cacheMap.setPlaybackPosition(url, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String url) {
        String pathname = "";
        if (cacheMap != null)
            pathname = cacheMap.getFilePath(url);
        return pathname;
    }

    /**
     * Receivers are unregistered first, then any unsaved change is saved, and only then is the map
     * detached and dropped.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the running save name lets the save below start even while an earlier save
            // of the same file is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is set to null because startSaver needs the map; it registers the
        // map under the file name, where the saver can reach it after this service is gone.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /***********************************************************************************************
     * Broadcasts
     **********************************************************************************************/

    public static final String EXTRA_FILE = "com.peltanix.yelyelpramukaoffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.peltanix.yelyelpramukaoffline.extra.ERROR_MESSAGE";

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent both for downloads of the current file and for downloads recorded by the updater.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // EXTRA_FILE is empty and no message is attached, so receivers cannot tell which item
        // failed.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMsg) {
        // Callers pass an item key, not a cache file name, which ends up under EXTRA_FILE.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the private preferences file holding the not-found flags.
     */
    private static final String AUDIOCACHESVC = "AudioCacheService";

    /**
     * Persists that the specified cache file was not found
     * @param context
     * @param filename
     */
    private static void markNotFound(Context context, String filename) {
        // Each flag is stored under "notfound_" plus the file name, so "a.dat" becomes
        // "notfound_a.dat"; apply() writes in the background without blocking.
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AUDIOCACHESVC, MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefEdit = pref.edit();
                if (prefEdit != null) {
                    prefEdit.putBoolean("notfound_" + filename, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * Checks whether the specified cache file was persisted as not found
     * @param context
     * @param filename
     * @return
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        // The name must not be null; an empty name reports false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AUDIOCACHESVC, MODE_PRIVATE);
            if (pref != null)
                notFound = pref.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }
}
