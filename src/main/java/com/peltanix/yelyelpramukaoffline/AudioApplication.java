/*
 * Stores the application Context in a static field when the process starts, so that code without a
 * Context, such as AudioCacheMap.getDirectory, can reach the app's storage.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for the helpers that are called without one.
 */
public class AudioApplication extends Application {
    /**
     * Null until onCreate runs, then set once per process and never cleared.
     */
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
