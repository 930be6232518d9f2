/*
 * Reads a remote track's title and bitrate with MediaMetadataRetriever on TrackInfoTask's
 * background thread. The mapping in metadata() is package-visible, so a retriever set up elsewhere
 * can share it. The retriever is released even when setDataSource throws.
 */
package com.peltanix.yelyelpramukaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate that a track on a server holds.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a network URL with request headers, here none.
            retriever.setDataSource(url, new HashMap<String, String>());
            return metadata(retriever);
        }
        finally {
            retriever.release();
        }
    }

    /** The title and bitrate the retriever found, null when it found neither. */
    static TrackMetadata metadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null)
            return null;
        TrackMetadata info = new TrackMetadata();
        // Status 1 marks the track as available, since TrackMetadata reads 0 as down.
        info.status = 1;
        info.songTitle = title != null ? title : "";
        // The retriever gives bits per second as text, so "128000" becomes 128; non-numeric text
        // throws, and the base class then reports empty().
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }
}
