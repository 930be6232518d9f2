/*
 * Holds the download-cache entries of one cache file, one CacheItem per media URL, in a concurrent
 * map. The download and playback code update it through the setters, each of which creates the
 * entry on first use. write and read turn the map into and from a binary stream with a fixed field
 * order, which AudioCacheSaver and AudioCacheLoader use for the file. Lookups for an unknown or
 * null URL give CacheItem.empty() instead of null, and setStatus is the only setter that tells the
 * item listener.
 */
package com.peltanix.yelyelpramukaoffline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by media URL. The downloaded files lie in one
 * directory of the app's storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String pathname, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, which is why the lookups check the URL for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile ItemListener itemListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static String getDirectory() {
        return new File(AudioApplication.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    public boolean isInCache(String url) {
        return url != null && items.containsKey(url);
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Unknown URLs get the shared empty item, so callers read its fields without a null check.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem getOrAdd(String url) {
        CacheItem item = items.get(url);
        // A URL without an entry gets a fresh CacheItem, so every setter can be called before the
        // entry exists.
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public boolean isDownloaded(String url) {
        CacheItem item = getItem(url);
        // A track counts as downloaded when it is marked to keep or its state is DOWNLOADED.
        return item.cached || item.state == CacheItem.State.DOWNLOADED;
    }

    public CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    public String getFilePath(String url) {
        CacheItem item = getItem(url);
        // No recorded file name gives the empty string rather than the bare directory path.
        if (item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * A file name for the URL that no other URL gets: its hash before its last path segment.
     */
    public static String createFilename(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public void setFilename(String url, String filename) {
        getOrAdd(url).fileName = filename;
    }

    public void setStatus(String url, CacheItem.Status status) {
        getOrAdd(url).state = CacheItem.stateOf(status);
        // The volatile field is read once so that the null check and the call use the same
        // listener.
        ItemListener listener = itemListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    public void setState(String url, CacheItem.State state) {
        // Unlike setStatus, this changes the state without telling the item listener.
        getOrAdd(url).state = state;
    }

    public void setKeep(String url, boolean keep) {
        getOrAdd(url).cached = keep;
    }

    public void setProgress(String url, int progress) {
        getOrAdd(url).progress = progress;
    }

    public void setPlaybackPosition(String url, int position) {
        getOrAdd(url).playbackPosition = position;
    }

    /**
     * Takes in the other map's entries; they replace this map's entries for the same URLs.
     */
    public void merge(AudioCacheMap other) {
        // The other map's CacheItem objects are put in as they are, so afterwards both maps share
        // them.
        items.putAll(other.items);
    }

    void write(DataOutputStream out) throws IOException {
        // Layout per entry: key, file name (empty when null), state name, keep flag, playback
        // position; progress is not stored, and read must follow the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws when a string encodes to more than 65535 bytes, which fails the
            // whole write.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.playbackPosition);
        }
    }

    void read(DataInputStream in) throws IOException {
        // A count of zero or less reads no entries; an entry whose key already exists has its read
        // fields overwritten and keeps its progress.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = getOrAdd(in.readUTF());
            item.fileName = in.readUTF();
            // An unknown state name makes valueOf throw IllegalArgumentException, leaving the
            // entries read so far in the map.
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.playbackPosition = in.readInt();
        }
    }
}
