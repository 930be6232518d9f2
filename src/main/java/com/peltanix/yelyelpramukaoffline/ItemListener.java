/*
 * Receives a cache entry's key together with its new CacheItem.Status.
 */
package com.peltanix.yelyelpramukaoffline;

/**
 * Told of every status change of a cache entry.
 */
public interface ItemListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
