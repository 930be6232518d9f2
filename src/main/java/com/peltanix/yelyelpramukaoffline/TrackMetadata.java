/*
 * Plain holder the info tasks fill; numbers default to 0 and the title to "". empty() always
 * returns one shared instance, so callers can test it with == and must not change its fields.
 */
package com.peltanix.yelyelpramukaoffline;

/**
 * What a server or a media file tells of a track. A status of 0 means the stream is down.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no information. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
