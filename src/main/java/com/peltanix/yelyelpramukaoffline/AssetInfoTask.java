/*
 * Reads the metadata of a bundled track from its asset file descriptor, for the TrackInfoTask base
 * that runs it and reports to the callback.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate that a bundled track's file holds.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the descriptor's region is read, since a bundled asset may sit at an offset
            // inside a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return StreamInfoTask.metadata(retriever);
        }
        finally {
            // Runs whether reading succeeds or throws, so the retriever is freed and the
            // descriptor closed; the caller must not use the descriptor again.
            retriever.release();
            descriptor.close();
        }
    }
}
