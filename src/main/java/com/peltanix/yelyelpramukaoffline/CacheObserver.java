package com.peltanix.yelyelpramukaoffline;

/**
 * Marks a watcher of the audio cache.
 */
public interface CacheObserver {
}
