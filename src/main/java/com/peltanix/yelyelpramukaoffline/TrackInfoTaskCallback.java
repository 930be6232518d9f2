/*
 * Listener a TrackInfoTask reports to once its read ends.
 */
package com.peltanix.yelyelpramukaoffline;

public interface TrackInfoTaskCallback {
    /** Called on the main thread with what was read, or TrackMetadata.empty(). */
    void infoReady(TrackMetadata info);
}
