/*
 * Base of the background readers. A subclass implements read; doInBackground turns null or any
 * exception into the shared empty instance. onPostExecute then hands the result to the callback on
 * the main thread. AsyncTask skips onPostExecute for a cancelled task, so it reports nothing.
 */
package com.peltanix.yelyelpramukaoffline;

import android.os.AsyncTask;

/**
 * Reads a track's information off the main thread and hands it to the callback, unless the task
 * was cancelled.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {
    private final TrackInfoTaskCallback callback;

    protected TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    /** What the source tells, null or TrackMetadata.empty() when it tells nothing. */
    protected abstract TrackMetadata read(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(Source... sources) {
        try {
            // Only the first argument is read; executing with none throws
            // ArrayIndexOutOfBoundsException, which the catch below also turns into empty().
            TrackMetadata info = read(sources[0]);
            return info != null ? info : TrackMetadata.empty();
        }
        catch (Exception e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        if (callback != null)
            callback.infoReady(info);
    }
}
