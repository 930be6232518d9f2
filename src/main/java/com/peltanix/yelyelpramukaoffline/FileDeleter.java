/*
 * Runs as an AsyncTask: doInBackground deletes each path on a worker thread, then onPostExecute
 * hands the combined result to the optional callback on the main thread.
 */
package com.peltanix.yelyelpramukaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... pathnames) {
        boolean success = true;
        for (String pathname : pathnames) {
            File file = new File(pathname);
            // A path that does not exist counts as deleted; only a failed delete of an existing
            // file makes the result false.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onComplete(success);
    }
}
