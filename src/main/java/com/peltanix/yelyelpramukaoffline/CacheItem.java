/*
 * Holds the per-URL state of the audio cache as plain public fields. A single shared entry stands
 * in for lookups that find nothing, and stateOf maps a downloader Status onto the playback-side
 * State.
 */
package com.peltanix.yelyelpramukaoffline;

/**
 * One entry of the audio cache: the file a URL was downloaded to, whether it is kept, its state
 * and the playback position saved for it.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * empty() always returns this one instance, so a field written on it is seen by every caller
     * that got it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is kept in the cache. */
    public boolean cached;
    public String fileName = "";
    public State state = State.NONE;
    public int progress;
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * The state that a download status stands for: a finished, cancelled or failed download
     * leaves no download state behind.
     */
    static State stateOf(Status status) {
        switch (status) {
            case QUEUED: return State.QUEUED;
            case DOWNLOADING: return State.DOWNLOADING;
            case DOWNLOADED: return State.DOWNLOADED;
            default: return State.NONE;
        }
    }
}
